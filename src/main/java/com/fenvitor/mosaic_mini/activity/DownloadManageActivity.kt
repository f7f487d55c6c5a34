/*
 * Lists download records saved in the local table, polls the system DownloadManager once a second,
 * and lets the user open finished files or delete records. The Timer task runs off the main thread
 * and only posts an empty message; the Handler then runs refreshStatus on the thread that created
 * it. refreshStatus asks getBytesAndStatus for each unfinished record, and that call fills in the
 * row's progress, file name and path. The activity and MyAdapter share one ArrayList, so every
 * change to it is followed by notifyDataSetChanged.
 */
package com.fenvitor.mosaic_mini.activity

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.afap.utils.ToastUtil
import com.daimajia.numberprogressbar.NumberProgressBar
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.greendao.DownloadRecord
import com.fenvitor.mosaic_mini.greendao.DownloadRecordDao
import com.fenvitor.mosaic_mini.util.FileUtils
import com.fenvitor.mosaic_mini.util.SPUtils
import java.io.File
import java.util.Timer
import java.util.TimerTask

/**
 * 下载管理
 */
class DownloadManageActivity : BaseActivity() {
    private lateinit var mAdapter: BaseAdapter
    /**
     * The same list instance is handed to MyAdapter, so the adapter shows whatever this activity
     * adds, removes or changes here.
     */
    private var mAdapterList = ArrayList<DownloadRecord>()
    private lateinit var mDownloadManager: DownloadManager
    private lateinit var mSP: SPUtils
    private lateinit var mListView: ListView
    private lateinit var mDownloadRecordDao: DownloadRecordDao
    private lateinit var timer: Timer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_manage)
        setToolbarTitle(R.string.app_name)
        mSP = SPUtils(this)

        mDownloadRecordDao = app.daoSession.downloadRecordDao
        mDownloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        mListView = findViewById(R.id.listview)
        // Only rows marked as finished are opened, using the path that getBytesAndStatus stored
        // while the download was in progress.
        mListView.onItemClickListener = object :AdapterView.OnItemClickListener{
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val status = mAdapterList[position].status
                if(status != null && status == DOWNLOAD_STATUS_SUCCESS){ //下载成功
                    FileUtils.openFile(File(mAdapterList[position].path),this@DownloadManageActivity,mSP.isDefaultPlayer())
                }
            }

        }

        // The adapter is attached before the list is filled; this works because it keeps a
        // reference to mAdapterList rather than a copy.
        mAdapter = MyAdapter(this@DownloadManageActivity, mAdapterList)
        mListView.setAdapter(mAdapter)
        mAdapterList.addAll(mDownloadRecordDao.loadAll())
        // One refresh right away gives progress and names before the first timer tick, which comes
        // one second later.
        refreshStatus()

        timer = Timer()
        // Starts after 1000 ms and repeats every 1000 ms until onDestroy cancels the timer.
        timer.schedule(
            task,
            1000L,
            1000L
        )
    }

    /**
     * 刷新状态
     */
    private fun refreshStatus() {
        // With an empty list there is nothing to query and no redraw is needed.
        if(mAdapterList.size == 0) return
        for(i in mAdapterList.indices){
            val status = mAdapterList[i].status
            // Finished rows are skipped, so only downloads still in progress cost a
            // DownloadManager query on each tick.
            if(status != null && status == DOWNLOAD_STATUS_READY){
                val array = getBytesAndStatus(mAdapterList[i].iD, i)
                // Multiplying the Long values before toInt avoids Int overflow on large files. For
                // example, 512 of 2048 bytes gives 512*100/2048 = 25. If no row is found, both
                // values stay -1 and the result is 100.
                val progress = (array[0] * 100 / array[1]).toInt() //下载进度
                mAdapterList[i].progress = progress
                // The switch to success changes only the in-memory record; nothing in this method
                // writes it back to the table.
                if (array[2] == DownloadManager.STATUS_SUCCESSFUL.toLong()) {
                    mAdapterList[i].status = DOWNLOAD_STATUS_SUCCESS
                }
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Values stored in a record's status field. READY means the download is still in progress or
     * being tracked; SUCCESS means the file can be opened.
     */
    companion object{
        const val DOWNLOAD_STATUS_READY = 0
        const val DOWNLOAD_STATUS_SUCCESS = 1
    }

    /**
     * Handler() binds to the looper of the thread that builds the activity, so refreshStatus and
     * the adapter update run there, not on the Timer thread.
     */
    private val mHandler = object :Handler(){
        override fun handleMessage(msg: Message) {
            refreshStatus()
        }
    }

    /**
     * Runs on the Timer's own thread, so it touches no views and only posts a message.
     */
    private val task:TimerTask = object : TimerTask(){
        override fun run() {
            mHandler.sendEmptyMessage(0)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_download, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_delete -> {
                var isDelete = false
                // Deletion needs at least one checked row; otherwise a toast is shown and no
                // dialog opens.
                for (i in mAdapterList.indices) {
                    if (mAdapterList[i].isSelected) {
                        isDelete = true
                        break
                    }
                }
                if (!isDelete) {
                    ToastUtil.showShort(R.string.tip_select_empty)
                    return super.onOptionsItemSelected(item)
                }

                AlertDialog.Builder(this)
                    .setTitle(R.string.prompt)
                    .setMessage(R.string.confirm_favorite_delete)
                    .setPositiveButton(R.string.ok,  DialogInterface.OnClickListener { di, i ->
                        for(j in mAdapterList.size - 1 downTo 0){
                            // Indices are walked from the end so removeAt(j) does not shift rows
                            // that have not been visited yet. The record key is the
                            // DownloadManager ID, so one ID removes both the download and the
                            // table row.
                            if(mAdapterList[j].isSelected){
                                val downloadID = mAdapterList[j].iD
                                mDownloadManager.remove(downloadID)//删除
                                mDownloadRecordDao.deleteByKey(downloadID)

                                mAdapterList.removeAt(j)
                            }
                        }
                        mAdapter.notifyDataSetChanged()
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(false)
                    .show()
            }
            // Asks for confirmation, then removes downloads from DownloadManager and empties both
            // the table and the list.
            R.id.menu_clear_all -> AlertDialog.Builder(this)
                .setTitle(R.string.prompt)
                .setMessage(R.string.confirm_favorite_delete_all)
                .setPositiveButton(R.string.ok,  DialogInterface.OnClickListener { di, i ->
                    //1.先删除下载的内容 2.清除表中的记录

                    //删除下载的
                    var k = mAdapterList.size - 1
                    // Walks downward over the list; every row's download goes, checked or not, as
                    // every record does below.
                    while(k >= 0){
                        mDownloadManager.remove(mAdapterList[k].iD)
                        k--
                    }

                    //删除表里的
                    mDownloadRecordDao.deleteAll()
                    // Clearing the shared list after deleteAll keeps the screen matching the now
                    // empty table.
                    mAdapterList.clear()
                    mAdapter.notifyDataSetChanged()
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .show()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * 获取下载任务的完成字节数和状态
     * 返回一个数组，三个元素：完成字节数，总字节数，下载状态
     * status：
     * public static final int STATUS_FAILED = 16;
     * public static final int STATUS_PAUSED = 4;
     * public static final int STATUS_PENDING = 1;
     * public static final int STATUS_RUNNING = 2;
     * public static final int STATUS_SUCCESSFUL = 8;
     *
     * @param downloadId： 任务ID
     */
    private fun getBytesAndStatus(downloadId: Long, position: Int): LongArray {
        var cursor: Cursor? = null
        // Defaults are kept when the ID matches no row: -1 bytes done, -1 total, status 0.
        val result = longArrayOf(-1, -1, 0)
        val query = DownloadManager.Query().setFilterById(downloadId)
        try {
            //通过 ID 来查询下载状态和进度
            cursor = mDownloadManager.query(query)
            // A filter by ID yields at most one row, so only the first row is read.
            if (cursor != null && cursor.moveToFirst()) {
                //完成度
                result[0] =
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                //总大小
                result[1] =
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                //状态
                result[2] = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

                //本地名
                val name = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                // The local URI is empty until DownloadManager has assigned a target file. Once
                // set, its path becomes the row's name and path.
                if(!TextUtils.isEmpty(name)){
                    val path = Uri.parse(name).path
                    val file = File(path!!)
                    // These fields are changed on the shared list item, so the adapter shows the
                    // real file name on the next redraw.
                    mAdapterList[position].name = file.name  //更新下载文件名
                    mAdapterList[position].path = file.absolutePath
                }
            }
        } finally {
            if (cursor != null) {
                // The cursor is closed in finally so it is released even when
                // getColumnIndexOrThrow throws.
                cursor.close()
            }
        }
        return result
    }

    /**
     * A row view shows a checkbox, a type icon chosen from the file name, a name, and a progress
     * bar that is visible only for unfinished records.
     */
    class MyAdapter(private val mContext: Context, private val mData: ArrayList<DownloadRecord>) : BaseAdapter(){

        private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

        override fun getCount(): Int {
            return mData.size
        }

        override fun getItem(position: Int): Any {
            return mData[position]
        }

        override fun getItemId(position: Int): Long {
            // The row position serves as the item ID; no stable IDs are used.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View{
            lateinit var viewHolder: ViewHolder
            lateinit var itemView: View
            // New rows are inflated and their views cached in a ViewHolder stored as the tag.
            // Recycled rows reuse that holder instead of calling findViewById again.
            if (convertView == null) {
                itemView = mInflater.inflate(R.layout.atom_list_download, null)

                viewHolder = ViewHolder()
                viewHolder.file_ck = itemView.findViewById(R.id.file_ck)
                viewHolder.file_icon = itemView.findViewById(R.id.file_icon)
                viewHolder.file_name = itemView.findViewById(R.id.file_name)
                viewHolder.file_progress = itemView.findViewById(R.id.file_progress)
                itemView.tag = viewHolder
            } else {
                itemView = convertView
                viewHolder = itemView.tag as ViewHolder
            }

            val record = mData[position]
            viewHolder.file_name.text = record.name

            val fileIconId = FileUtils.getIconByFileName(record.name)
            viewHolder.file_icon.setImageResource(fileIconId)

                // Recycled views may come from a row of the other kind, so the progress bar's
                // visibility is set in both branches.
                if(record.status != null && record.status == DOWNLOAD_STATUS_READY){

                    viewHolder.file_progress.visibility = View.VISIBLE
                    viewHolder.file_progress.progress = record.progress
                    viewHolder.file_name.text = record.name  //更新下载文件名
                }else
                    viewHolder.file_progress.visibility = View.GONE

            viewHolder.file_ck.isChecked = record.isSelected
            // The listener is replaced on every bind, so a recycled checkbox always writes to the
            // record at its current position.
            viewHolder.file_ck.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    mData[position].isSelected = (v as CheckBox).isChecked
                }
            })
            return itemView
        }

        inner class ViewHolder{
            lateinit var file_ck: CheckBox  // 文件选择状态
            lateinit var file_icon: ImageView   // 文件类型图标
            lateinit var file_name: TextView    // 文件名称
            lateinit var file_progress: NumberProgressBar   // 文件下载进度
        }
    }

    override fun onDestroy() {
        // Cancelling stops further ticks once the activity is gone, so no more refreshes are
        // posted.
        timer.cancel()
        super.onDestroy()
    }
}
