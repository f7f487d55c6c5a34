/*
 * A browser for local storage that opens on a panel of folder shortcuts and switches to a
 * pull-to-refresh file list once a folder is loaded. loadFiles lists currentFolder on an IO thread
 * without hidden entries, sorts it with directories first, and refills the adapter's list on the
 * main thread. The adapter mode (normal, select, copy, cut) decides what a tap does and which menu
 * items are enabled. mSelectedFiles is shared with the adapter and survives folder changes in copy
 * or cut mode, so a later paste can send it as the source. Uploads and pastes are posted as
 * TransferTaskEvent on EventBus, and an ACTION_COMPLETED event reloads the folder.
 */
package com.fenvitor.mosaic_mini.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import com.afap.utils.ToastUtil
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.adapter.BaseFileAdapter
import com.fenvitor.mosaic_mini.adapter.FileListAdapter
import com.fenvitor.mosaic_mini.event.AuthEvent
import com.fenvitor.mosaic_mini.event.DialogEvent
import com.fenvitor.mosaic_mini.event.ProgressEvent
import com.fenvitor.mosaic_mini.event.TransferTaskEvent
import com.fenvitor.mosaic_mini.util.FileUtils
import com.fenvitor.mosaic_mini.util.LogUtil
import com.fenvitor.mosaic_mini.util.ProgressUtils

import java.io.File
import java.io.FileFilter
import java.text.Collator
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * One onClick serves the selection button, both upload buttons and every folder shortcut, told
 * apart by view id.
 */
class LocalFileActivity : BaseActivity(), View.OnClickListener {

    /**
     * Used as the log tag for every LogUtil call here.
     */
    internal val tag = "LocalFileActivity"
    /**
     * The same instance the adapter renders. loadFiles replaces its contents wholesale, and folder
     * creation and rename edit it in place, so each edit is paired with the matching adapter
     * notification.
     */
    private val mAdapterList = ArrayList<File>()
    private lateinit var mAdapter: FileListAdapter
    private lateinit var area_operation: View
    private lateinit var area_folders: View
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Passed by reference to the adapter, so rows read selection state from it directly. A paste,
     * an upload of the selection, a delete, a rename or a cancel clears it. Switching to copy or
     * cut mode keeps it as the source list while the user moves to the target folder.
     */
    internal val mSelectedFiles = ArrayList<File>()
    /**
     * A stack with one saved scroll position per directory entered by tapping. Its size is how
     * many levels the list sits below the shortcut folder, and back pops it.
     */
    private var mIndexList: MutableList<Int> = ArrayList()
    /**
     * The position loadFiles scrolls to after refilling. It is set to 0 when entering a directory
     * and to the popped value on back. Other loads reuse whatever it last held.
     */
    private var mCurrentIndex: Int = 0
    /**
     * The folder that loadFiles lists, and the parent for new folders and the target of a paste.
     * onCreate sets it before any load can run.
     */
    private lateinit var currentFolder: File

    /**
     * Applied by listFiles to each entry, so hidden entries never reach the list or any upload-all
     * snapshot.
     */
    private val mLocFileFilter = FileFilter { file -> !file.isHidden }

    // 目录始终排在文件前面，其余按设置的排序方式
    private val mLocFileComparator: Comparator<File> = object : Comparator<File> {
        // Example: a directory "b" against a file "a" returns -1 at the first check, so the
        // directory comes first whatever the sort setting. Only two directories or two files reach
        // the setting. An unknown setting returns 0, and the stable Collections.sort then keeps
        // listFiles' order.
        override fun compare(file: File, file1: File): Int {
            if (file.isDirectory && !file1.isDirectory)
                return -1
            if (!file.isDirectory && file1.isDirectory)
                return 1
            // The setting is read on every comparison, so a change applies at the next sort.
            // During loadFiles this runs on the IO thread.
            when (mSpu.getSort()) {
                0  //升序
                -> return Collator.getInstance(Locale.getDefault()).compare(file.name, file1.name)

                // Negating the collator result reverses the name order, so "b" comes before "a".
                1 //降序
                -> return -Collator.getInstance(Locale.getDefault()).compare(file.name, file1.name)

                2 //最晚时间在前
                -> return file1.lastModified().compareTo(file.lastModified())

                3 //最早时间在前
                -> return file.lastModified().compareTo(file1.lastModified())
            }
            return 0
        }
    }

    /**
     * onCreate never calls loadFiles, so nothing is listed until a shortcut is tapped or a refresh
     * fires. EventBus registration here pairs with unregister in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local)

        setToolbarTitle(R.string.title_local)
        EventBus.getDefault().register(this)
        // Only checked for null, to decide whether the external-storage shortcuts are shown and
        // wired.
        val extSD = FileUtils.getExtSDSpace()
        currentFolder = FileUtils.getSdSpace()

        area_folders = findViewById(R.id.area_folder)
        area_operation = findViewById(R.id.area_operation)
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        mRecyclerView = findViewById(R.id.recyclerView)

        // The adapter holds both lists by reference, so every later change to them must be
        // followed by a notify call.
        mAdapter = FileListAdapter(mAdapterList, mSelectedFiles)
        mRecyclerView.setLayoutManager(LinearLayoutManager(this))
        mRecyclerView.setAdapter(mAdapter)
        mSwipeRefreshLayout.setColorSchemeColors(Color.BLUE, Color.GREEN, Color.RED, Color.YELLOW)
        mAdapter.setOnItemClickListener(object : BaseFileAdapter.OnItemClickListener {
            override fun onItemClick(holder: RecyclerView.ViewHolder, position: Int) {
                // In select mode a tap only toggles membership. File.equals compares paths, so
                // contains and remove match the same entry even when it comes from a reload.
                if (mAdapter.mode == BaseFileAdapter.MODE_SELECT) {  //为选择模式
                    if (mSelectedFiles.contains(mAdapterList[position])) {
                        mSelectedFiles.remove(mAdapterList[position])
                    } else {
                        mSelectedFiles.add(mAdapterList[position])
                    }
                    // Only the tapped row is redrawn to show its new check state.
                    mAdapter.notifyItemChanged(position)
                } else {
                    // This bounds check guards only the non-select branch.
                    if (position >= mAdapterList.size)  //防止越界
                        return
                    val file = mAdapterList[position]
                    if (file.isDirectory) {
                        // The scroll position is pushed before loadFiles replaces the list, so
                        // onBackPressed can restore where the parent folder was left.
                        currentFolder = mAdapterList[position]  //进入下一层目录
                        mIndexList.add((mRecyclerView.layoutManager as LinearLayoutManager)
                                .findLastCompletelyVisibleItemPosition())
                        mCurrentIndex = 0   //列表回到顶部

                        loadFiles() //加载下一级菜单

                    } else {
                        val fileName = file.name
                        // The type comes from the file name alone. Any type starting with "image",
                        // such as "image/jpeg", opens the picture browser.
                        val ext = FileUtils.getMIMEType(fileName)
                        if (ext.startsWith("image")) {
                            val imgUrls = ArrayList<String>() //所有图片路径
                            val imgNames = ArrayList<String>()    //所有图片名称
                            val imgFiles = ArrayList<File>()
                            var imgIndex = 0

                            //筛选所有图片文件
                            for (file1 in mAdapterList) {
                                // The browser gets every image in the current listing, in sorted
                                // order. For example, with [dir, a.jpg, b.txt, c.png] and c.png
                                // tapped, imgUrls is [a.jpg path, c.png path] and imgIndex is 1.
                                if (FileUtils.getMIMEType(file1.name).startsWith("image")) {
                                    imgFiles.add(file1)
                                }
                            }
                            //加入url列表
                            for (file1 in imgFiles) {
                                imgUrls.add(file1.absolutePath)
                                imgNames.add(file1.name)
                                // Equality is by path, so this finds the tapped file's index in
                                // the image-only list, not its adapter position.
                                if (file1 == file) {
                                    imgIndex = imgUrls.lastIndex
                                }
                            }
                            val intent = Intent(this@LocalFileActivity, PicBrowseActivity::class.java)
                            intent.putExtra(PicBrowseActivity.KEY_LIST_URL, imgUrls)
                            intent.putStringArrayListExtra(PicBrowseActivity.KEY_LIST_NAME, imgNames)
                            intent.putExtra(PicBrowseActivity.KEY_INDEX, imgIndex)
                            intent.putExtra(PicBrowseActivity.KEY_LOCAL, true)
                            startActivity(intent)
                        } else {
                            FileUtils.openFile(file, this@LocalFileActivity, false)
                        }
                    }
                }
            }
        })
        //刷新
        mSwipeRefreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { loadFiles() })

        //按钮点击事件
        findViewById<View>(R.id.btn_select)!!.setOnClickListener(this)
        findViewById<View>(R.id.btn_upload_all)!!.setOnClickListener(this)
        findViewById<View>(R.id.btn_upload_selected)!!.setOnClickListener(this)
        // Both upload buttons are enabled here only when MainActivity.beAuthed is set. Otherwise
        // they keep their inflated state until an AuthEvent arrives.
        if (MainActivity.beAuthed) {
            findViewById<View>(R.id.btn_upload_all)!!.setEnabled(true)
            findViewById<View>(R.id.btn_upload_selected)!!.setEnabled(true)
        }
        findViewById<View>(R.id.folder_photo)!!.setOnClickListener(this)
        findViewById<View>(R.id.folder_music)!!.setOnClickListener(this)
        findViewById<View>(R.id.folder_video)!!.setOnClickListener(this)
        findViewById<View>(R.id.folder_download)!!.setOnClickListener(this)
        // The external area is made visible and its two shortcuts are wired only when extSD is
        // non-null, so those ids reach onClick only in that case.
        if (extSD != null) {
            findViewById<View>(R.id.area_folder_ext)!!.setVisibility(View.VISIBLE)
            findViewById<View>(R.id.folder_photo_ext)!!.setOnClickListener(this)
            findViewById<View>(R.id.folder_video_ext)!!.setOnClickListener(this)
        }

    }

    // Inflate the menu; this adds items to the action bar if it is present.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_local, menu)
        return true
    }

    /**
     * Recomputed each time the menu is prepared. Panel showing: everything off. Normal: refresh,
     * select all and new folder on. Select: all but new folder and paste on. Copy or cut: refresh,
     * new folder, paste and cancel on. Paste is enabled only in copy or cut, so the paste
     * handler's mode check tells just those two apart. Any other mode leaves the items as they
     * were.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        if (area_folders.visibility == View.VISIBLE) {    //显示文件夹目录
            menu.findItem(R.id.action_refresh).isEnabled = false
            menu.findItem(R.id.action_select_all).isEnabled = false
            menu.findItem(R.id.action_new_folder).isEnabled = false
            //菜单
            menu.findItem(R.id.action_copy).isEnabled = false
            menu.findItem(R.id.action_cut).isEnabled = false
            menu.findItem(R.id.action_paste).isEnabled = false
            menu.findItem(R.id.action_rename).isEnabled = false
            menu.findItem(R.id.action_delete).isEnabled = false
            menu.findItem(R.id.action_cancel).isEnabled = false
        } else {
            if (mAdapter.mode == BaseFileAdapter.MODE_NORMAL) {  //普通模式
                //菜单
                menu.findItem(R.id.action_refresh).isEnabled = true
                menu.findItem(R.id.action_select_all).isEnabled = true
                menu.findItem(R.id.action_new_folder).isEnabled = true
                //菜单
                menu.findItem(R.id.action_copy).isEnabled = false
                menu.findItem(R.id.action_cut).isEnabled = false
                menu.findItem(R.id.action_paste).isEnabled = false
                menu.findItem(R.id.action_rename).isEnabled = false
                menu.findItem(R.id.action_delete).isEnabled = false
                menu.findItem(R.id.action_cancel).isEnabled = false
            } else if (mAdapter.mode == BaseFileAdapter.MODE_SELECT) {    //选择模式
                menu.findItem(R.id.action_refresh).isEnabled = true
                menu.findItem(R.id.action_select_all).isEnabled = true
                menu.findItem(R.id.action_new_folder).isEnabled = false
                //菜单
                menu.findItem(R.id.action_copy).isEnabled = true
                menu.findItem(R.id.action_cut).isEnabled = true
                menu.findItem(R.id.action_paste).isEnabled = false
                menu.findItem(R.id.action_rename).isEnabled = true
                menu.findItem(R.id.action_delete).isEnabled = true
                menu.findItem(R.id.action_cancel).isEnabled = true
            } else if (mAdapter.mode == BaseFileAdapter.MODE_COPY) {    //复制模式
                menu.findItem(R.id.action_refresh).isEnabled = true
                menu.findItem(R.id.action_select_all).isEnabled = false
                menu.findItem(R.id.action_new_folder).isEnabled = true
                //菜单
                menu.findItem(R.id.action_copy).isEnabled = false
                menu.findItem(R.id.action_cut).isEnabled = false
                menu.findItem(R.id.action_paste).isEnabled = true
                menu.findItem(R.id.action_rename).isEnabled = false
                menu.findItem(R.id.action_delete).isEnabled = false
                menu.findItem(R.id.action_cancel).isEnabled = true
            } else if (mAdapter.mode == BaseFileAdapter.MODE_CUT) {    //剪切模式
                menu.findItem(R.id.action_refresh).isEnabled = true
                menu.findItem(R.id.action_select_all).isEnabled = false
                menu.findItem(R.id.action_new_folder).isEnabled = true
                //菜单
                menu.findItem(R.id.action_copy).isEnabled = false
                menu.findItem(R.id.action_cut).isEnabled = false
                menu.findItem(R.id.action_paste).isEnabled = true
                menu.findItem(R.id.action_rename).isEnabled = false
                menu.findItem(R.id.action_delete).isEnabled = false
                menu.findItem(R.id.action_cancel).isEnabled = true
            }
        }
        return true
    }

    /**
     * Only the home branch returns early. Every other branch falls through to super after its
     * work.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        when (id) {
            //刷新当前目录
            R.id.action_refresh -> loadFiles()
            //取消
            R.id.action_cancel -> {
                // reSetMode then returns to normal mode and reloads, so check marks vanish with
                // the reload.
                mSelectedFiles.clear()
                reSetMode()
            }
            //后退
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            //全选
            R.id.action_select_all -> selectAll()
        //新建文件夹
            R.id.action_new_folder -> createNewFolder()
        //复制
            R.id.action_copy -> copyFiles()
        //粘贴
            R.id.action_paste -> {
                // Paste does nothing with an empty selection. Because paste is only enabled in
                // copy or cut mode, the selection here was made in some earlier folder.
                if (mSelectedFiles.size > 0) {
                    // The event gets its own list because mSelectedFiles is cleared a few lines
                    // below while the transfer may still be running.
                    val fileList = ArrayList<File>()
                    fileList.addAll(mSelectedFiles)
                    val event = TransferTaskEvent()
                    event.action = TransferTaskEvent.ACTION_PASTEFILE2FILE
                    event.fileList = fileList
                    // Cut mode gives true and copy mode gives false. This flag is the only
                    // difference between the two modes once pasting.
                    event.isCut = mAdapter.mode == BaseFileAdapter.MODE_CUT
                    event.targetFolder = File(currentFolder.absolutePath)
                    EventBus.getDefault().post(event)
                    if (!mTransferDialog.isShowing) {
                        mTransferDialog.show()
                    }
                    mSelectedFiles.clear()
                    mAdapter.setMode(BaseFileAdapter.MODE_NORMAL, true)
                    findViewById<View>(R.id.area_bottom).visibility = View.VISIBLE
                    findViewById<View>(R.id.btn_upload_selected).visibility = View.GONE
                }
            }
            //重命名
            R.id.action_rename -> renameFile()
        //删除
            R.id.action_delete -> deleteFiles()
        //剪切
            R.id.action_cut -> cutFiles()
        }

        return super.onOptionsItemSelected(item)
    }


    /**
     * Checked in priority order: leave select mode, climb one folder level, return to the shortcut
     * panel, then finish. Copy and cut modes are not left here, so back still climbs folders while
     * the user picks a paste target.
     */
    override fun onBackPressed() {
        if (mAdapter.mode == BaseFileAdapter.MODE_SELECT) { //选择模式
            mAdapter.setMode(BaseFileAdapter.MODE_NORMAL, true)
            mSelectedFiles.clear()
            findViewById<View>(R.id.area_bottom).visibility = View.VISIBLE
            findViewById<View>(R.id.btn_upload_selected).visibility = View.GONE
        } else if (mIndexList.size > 0) {   //返回上级文件夹
            // Each stack entry was pushed when a listed directory was entered, so the parent is
            // the folder listed before it. Example: DCIM, then Camera with 7 pushed; back lists
            // DCIM and scrolls to 7.
            currentFolder = currentFolder.parentFile
            mCurrentIndex = mIndexList[mIndexList.size - 1]
            mIndexList.removeAt(mIndexList.size - 1)
            loadFiles()
        } else
            if (area_folders.visibility == View.GONE) {    //返回到文件夹导航页
                area_folders.visibility = View.VISIBLE
                mSwipeRefreshLayout.visibility = View.GONE
                area_operation.visibility = View.GONE
            } else
                super.onBackPressed()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Entering select mode swaps the bottom area for the upload-selected button.
            R.id.btn_select  //选择
            -> {
                mAdapter.setMode(BaseFileAdapter.MODE_SELECT, true)
                findViewById<View>(R.id.area_bottom).visibility = View.GONE
                findViewById<View>(R.id.btn_upload_selected).visibility = View.VISIBLE
            }
            // A confirmed upload-all sends a snapshot of the whole listing, directories included.
            // An empty listing posts nothing and shows no dialog.
            R.id.btn_upload_all  //全部上传
            -> AlertDialog.Builder(this)
                    .setTitle(R.string.prompt)
                    .setMessage(R.string.tip_upload_all)
                    .setPositiveButton(R.string.ok
                    ) { di, i ->
                        if (mAdapterList.size == 0) //数据不为空
                            return@setPositiveButton
                        val fileList = ArrayList<File>()
                        fileList.addAll(mAdapterList)
                        val event = TransferTaskEvent()
                        event.action = TransferTaskEvent.ACTION_UPLOAD
                        event.fileList = fileList
                        EventBus.getDefault().post(event)
                        if (!mTransferDialog.isShowing) {
                            mTransferDialog.show()
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show()
            R.id.btn_upload_selected  //上传已选中文件
            -> {
                // Same flow as paste but with ACTION_UPLOAD. Nothing is posted when the selection
                // is empty.
                if (mSelectedFiles.size == 0) //数据不为空
                    return
                val fileList = ArrayList<File>()
                fileList.addAll(mSelectedFiles)
                val event = TransferTaskEvent()
                event.action = TransferTaskEvent.ACTION_UPLOAD
                event.fileList = fileList
                EventBus.getDefault().post(event)
                if (!mTransferDialog.isShowing) {
                    mTransferDialog.show()
                }

                // The event keeps its own copy, so the selection ends here, as after a paste.
                mSelectedFiles.clear()
                mAdapter.setMode(BaseFileAdapter.MODE_NORMAL, true)
                findViewById<View>(R.id.area_bottom).visibility = View.VISIBLE
                findViewById<View>(R.id.btn_upload_selected).visibility = View.GONE
            }
        //快捷目录
            R.id.folder_photo  //照片
            -> {
                // Each shortcut only sets currentFolder and loads. The onNext of that load swaps
                // the panel for the list.
                currentFolder = FileUtils.getDcimFolder()
                loadFiles()
            }
            R.id.folder_photo_ext  //照片
            -> {
                currentFolder = FileUtils.getExtDCIMFolder()
                loadFiles()
            }
            R.id.folder_music  //音乐
            -> {
                currentFolder = FileUtils.getMusicFolder()
                loadFiles()
            }
            R.id.folder_video  //视频
            -> {
                currentFolder = FileUtils.getVideoFolder()
                loadFiles()
            }
            R.id.folder_video_ext  //视频
            -> {
                currentFolder = FileUtils.getExtVideoFolder()
                loadFiles()
            }
            R.id.folder_download  //下载
            -> {
                currentFolder = FileUtils.getDownloadFolder()
                loadFiles()
            }
        }
    }


    /**
     * After unregistering, no AuthEvent, DialogEvent, TransferTaskEvent or ProgressEvent reaches
     * this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread. event.isConnected enables or disables both upload buttons together.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AuthEvent) {
        findViewById<View>(R.id.btn_upload_all)!!.setEnabled(event.isConnected)
        findViewById<View>(R.id.btn_upload_selected)!!.setEnabled(event.isConnected)
    }

    /**
     * 重置文件列表样式
     */
    internal fun reSetMode() {
        // Rows are redrawn by the reload below rather than by setMode.
        mAdapter.setMode(BaseFileAdapter.MODE_NORMAL, false)
        loadFiles()
        findViewById<View>(R.id.area_bottom).visibility = View.VISIBLE
        findViewById<View>(R.id.btn_upload_selected).visibility = View.GONE
    }

    /**
     * Every view of a folder goes through here. It is called on entry, refresh, back, cancel,
     * delete, the end of a transfer and shortcut taps.
     */
    private fun loadFiles() {
        LogUtil.i(tag, "进入文件夹：" + currentFolder.absolutePath)
        // The source runs on the IO thread because the subscribeOn nearest it wins. The later
        // subscribeOn(mainThread) only moves doOnSubscribe, so the spinner is touched on the UI
        // thread.
        Observable.create(Observable.OnSubscribe<List<File>> { subscriber ->
            val time = System.currentTimeMillis()
            // A folder that lists as empty still emits an empty list, which clears the display.
            val tempList = ArrayList<File>()
            // A folder that is missing or cannot be read lists as null and is shown empty.
            tempList.addAll(Arrays.asList(*currentFolder.listFiles(mLocFileFilter) ?: arrayOf()))
            Collections.sort(tempList, mLocFileComparator)   //排序
            val gap = System.currentTimeMillis() - time //耗时
            LogUtil.w(tag, "耗时：$gap")
            // This enforces a floor of 200 ms so the spinner is seen. For example, a 50 ms listing
            // sleeps 150 ms; a 250 ms listing does not sleep.
            if (gap < 200)  //没有超过200毫秒则延时
                Thread.sleep(200 - gap)
            // The sorted listing goes to onNext, which refills the shared list on the main thread.
            subscriber.onNext(tempList)
            subscriber.onCompleted()
        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    // Runs on the main thread before the IO work starts.
                    if (!mSwipeRefreshLayout.isRefreshing) {
                        mSwipeRefreshLayout.setRefreshing(true)
                    }
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<List<File>>() {
                    // The first delivered list hides the shortcut panel and shows the list and
                    // operation area. Later loads skip that step.
                    override fun onNext(files: List<File>) {
                        if (area_folders.visibility == View.VISIBLE) {
                            area_folders.visibility = View.GONE
                            mSwipeRefreshLayout.visibility = View.VISIBLE
                            area_operation.visibility = View.VISIBLE
                        }
                        // Refilled in place because the adapter holds this exact list. A full
                        // notify follows because any number of rows may have changed.
                        mAdapterList.clear()
                        mAdapterList.addAll(files)
                        mAdapter.notifyDataSetChanged()
                        mRecyclerView.scrollToPosition(mCurrentIndex)
                    }

                    override fun onCompleted() {
                        mSwipeRefreshLayout.setRefreshing(false)
                    }

                    // The list and adapter stay as they were. Only the spinner is stopped.
                    override fun onError(e: Throwable) {
                        mSwipeRefreshLayout.setRefreshing(false)
                        e.printStackTrace()
                    }
                })

    }

    /*********************菜单************************/
    //全选
    private fun selectAll() {
        // A three-way toggle. If none are selected, all are selected. If the count equals the
        // listing size, all are cleared. Otherwise all are selected, so 3 of 5 becomes 5.
        val size = mSelectedFiles.size
        if (size == 0) {
            mSelectedFiles.addAll(mAdapterList)
        } else if (size == mAdapterList.size) {
            mSelectedFiles.clear()
        } else {
            mSelectedFiles.clear()
            mSelectedFiles.addAll(mAdapterList)
        }
        // From normal mode this also enters select mode. In select mode a redraw is enough, and
        // the menu disables select all in copy and cut modes.
        if (mAdapter.mode == BaseFileAdapter.MODE_NORMAL) {
            mAdapter.setMode(BaseFileAdapter.MODE_SELECT, true)
            findViewById<View>(R.id.area_bottom).visibility = View.GONE
            findViewById<View>(R.id.btn_upload_selected).visibility = View.VISIBLE
        } else
            mAdapter.notifyDataSetChanged()
    }

    //新建文件夹
    private fun createNewFolder() {
        // Reuses the rename dialog layout, starting with an empty name field.
        val view = View.inflate(this, R.layout.dialog_rename, null)
        val filenameView = view.findViewById<EditText>(R.id.filename)
        AlertDialog.Builder(this)
                .setTitle(R.string.create_folder)
                .setView(view)
                .setPositiveButton(R.string.ok) { di, i ->
                    val folderName = filenameView.text.toString().trim({ it <= ' ' })
                    // Names rejected by FileUtils.checkFileName stop here with a toast and create
                    // nothing.
                    if (!FileUtils.checkFileName(folderName)) {
                        ToastUtil.showShort(R.string.error_filename_valid)
                        return@setPositiveButton
                    }
                    val folder = File(currentFolder, folderName)
                    if (folder.exists()) {
                        ToastUtil.showShort(R.string.create_exists)
                    } else {
                        // If mkdirs fails, nothing is shown. On success the folder is inserted and
                        // the list is re-sorted with the same comparator, so it lands where a
                        // reload would put it.
                        if (folder.mkdirs()) {
                            mAdapterList.add(folder)
                            // Its index is looked up only after sorting, so notifyItemInserted
                            // points at the folder's final row.
                            Collections.sort(mAdapterList, mLocFileComparator)   //排序
                            val position = mAdapterList.indexOf(folder)
                            mAdapter.notifyItemInserted(position)
                            mRecyclerView.scrollToPosition(position)
                            ToastUtil.showShort(R.string.create_success)
                        }
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create()
                .show()
    }

    //重命名
    private fun renameFile() {
        // Rename works on exactly one selected entry. Zero and several both show the same toast.
        if (mSelectedFiles.size > 1) {
            ToastUtil.showShort(R.string.tip_rename_limit)
            return
        } else if (mSelectedFiles.size == 0) {
            ToastUtil.showShort(R.string.tip_rename_limit)
            return
        }

        val file = mSelectedFiles[0]
        // Found by path before the dialog opens. This index is where the renamed entry is put
        // back.
        val position = mAdapterList.indexOf(file)
        val view = View.inflate(this, R.layout.dialog_rename, null)
        val filenameView = view.findViewById<EditText>(R.id.filename)
        filenameView.setText(file.name)
        AlertDialog.Builder(this)
                .setTitle(R.string.rename)
                .setView(view)
                .setPositiveButton(R.string.ok
                ) { di, i ->
                    val newName = filenameView.text.toString().trim({ it <= ' ' })
                    // An unchanged name closes the dialog with no effect and keeps the selection.
                    if (TextUtils.equals(newName, file.name))
                        return@setPositiveButton
                    if (!FileUtils.checkFileName(newName)) {
                        ToastUtil.showShort(R.string.hint_filename_valid)
                        return@setPositiveButton
                    }
                    // The new name sits in the same parent, so only the name changes, not the
                    // location.
                    val newFile = File(file.parentFile, newName)
                    if (file.renameTo(newFile)) {
                        ToastUtil.showShort(R.string.rename_success)
                        mSelectedFiles.clear()
                        // The entry is swapped at the same index without re-sorting, so it stays
                        // in its old spot until the next load. The selection is cleared, but the
                        // mode is left as it is.
                        mAdapterList.removeAt(position)
                        mAdapterList.add(position, newFile)
                        mAdapter.notifyItemChanged(position)
                    } else {
                        ToastUtil.showShort(R.string.rename_fail)
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create()
                .show()
    }

    //删除
    private fun deleteFiles() {
        // Nothing happens with no selection. After confirming, the selected entries are passed to
        // FileUtils.delete one by one on the IO thread, and each path is emitted after its call.
        if (mSelectedFiles.size == 0)
            return
        AlertDialog.Builder(this)
                .setTitle(R.string.confirm_delete)
                .setPositiveButton(R.string.ok
                ) { dialogInterface, i ->
                    Observable.create(Observable.OnSubscribe<String> { subscriber ->
                        for (file in mSelectedFiles) {
                            LogUtil.d(tag, "删除文件-> " + file.path)
                            FileUtils.delete(file)
                            subscriber.onNext(file.path)
                        }
                        subscriber.onCompleted()
                    })
                            .sample(100, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .doOnSubscribe { ProgressUtils.show("", this@LocalFileActivity, true) }
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : Subscriber<Any>() {
                                // sample(100 ms) lets at most one path through per 100 ms window,
                                // so the dialog text updates at a bounded rate and skips paths in
                                // between.
                                override fun onNext(s: Any) {
                                    ProgressUtils.dialog.setMessage("Deleting:" + s)
                                }

                                // Success and error both end the same way: dismiss the dialog,
                                // clear the selection and reload, so the list shows whatever
                                // actually remains on disk.
                                override fun onCompleted() {
                                    ProgressUtils.dialog.dismiss()
                                    mSelectedFiles.clear()
                                    reSetMode()
                                }

                                override fun onError(e: Throwable) {
                                    e.printStackTrace()
                                    ProgressUtils.dialog.dismiss()
                                    mSelectedFiles.clear()
                                    reSetMode()
                                }
                            })
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show()
    }

    //复制
    private fun copyFiles() {
        // Copy mode keeps mSelectedFiles as the source and hides both bottom controls. The user
        // then moves to the target folder and pastes.
        if (mSelectedFiles.size == 0) {    //数据不为空
            return
        }
        mAdapter.setMode(BaseFileAdapter.MODE_COPY, true)
        findViewById<View>(R.id.area_bottom).visibility = View.GONE
        findViewById<View>(R.id.btn_upload_selected).visibility = View.GONE
    }

    //剪切
    private fun cutFiles() {
        // Same as copyFiles except for the mode. At paste time, cut mode sets isCut to true.
        if (mSelectedFiles.size == 0) {    //数据不为空
            return
        }
        mAdapter.setMode(BaseFileAdapter.MODE_CUT, true)
        findViewById<View>(R.id.area_bottom).visibility = View.GONE
        findViewById<View>(R.id.btn_upload_selected).visibility = View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DialogEvent) {
        // ACTION_SHOW shows the transfer dialog. Any other action dismisses it. The isShowing
        // checks avoid showing or dismissing it twice.
        if (TextUtils.equals(event.action, DialogEvent.ACTION_SHOW)) {
            if (!mTransferDialog.isShowing) {
                mTransferDialog.show()
            }
        } else {
            if (mTransferDialog.isShowing) {
                mTransferDialog.dismiss()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TransferTaskEvent) {
        // This activity also posts TransferTaskEvent for uploads and pastes, and EventBus delivers
        // those back here too. Only ACTION_COMPLETED acts.
        val action = event.action
        LogUtil.d(tag, "action---->$action")
        // On completion the dialog closes and the current folder is reloaded, so pasted or moved
        // entries appear.
        if (TextUtils.equals(action, TransferTaskEvent.ACTION_COMPLETED)) {
            if (mTransferDialog.isShowing) {
                mTransferDialog.dismiss()
            }
            loadFiles()
        }
    }

    /**
     * Each ProgressEvent is passed on the main thread to updateTransferDialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(info: ProgressEvent) {
        updateTransferDialog(info)
    }
}
