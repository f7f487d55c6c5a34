/*
 * Browses folders on an SMB server's public share and lets the user open, download, select, copy
 * or cut and paste, rename, delete and create folders there. Startup resolves the share root on an
 * IO thread, and only then calls loadFiles. Each loadFiles lists currentFolder off the main thread
 * and replaces mAdapterList on the main thread. Entering a folder pushes a scroll position onto
 * mIndexList, and back pops it while loadFiles moves currentFolder to its parent. The adapter's
 * mode decides which menu items are enabled and what the bottom bar shows. Paste work is posted as
 * a TransferTaskEvent, and a completion event triggers a reload.
 */
package com.fenvitor.mosaic_mini.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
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
import com.fenvitor.mosaic_mini.Constant
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.adapter.BaseFileAdapter
import com.fenvitor.mosaic_mini.adapter.SmbFileListAdapter
import com.fenvitor.mosaic_mini.event.DialogEvent
import com.fenvitor.mosaic_mini.event.ProgressEvent
import com.fenvitor.mosaic_mini.event.TransferTaskEvent
import com.fenvitor.mosaic_mini.model.ServerFile
import com.fenvitor.mosaic_mini.util.FileUtils
import com.fenvitor.mosaic_mini.util.LogUtil
import com.fenvitor.mosaic_mini.util.ProgressUtils

import java.util.ArrayList
import java.util.Collections

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import player.VideoPlayActivity

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.schedulers.Schedulers

class SmbFileActivity : BaseActivity(), View.OnClickListener {
    /**
     * Log tag passed to every LogUtil call in this class.
     */
    val tag = "SmbFileActivity"

    /**
     * Rows the adapter shows, and click positions index into it. loadFiles replaces its contents
     * wholesale and sorts them with mServerFileComparator.
     */
    private val mAdapterList = ArrayList<ServerFile>()

    /**
     * Passed by reference to the adapter, so a change here shows on the next notify. In select
     * mode it holds the ticked rows. In copy or cut mode it keeps those files until paste, even
     * while the user moves to other folders.
     */
    val mSelectedServerFiles = arrayListOf<ServerFile>()

    private lateinit var mAdapter: SmbFileListAdapter

    lateinit private var mRecyclerView: RecyclerView
    lateinit private var mSwipeRefreshLayout: SwipeRefreshLayout


    /**
     * Row to scroll to after the next load. It is reset to 0 when entering a folder and restored
     * from mIndexList when going back up.
     */
    private var mCurrentIndex = 0
    /**
     * Stack with one entry per folder entered. For example, entering A while row 12 is the last
     * visible one, then entering B at row 3, gives [12, 3]. Back pops 3, loads A and scrolls to
     * row 3.
     */
    private var mIndexList = ArrayList<Int>()
    // 当前目录
    lateinit var currentFolder: ServerFile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server)
        setToolbarTitle(R.string.title_server)
        // Registered here for the three @Subscribe handlers at the end of the class, and
        // unregistered in onDestroy.
        EventBus.getDefault().register(this)

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        mRecyclerView = findViewById(R.id.recyclerView)
        // The adapter gets both lists themselves, not copies, so the selection checks it draws
        // read mSelectedServerFiles directly.
        mAdapter = SmbFileListAdapter(mAdapterList, mSelectedServerFiles)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = mAdapter
        mSwipeRefreshLayout.setColorSchemeColors(Color.BLUE, Color.GREEN, Color.RED, Color.YELLOW)

        mAdapter.setOnItemClickListener(object : BaseFileAdapter.OnItemClickListener {
            override fun onItemClick(holder: RecyclerView.ViewHolder, position: Int) {
                // In select mode a tap only toggles the row's membership in the selection, and
                // notifyItemChanged redraws just that row. Outside select mode the tap opens the
                // entry.
                if (mAdapter.mode == BaseFileAdapter.MODE_SELECT) {
                    // 更新选中状态
                    if (mSelectedServerFiles.contains(mAdapterList[position])) {
                        mSelectedServerFiles.remove(mAdapterList[position])
                    } else {
                        mSelectedServerFiles.add(mAdapterList[position])
                    }
                    mAdapter.notifyItemChanged(position)
                } else {
                    // Only guards the open path; a tap position at or past the list end is
                    // ignored.
                    if(position>=mAdapterList.size) return
                    val file = mAdapterList[position]
                    try {
                        if (file.isDirectory) {
                            // Entering a folder records the last visible row of the folder being
                            // left, so back can scroll it into view again. The new folder then
                            // starts at row 0.
                            currentFolder = mAdapterList[position]
                            mIndexList.add((mRecyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition())
                            mCurrentIndex = 0
                            loadFiles(TYPE_LOAD_REFRESH)
                        } else {
                            // The MIME type comes from the file name alone. Images open a gallery,
                            // video and audio open the player, and anything else goes to the
                            // system with a wildcard type.
                            val mimeType = FileUtils.getMIMEType(file.name)
                            if (mimeType.startsWith("image")) {
                                val urllist = ArrayList<String>()
                                val namelist = ArrayList<String>()
                                // Shadows the click position and ends up as the tapped file's
                                // index among the images only. Tapping c.png in [dir, a.jpg,
                                // b.txt, c.png] gives the image list [a.jpg, c.png] and index 1.
                                var position=0
                                val newlist = ArrayList<ServerFile>()
                                // Builds the image list in display order from the sorted list, so
                                // swiping in the browser follows the order on screen.
                                mAdapterList.forEach {
                                    val mimeType = FileUtils.getMIMEType(it.name)
                                    if (mimeType.startsWith("image")) {
                                        newlist.add(it)
                                    }
                                }

                                newlist.forEach {
                                    urllist.add(FileUtils.getHttpUrlByServerFile(it))
                                    namelist.add(it.name)
                                    // Matched with ==, which for a Kotlin object calls equals; the
                                    // index is then the position just appended.
                                    if(it==file) {
                                        position = urllist.lastIndex
                                    }
                                }
                                if (urllist.size > 0) {
                                    // URL list, names and start index travel as extras.
                                    // ACTION_AUTO is set as the intent action.
                                    val intent = Intent(this@SmbFileActivity, PicBrowseActivity::class.java)
                                    intent.putStringArrayListExtra(PicBrowseActivity.KEY_LIST_URL, urllist)
                                    intent.putStringArrayListExtra(PicBrowseActivity.KEY_LIST_NAME, namelist)
                                    intent.putExtra(PicBrowseActivity.KEY_INDEX, position)
                                    intent.putExtra(PicBrowseActivity.KEY_LOCAL, false)
                                    intent.action = PicBrowseActivity.ACTION_AUTO
                                    startActivity(intent)
                                }
                            } else if (mimeType.startsWith("video")||mimeType.startsWith("audio")) {
                                val videoUrl = FileUtils.getHttpUrlByServerFile(file)
                                // Audio goes through the same video player as video, using the
                                // file's HTTP URL and name.
                                VideoPlayActivity.intentTo(this@SmbFileActivity,videoUrl,file.name)

                            } else {
                                // 打开文件
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.setDataAndType(Uri.parse(FileUtils.getHttpUrlByServerFile(file)), "*/*")
                                startActivity(intent)
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure while opening is only printed, and the user sees nothing.
                        e.printStackTrace()
                    }

                }
            }
        })

        mSwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Pull-to-refresh relists currentFolder without touching mCurrentIndex, so the
                // list scrolls back to whatever row that field holds.
                loadFiles(TYPE_LOAD_REFRESH)
            }
        })

        // All three bottom buttons are routed to onClick.
        findViewById<View>(R.id.btn_select).setOnClickListener(this)
        findViewById<View>(R.id.btn_download_all).setOnClickListener(this)
        findViewById<View>(R.id.btn_download_selected).setOnClickListener(this)

        initTransferDialog()

        // Network work runs on an IO thread, and the result comes back on the main thread. The
        // first loadFiles waits for onNext because currentFolder is only assigned inside this
        // block.
        Observable.create(object : Observable.OnSubscribe<Any> {
            override fun call(subscriber: Subscriber<in Any>) {
                try {
                    currentFolder = ServerFile("smb://${mSpu.getServerIP()}/${Constant.SERVER_PUBLIC}", app.authentication!!)
                    val files = currentFolder.listServerFiles()
                    // When the share root holds exactly one entry, a folder, browsing starts inside
                    // it. mIndexList is still empty there, so back leaves the activity instead
                    // of showing the root.
                    if (files.size == 1 && files[0].isDirectory) {
                        currentFolder = files[0]
                    }
                    subscriber.onNext("")
                    subscriber.onCompleted()
                } catch (e: Exception) {
                    subscriber.onError(e)
                }
            }
        }).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(object : Subscriber<Any>() {
                    override fun onCompleted() {

                    }

                    // Failing to reach the root closes the activity, since there is no folder to
                    // show.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        LogUtil.e(tag, "获取根目录出现错误，返回")
                        finish()
                    }

                    override fun onNext(t: Any) {
                        // Lists currentFolder again on a new IO pass, which also starts the
                        // refresh spinner.
                        loadFiles(TYPE_LOAD_REFRESH)
                    }
                })

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_server, menu)
        return true
    }

    /**
     * Enables menu items per adapter mode. Paste is enabled only in copy and cut modes. Copy, cut,
     * rename and delete are enabled only in select mode. New folder is disabled only in select
     * mode, and cancel only in normal mode.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        when (mAdapter.mode) {
            BaseFileAdapter.MODE_NORMAL -> {
                menu.findItem(R.id.action_select_all).isEnabled = true
                menu.findItem(R.id.action_new_folder).isEnabled = true
                menu.findItem(R.id.action_copy).isEnabled = false
                menu.findItem(R.id.action_cut).isEnabled = false
                menu.findItem(R.id.action_paste).isEnabled = false
                menu.findItem(R.id.action_rename).isEnabled = false
                menu.findItem(R.id.action_delete).isEnabled = false
                menu.findItem(R.id.action_cancel).isEnabled = false
            }
            BaseFileAdapter.MODE_SELECT -> {
                menu.findItem(R.id.action_select_all).isEnabled = true
                menu.findItem(R.id.action_new_folder).isEnabled = false
                menu.findItem(R.id.action_copy).isEnabled = true
                menu.findItem(R.id.action_cut).isEnabled = true
                menu.findItem(R.id.action_paste).isEnabled = false
                menu.findItem(R.id.action_rename).isEnabled = true
                menu.findItem(R.id.action_delete).isEnabled = true
                menu.findItem(R.id.action_cancel).isEnabled = true
            }
            BaseFileAdapter.MODE_COPY -> {
                menu.findItem(R.id.action_select_all).isEnabled = false
                menu.findItem(R.id.action_new_folder).isEnabled = true
                menu.findItem(R.id.action_copy).isEnabled = false
                menu.findItem(R.id.action_cut).isEnabled = false
                menu.findItem(R.id.action_paste).isEnabled = true
                menu.findItem(R.id.action_rename).isEnabled = false
                menu.findItem(R.id.action_delete).isEnabled = false
                menu.findItem(R.id.action_cancel).isEnabled = true
            }
            BaseFileAdapter.MODE_CUT -> {
                menu.findItem(R.id.action_select_all).isEnabled = false
                menu.findItem(R.id.action_new_folder).isEnabled = true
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_copy ->
                copyFiles()
            R.id.action_cut ->
                cutFiles()
            R.id.action_new_folder ->
                createNewFolder()
            R.id.action_select_all -> {
                selectAll()
            }
            R.id.action_paste -> {
                // The selection is copied into a new list because mSelectedServerFiles is cleared
                // a few lines below, while the event still needs the files.
                if (mSelectedServerFiles.size > 0) {
                    val serverFileList = arrayListOf<ServerFile>()
                    serverFileList.addAll(mSelectedServerFiles)

                    // 推送粘贴任务事件
                    val event = TransferTaskEvent()

                    event.action = TransferTaskEvent.ACTION_PASTESMBFILE2SMBFILE
                    event.serverFileList = serverFileList
                    // Copy and cut share one event; the mode chosen earlier sets isCut. The target
                    // is the folder open at paste time, which the user may have moved to after
                    // copying.
                    event.isCut = mAdapter.mode == BaseFileAdapter.MODE_CUT
                    event.targetServerFolder = currentFolder
                    EventBus.getDefault().post(event)

                    // Shown here right away, and dismissed later by the TransferTaskEvent
                    // completion handler or a DialogEvent.
                    if (!mTransferDialog.isShowing)
                        mTransferDialog.show()

                    mSelectedServerFiles.clear()
                    // The selection is cleared and the normal bar restored as soon as the event is
                    // posted, without waiting for the transfer.
                    mAdapter.setMode(BaseFileAdapter.MODE_NORMAL, true)
                    (findViewById<View>(R.id.area_bottom)).visibility = View.VISIBLE
                    (findViewById<View>(R.id.btn_download_selected)).visibility = View.GONE
                }
            }
            R.id.action_rename ->
                renameFile()
            R.id.action_delete -> {
                deleteFiles()
            }
            R.id.action_refresh -> {
                loadFiles(TYPE_LOAD_REFRESH)
            }
            R.id.action_cancel -> {
                mSelectedServerFiles.clear()
                // Cancel also reloads the folder through reSetMode.
                reSetMode()
            }

            android.R.id.home -> {
                // The toolbar home arrow takes the same three-step back logic and returns true at
                // once. Every other item falls through to super.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back leaves select mode first, then climbs one folder per press while mIndexList has
     * entries, and only then closes the activity. Copy and cut modes are not left here, so back
     * moves up folders while the pending paste is kept.
     */
    override fun onBackPressed() {
        if (mAdapter.mode == BaseFileAdapter.MODE_SELECT) {
            mAdapter.setMode(BaseFileAdapter.MODE_NORMAL, true)
            mSelectedServerFiles.clear()
            (findViewById<View>(R.id.area_bottom)).visibility = View.VISIBLE
            (findViewById<View>(R.id.btn_download_selected)).visibility = View.GONE
        }else if (mIndexList.size > 0) {
            // mCurrentIndex is set before loadFiles so that its onNext scrolls to the row saved
            // when this folder was left.
            mCurrentIndex = mIndexList[mIndexList.size - 1]
            mIndexList.removeAt(mIndexList.size - 1)
            loadFiles(TYPE_LOAD_PARENT)
        } else {
            super.onBackPressed()
        }

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_select -> {
                // Entering select mode swaps the bottom area for the download-selected button.
                mAdapter.setMode(BaseFileAdapter.MODE_SELECT, true)
                (findViewById<View>(R.id.area_bottom)).visibility = View.GONE
                (findViewById<View>(R.id.btn_download_selected)).visibility = View.VISIBLE
            }
            R.id.btn_download_all -> {
                // 下载所有文件
                downloadAllServerFiles()
            }
            R.id.btn_download_selected -> {
                // Downloads are queued first; that method clears the selection, then the mode and
                // bar are reset.
                downloadSelectedServerFiles()
                mAdapter.setMode(BaseFileAdapter.MODE_NORMAL, true)
                (findViewById<View>(R.id.area_bottom)).visibility = View.VISIBLE
                (findViewById<View>(R.id.btn_download_selected)).visibility = View.GONE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register in onCreate.
        EventBus.getDefault().unregister(this)
    }

    fun reSetMode() {
        // Back to normal mode and a fresh listing, used after cancel and after delete.
        mAdapter.setMode(BaseFileAdapter.MODE_NORMAL, false)
        loadFiles(TYPE_LOAD_REFRESH)
        (findViewById<View>(R.id.area_bottom)).visibility = View.VISIBLE
        (findViewById<View>(R.id.btn_download_selected)).visibility = View.GONE

    }

    /**
     * Lists currentFolder on an IO thread and shows the result on the main thread. The type only
     * matters for TYPE_LOAD_PARENT, which first moves currentFolder up one level. Callers must set
     * mCurrentIndex beforehand if they want a particular row in view.
     */
    fun loadFiles(type: Int) {
        Observable.create(object : Observable.OnSubscribe<List<ServerFile>> {
            override fun call(subscriber: Subscriber<in List<ServerFile>>?) {
                val start = System.currentTimeMillis()
                if (type == TYPE_LOAD_PARENT) {
                    // The !! throws when there is no parent; onError then only stops the spinner,
                    // and currentFolder stays unchanged.
                    currentFolder = currentFolder.getParentFile()!!
                } else if (type == TYPE_LOAD_CHILD) {

                } else if (type == TYPE_LOAD_REFRESH) {

                }

                // TYPE_LOAD_CHILD and TYPE_LOAD_REFRESH both just relist currentFolder as the
                // caller left it.
                val files = currentFolder.listServerFiles()
                // 至少耗时200毫秒
                val end = System.currentTimeMillis()
                LogUtil.w(tag, "耗时：${end - start}")
                // Pads every load to at least 200 ms so the spinner does not just flicker. For
                // example, a 50 ms listing sleeps another 150 ms, and a 300 ms listing sleeps not
                // at all.
                if (end - start < 200)
                    Thread.sleep(200 - (end - start))

                subscriber!!.onNext(files)
                subscriber.onCompleted()
            }
        }).
                observeOn(Schedulers.io()).
                subscribeOn(Schedulers.io()).
                doOnSubscribe(object : Action0 {
                    // The subscribeOn(mainThread) after this step makes the spinner start on the
                    // main thread, before the IO work begins.
                    override fun call() {
                        if (!mSwipeRefreshLayout.isRefreshing)
                            mSwipeRefreshLayout.isRefreshing = true
                    }
                }).
                subscribeOn(AndroidSchedulers.mainThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(object : Subscriber<List<ServerFile>>() {
                    override fun onNext(files: List<ServerFile>) {
                        mAdapterList.clear()
                        mAdapterList.addAll(files)
                        // Sorted before notifying, so click positions match the sorted order.
                        Collections.sort(mAdapterList, mServerFileComparator)
                        mAdapter.notifyDataSetChanged()
                        // Runs after the data change, so the scroll target refers to the new rows.
                        mRecyclerView.layoutManager.scrollToPosition(mCurrentIndex)
                    }

                    override fun onCompleted() {
                        mSwipeRefreshLayout.isRefreshing = false
                    }

                    override fun onError(e: Throwable?) {
                        // Errors only stop the spinner and print; the old rows stay on screen.
                        mSwipeRefreshLayout.isRefreshing = false
                        e!!.printStackTrace()
                    }
                })
    }

    /**
     * Toggles by counts alone. With no selection it selects every row; with as many selected as
     * there are rows it clears them; otherwise it selects every row. For example, 3 of 10 selected
     * becomes all 10.
     */
    private fun selectAll() {
        if (mSelectedServerFiles.size == 0) {
            mSelectedServerFiles.addAll(mAdapterList)
        } else if (mSelectedServerFiles.size == mAdapterList.size) {
            mSelectedServerFiles.clear()
        } else {
            mSelectedServerFiles.clear()
            mSelectedServerFiles.addAll(mAdapterList)
        }


        // From normal mode it enters select mode and swaps the bottom bar. If already in select
        // mode, a full redraw shows the new ticks.
        if (mAdapter.mode == BaseFileAdapter.MODE_NORMAL) {
            mAdapter.setMode(BaseFileAdapter.MODE_SELECT, true)
            (findViewById<View>(R.id.area_bottom)).visibility = View.GONE
            (findViewById<View>(R.id.btn_download_selected)).visibility = View.VISIBLE
        } else {
            mAdapter.notifyDataSetChanged()
        }
    }

    private fun createNewFolder() {
        val contentView = View.inflate(this, R.layout.dialog_rename, null)
        val filenameView = contentView.findViewById<EditText>(R.id.filename)
        AlertDialog.Builder(this).setTitle(R.string.create_folder)
                .setView(contentView)
                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Trims spaces and control characters (everything up to ' ') before
                        // validation.
                        val filename = filenameView.text.toString().trim { it <= ' ' }

                        // The AlertDialog button has already closed the dialog, so an invalid name
                        // only shows a toast and the user has to reopen it.
                        if (!FileUtils.checkFileName(filename)) {
                            ToastUtil.showShort(R.string.error_filename_valid)
                            return
                        }
                        Observable.create(object : Observable.OnSubscribe<Boolean> {
                            override fun call(subscriber: Subscriber<in Boolean>) {
                                try {

                                    // The new folder is created in the folder open now, on an IO
                                    // thread.
                                    val file = ServerFile(currentFolder, filename)

                                    // onNext(true) means the name was taken and nothing was
                                    // created. onNext(false) means mkdirs ran.
                                    if (file.exists()) {
                                        subscriber.onNext(true)
                                    } else {
                                        file.mkdirs()
                                        subscriber.onNext(false)
                                    }
                                    subscriber.onCompleted()

                                } catch (e: Exception) {
                                    subscriber.onError(e)
                                }
                            }
                        }).
                                subscribeOn(Schedulers.io()).
                                observeOn(AndroidSchedulers.mainThread()).
                                subscribe(object : Subscriber<Boolean>() {
                                    override fun onCompleted() {
                                        LogUtil.v(tag, "------onCompleted------")
                                    }

                                    override fun onError(e: Throwable?) {
                                        LogUtil.e(tag, "创建文件夹失败")
                                        ToastUtil.showShort(R.string.create_fail)
                                    }

                                    override fun onNext(isExists: Boolean?) {
                                        LogUtil.v(tag, "------onNext------")
                                        if (isExists!!) {
                                            ToastUtil.showShort(R.string.create_exists)
                                        } else {
                                            ToastUtil.showShort(R.string.create_success)
                                            // Only a real creation reloads the list.
                                            loadFiles(TYPE_LOAD_REFRESH)
                                        }

                                    }

                                })
                    }

                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create().show()
    }

    private fun renameFile() {
        // Rename needs exactly one selected file; both zero and several show the same hint.
        if (mSelectedServerFiles.size > 1) {
            ToastUtil.showShort(R.string.tip_rename_limit)
            return
        } else if (mSelectedServerFiles.size == 0) {
            ToastUtil.showShort(R.string.tip_rename_limit)
            return
        }
        val file = mSelectedServerFiles[0]
        val contentView = View.inflate(this, R.layout.dialog_rename, null)
        val filenameView = contentView.findViewById<EditText>(R.id.filename)
        filenameView.setText(file.name)
        AlertDialog.Builder(this)
                .setTitle(R.string.rename)
                .setView(contentView)
                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        val filename = filenameView.text.toString().trim { it <= ' ' }
                        // An unchanged name does nothing, with no toast and no server call.
                        if (TextUtils.equals(filename, file.name)) {
                            return
                        }
                        if (!FileUtils.checkFileName(filename)) {
                            ToastUtil.showShort(R.string.hint_filename_valid)
                            return
                        }
                        Observable.create(object : Observable.OnSubscribe<Boolean> {
                            override fun call(subscriber: Subscriber<in Boolean>) {
                                try {
                                    // The new name stays in the file's own parent folder, so this
                                    // renames in place.
                                    val newFile = ServerFile(file.getParentFile(), filename)
                                    file.renameTo(newFile)
                                    // Always reports false once renameTo returns without throwing;
                                    // any exception goes to onError instead.
                                    subscriber.onNext(false)
                                    subscriber.onCompleted()

                                } catch (e: Exception) {
                                    subscriber.onError(e)
                                }
                            }
                        }).
                                subscribeOn(Schedulers.io()).
                                observeOn(AndroidSchedulers.mainThread()).
                                subscribe(object : Subscriber<Boolean>() {
                                    override fun onCompleted() {
                                        LogUtil.v(tag, "------onCompleted------")
                                    }

                                    override fun onError(e: Throwable?) {
                                        LogUtil.e(tag, "重命名失败")
                                        ToastUtil.showShort(R.string.rename_fail)
                                    }

                                    override fun onNext(isExists: Boolean?) {
                                        LogUtil.v(tag, "------onNext------")
                                        // Cleared here on the main thread, where the list reads it.
                                        mSelectedServerFiles.clear()
                                        ToastUtil.showShort(R.string.rename_success)
                                        // Only the selection is cleared; the adapter mode is left
                                        // as it was before the reload.
                                        loadFiles(TYPE_LOAD_REFRESH)
                                    }

                                })

                    }

                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create().show()

    }

    private fun deleteFiles() {
        // Does nothing, not even ask, when no file is selected.
        if (mSelectedServerFiles.size == 0) return

        AlertDialog.Builder(this)
                .setTitle(R.string.confirm_delete)
                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        Observable.create(object : Observable.OnSubscribe<String> {
                            override fun call(subscriber: Subscriber<in String>?) {
                                // Runs on an IO thread and reads the shared selection list. Each
                                // deleted path is emitted so the progress dialog can name it.
                                mSelectedServerFiles.forEach {
                                    LogUtil.d(tag, "删除文件-> ${it.path}")
                                    // A throwing delete ends the loop, so files before it stay
                                    // deleted and the rest are not tried. onError then cleans up
                                    // the same way onCompleted does.
                                    it.delete()
                                    subscriber!!.onNext(it.path)
                                }
                                subscriber!!.onCompleted()
                            }
                        }).
                                subscribeOn(Schedulers.io()).
                                doOnSubscribe(object : Action0 {
                                    override fun call() {
                                        // Shown on the main thread because of the
                                        // subscribeOn(mainThread) that follows, before any
                                        // deletion starts.
                                        ProgressUtils.show("", this@SmbFileActivity, true)
                                    }
                                }).
                                subscribeOn(AndroidSchedulers.mainThread()).
                                observeOn(AndroidSchedulers.mainThread()).
                                subscribe(object : Subscriber<String>() {
                                    override fun onNext(path: String?) {
                                        // Shows the path of each deleted file in the progress
                                        // dialog as it goes.
                                        ProgressUtils.dialog.setMessage("Deleting:" + path)
                                    }

                                    override fun onCompleted() {
                                        ProgressUtils.dialog.dismiss()
                                        mSelectedServerFiles.clear()
                                        // Success and failure both clear the selection, leave
                                        // select mode and reload the folder.
                                        reSetMode()
                                    }

                                    override fun onError(e: Throwable?) {
                                        e!!.printStackTrace()
                                        ProgressUtils.dialog.dismiss()
                                        mSelectedServerFiles.clear()
                                        reSetMode()
                                    }

                                })
                    }


                })
                .setNegativeButton(R.string.cancel, null)
                .create().show()

    }

    /**
     * Hands each selected file to FileUtils.downloadServerFile one by one, then clears the
     * selection. The caller in onClick resets the mode.
     */
    private fun downloadSelectedServerFiles() {
        mSelectedServerFiles.forEach {
            FileUtils.downloadServerFile(it, "")
        }
        mSelectedServerFiles.clear()
    }

    private fun downloadAllServerFiles() {
        // Queues every row in the current listing, whatever the selection is.
        mAdapterList.forEach {
            FileUtils.downloadServerFile(it, "")
        }
    }

    private fun copyFiles() {
        // Copy keeps the current selection as the files to paste. The user can now move to another
        // folder, and paste there posts the transfer.
        if (mSelectedServerFiles.size == 0) return
        mAdapter.setMode(BaseFileAdapter.MODE_COPY, true)
        (findViewById<View>(R.id.area_bottom)).visibility = View.GONE
        (findViewById<View>(R.id.btn_download_selected)).visibility = View.GONE
    }

    private fun cutFiles() {
        if (mSelectedServerFiles.size == 0) return
        // Same as copy, except the mode makes paste set isCut on the event.
        mAdapter.setMode(BaseFileAdapter.MODE_CUT, true)
        (findViewById<View>(R.id.area_bottom)).visibility = View.GONE
        (findViewById<View>(R.id.btn_download_selected)).visibility = View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DialogEvent) {
        // ACTION_SHOW shows the transfer dialog, and any other action hides it. The isShowing
        // checks make repeated events harmless.
        if (TextUtils.equals(event.action, DialogEvent.ACTION_SHOW)) {
            if (!mTransferDialog.isShowing)
                mTransferDialog.show()
        } else {
            if (mTransferDialog.isShowing)
                mTransferDialog.dismiss()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TransferTaskEvent) {
        val action = event.action
        LogUtil.d(tag, "action---->$action")
        // Only ACTION_COMPLETED is acted on here, by closing the dialog and relisting; any other
        // action is just logged.
        if (TextUtils.equals(action, TransferTaskEvent.ACTION_COMPLETED)) {
            // 传输完成，重新加载文件列表
            if (mTransferDialog.isShowing) mTransferDialog.dismiss()
            loadFiles(TYPE_LOAD_REFRESH)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(info: ProgressEvent) {
        // Each progress update is passed straight to updateTransferDialog on the main thread.
        updateTransferDialog(info)
    }
}
