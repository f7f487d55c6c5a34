/*
 * Browses folders on an FTP server in a list, opens tapped files, and runs selection, rename,
 * delete, new-folder, copy or cut with paste, and download actions on them. onCreate opens the
 * connection on an io thread and picks the starting folder from the root listing, then calls
 * loadFiles, which lists currentFolder under a lock on the shared FTPUtil and refills the
 * adapter's list on the main thread. Navigation state is currentFolder plus mIndexList, a stack of
 * scroll positions pushed on entering a child folder and popped on back. The adapter mode decides
 * what a tap does, which menu items are enabled and which bottom controls show, while
 * mSelectedServerFiles carries the selection from select mode into copy or cut mode. Paste and
 * transfer progress go through EventBus, registered in onCreate and unregistered in onDestroy,
 * where the connection is also closed.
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
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.adapter.BaseFileAdapter
import com.fenvitor.mosaic_mini.adapter.FTPFileListAdapter
import com.fenvitor.mosaic_mini.event.DialogEvent
import com.fenvitor.mosaic_mini.event.ProgressEvent
import com.fenvitor.mosaic_mini.event.TransferTaskEvent
import com.fenvitor.mosaic_mini.ftp.FTPUtil
import com.fenvitor.mosaic_mini.model.ServerFile
import com.fenvitor.mosaic_mini.util.FileUtils
import com.fenvitor.mosaic_mini.util.LogUtil
import com.fenvitor.mosaic_mini.util.ProgressUtils

import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import player.VideoPlayActivity

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Screen for one FTP connection; it also serves as the click listener for the three bottom
 * buttons, all handled in onClick.
 */
class FTPFileActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: FTPFileListAdapter

    /**
     * Handed to the adapter in onCreate and only cleared and refilled in place, in loadFiles'
     * onNext, so the adapter and the handlers here always read the same instance.
     */
    private var mAdapterList: MutableList<ServerFile> = ArrayList()
    /**
     * Stack of last visible positions, one entry per child folder entered from the starting
     * folder. Entering a folder while item 12 was the last visible pushes 12; back pops 12 into
     * mCurrentIndex, and the parent listing scrolls there.
     */
    private var mIndexList: MutableList<Int> = ArrayList()
    /**
     * Position each finished load scrolls to; set to 0 on entering a child and restored from
     * mIndexList on going back.
     */
    private var mCurrentIndex = 0
    /**
     * Assigned by the startup task in onCreate before the first loadFiles, then written on the
     * main thread when entering a folder and on an io thread when loading the parent.
     */
    private lateinit var currentFolder: ServerFile

    /**
     * Held by ServerFile equality; it survives the switch from select mode to copy or cut mode, so
     * paste can still read it after the user has moved to another folder.
     */
    val mSelectedServerFiles = ArrayList<ServerFile>()  // 选中的Server文件列表

    /**
     * The one connection this screen uses: opened in onCreate, closed in onDestroy, and used as
     * the lock that loadFiles takes around each listing.
     */
    val mFTPUtil: FTPUtil = FTPUtil()

    val tag = "FTPFileActivity"


    /**
     * Builds the list and its handlers, then connects and picks the first folder off the main
     * thread; the first listing is started only once that task completes.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server)
        setToolbarTitle(R.string.title_server)
        // Paired with unregister in onDestroy; the three @Subscribe methods at the end receive
        // their events on the main thread.
        EventBus.getDefault().register(this)

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        mRecyclerView = findViewById(R.id.recyclerView)
        // The adapter gets both lists by reference; the handlers below change them and then notify
        // the adapter of the change.
        mAdapter = FTPFileListAdapter(mAdapterList, mSelectedServerFiles)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = mAdapter

        mSwipeRefreshLayout.setColorSchemeColors(Color.BLUE, Color.GREEN, Color.RED, Color.YELLOW)

        // 监听事件回调
        mAdapter.setOnItemClickListener(object : BaseFileAdapter.OnItemClickListener{
            // In select mode a tap toggles the item in the selection. In any other mode, copy and
            // cut included, a folder is entered, an image opens the picture browser, video or
            // audio opens the player, and anything else goes to an ACTION_VIEW intent.
            override fun onItemClick(holder: RecyclerView.ViewHolder, position: Int) {
                // 多选模式
                if (mAdapter.mode == BaseFileAdapter.MODE_SELECT) {
                    if (mSelectedServerFiles.contains(mAdapterList[position])) {
                        mSelectedServerFiles.remove(mAdapterList[position])
                    } else {
                        mSelectedServerFiles.add(mAdapterList[position])
                    }
                    //刷新该项
                    mAdapter.notifyItemChanged(position)
                } else {
                    if (position >= mAdapterList.size) {
                        return
                    }
                    val file = mAdapterList[position]
                    if (file.isDirectory) {
                        currentFolder = mAdapterList[position]
                        // The scroll position is saved and currentFolder is switched before
                        // loadFiles runs, because a child load lists whatever currentFolder holds
                        // on its turn.
                        mIndexList.add((mRecyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition())
                        mCurrentIndex = 0
                        loadFiles(TYPE_LOAD_CHILD)
                    } else {
                        // The MIME type is derived from the name alone, and its prefix picks the
                        // viewer.
                        val mimeType = FileUtils.getMIMEType(file.name)
                        if (mimeType.startsWith("image")) {
                            // 查看图片
                            val screenNailUrls = ArrayList<String>()
                            val picNames = ArrayList<String>()
                            val picList = ArrayList<ServerFile>()
                            // Gathers every image in the current listing, in display order, so the
                            // browser can page through sibling images, not only the tapped one.
                            for (ff in mAdapterList) {
                                val fileType = FileUtils.getMIMEType(ff.name)
                                if (fileType.startsWith("image")) {
                                    picList.add(ff)
                                }
                            }
                            var index = 0
                            // Finds the tapped file's place among the images. With a listing
                            // [a.txt, b.jpg, c.png, d.jpg] and d.jpg tapped, picList is [b.jpg,
                            // c.png, d.jpg] and index becomes 2.
                            for (ff in picList) {
                                val httpUrl = FileUtils.getHttpUrlByServerFile(ff)
                                screenNailUrls.add(httpUrl)
                                picNames.add(ff.name)
                                if (ff == file) {
                                    index = screenNailUrls.lastIndex
                                }
                            }
                            if (screenNailUrls.size > 0) {
                                // Images are passed as HTTP URLs built from each ServerFile, along
                                // with their names and the start index.
                                val intent = Intent(this@FTPFileActivity, PicBrowseActivity::class.java)
                                intent.putStringArrayListExtra(PicBrowseActivity.KEY_LIST_URL, screenNailUrls)
                                intent.putStringArrayListExtra(PicBrowseActivity.KEY_LIST_NAME, picNames)
                                intent.putExtra(PicBrowseActivity.KEY_INDEX, index)
                                intent.putExtra(PicBrowseActivity.KEY_LOCAL, false)
                                intent.action = PicBrowseActivity.ACTION_AUTO
                                this@FTPFileActivity.startActivity(intent)
                            }
                        } else if (mimeType.startsWith("video") || mimeType.startsWith("audio")) {
                            // 播放视频或音频
                            val httpUrl = FileUtils.getHttpUrlByServerFile(file)
                            VideoPlayActivity.intentTo(this@FTPFileActivity, httpUrl, file.name)
                        } else {
                            val intent = Intent(Intent.ACTION_VIEW)
                            val httpUrl = FileUtils.getHttpUrlByServerFile(file)
                            val uri = Uri.parse(httpUrl)
                            intent.setDataAndType(uri, "*/*")
                            this@FTPFileActivity.startActivity(intent)
                        }
                    }
                }
            }

        })

        // 下拉刷新
        mSwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            // A pull relists currentFolder without moving; mCurrentIndex is left as it is, so the
            // list scrolls back to the same position.
            override fun onRefresh() {
                loadFiles(TYPE_LOAD_REFRESH)
            }

        })

        // 添加底部按钮
        findViewById<View>(R.id.btn_select).setOnClickListener(this)  // 多选按钮
        findViewById<View>(R.id.btn_download_all).setOnClickListener(this)
        findViewById<View>(R.id.btn_download_selected).setOnClickListener(this)

        // 初始化传输对话框
        initTransferDialog()

        // 初始加载数据
        val mObservable = Observable.create(object : Observable.OnSubscribe<Any> {
            override fun call(subscriber:Subscriber<in Any>) {
                // 打开FTP连接
                mFTPUtil.openConnect()
                mFTPUtil.ftpClient!!.changeWorkingDirectory("/")
                LogUtil.d(tag, "进入远程文件浏览，切换到根目录")
                // 加载根目录的数据
                var currentFile = ServerFile(null, "/", null, mFTPUtil)
                val files = currentFile.listServerFiles()
                if (files.size > 1) {
                    // 存在多个盘符
                    LogUtil.i(tag, "根目录/下存在多盘符")
                    currentFolder = currentFile
                }
                else if (files.size == 1) {
                    currentFolder = files[0]
                } else {
                    // An empty root is shown as it is.
                    currentFolder = currentFile
                }
                subscriber.onCompleted()
            }
        })
        // Its callbacks arrive on an io thread, so onError reaches finish through runOnUiThread,
        // and loadFiles moves its own work to the threads it needs.
        val sub = object : Subscriber<Any>() {
            override fun onCompleted() {
                loadFiles(TYPE_LOAD_REFRESH)
            }

            // As on the SMB screen, a box that cannot be reached closes the screen.
            override fun onError(e: Throwable) {
                e.printStackTrace()
                runOnUiThread { finish() }
            }

            override fun onNext(t: Any) {

            }
        }

        // Both the startup work and these callbacks run on io threads.
        mObservable.observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(sub)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_server, menu)
        return true
    }

    /**
     * Enables items by adapter mode. Normal allows select all and new folder; select allows
     * everything except new folder and paste; copy and cut share one row allowing new folder,
     * paste and cancel. Refresh is never touched here.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        if (mAdapter.mode == BaseFileAdapter.MODE_NORMAL) {
            menu.findItem(R.id.action_select_all).isEnabled = true
            menu.findItem(R.id.action_new_folder).isEnabled = true
            menu.findItem(R.id.action_copy).isEnabled = false
            menu.findItem(R.id.action_cut).isEnabled = false
            menu.findItem(R.id.action_paste).isEnabled = false
            menu.findItem(R.id.action_rename).isEnabled = false
            menu.findItem(R.id.action_delete).isEnabled = false
            menu.findItem(R.id.action_cancel).isEnabled = false
        } else if (mAdapter.mode == BaseFileAdapter.MODE_SELECT) {
            menu.findItem(R.id.action_select_all).isEnabled = true
            menu.findItem(R.id.action_new_folder).isEnabled = false
            menu.findItem(R.id.action_copy).isEnabled = true
            menu.findItem(R.id.action_cut).isEnabled = true
            menu.findItem(R.id.action_paste).isEnabled = false
            menu.findItem(R.id.action_rename).isEnabled = true
            menu.findItem(R.id.action_delete).isEnabled = true
            menu.findItem(R.id.action_cancel).isEnabled = true
        } else if (mAdapter.mode == BaseFileAdapter.MODE_COPY) {
            menu.findItem(R.id.action_select_all).isEnabled = false
            menu.findItem(R.id.action_new_folder).isEnabled = true
            menu.findItem(R.id.action_copy).isEnabled = false
            menu.findItem(R.id.action_cut).isEnabled = false
            menu.findItem(R.id.action_paste).isEnabled = true
            menu.findItem(R.id.action_rename).isEnabled = false
            menu.findItem(R.id.action_delete).isEnabled = false
            menu.findItem(R.id.action_cancel).isEnabled = true
        } else if (mAdapter.mode == BaseFileAdapter.MODE_CUT) {
            menu.findItem(R.id.action_select_all).isEnabled = false
            menu.findItem(R.id.action_new_folder).isEnabled = true
            menu.findItem(R.id.action_copy).isEnabled = false
            menu.findItem(R.id.action_cut).isEnabled = false
            menu.findItem(R.id.action_paste).isEnabled = true
            menu.findItem(R.id.action_rename).isEnabled = false
            menu.findItem(R.id.action_delete).isEnabled = false
            menu.findItem(R.id.action_cancel).isEnabled = true
        }
        return true
    }

    /**
     * Every handled item except home still returns the base class's result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->                 // back
            {
                onBackPressed()
                return true
            }
            R.id.action_new_folder -> createNewFolder()
            R.id.action_select_all ->                 // 全选
                selectAll()
            R.id.action_refresh ->                 // 刷新
                loadFiles(TYPE_LOAD_REFRESH)
            R.id.action_rename ->                 // 重命名
                renameFile()
            R.id.action_delete ->                 // 删除
                deleteFiles()
            R.id.action_copy ->                 // 复制
                copyFiles()
            R.id.action_cut ->                 // 剪切
                cutFiles()
            // Paste sends the current selection to currentFolder as a transfer task.
            R.id.action_paste ->                 // 粘贴
                // 执行复制or剪切
                if (mSelectedServerFiles.size > 0) {
                    // 创建传输任务
                    val serverFileList = ArrayList<ServerFile>()
                    serverFileList.addAll(mSelectedServerFiles)
                    val event = TransferTaskEvent()
                    event.action = TransferTaskEvent.ACTION_PASTEFTPFILES2FTPFILES
                    event.serverFileList = serverFileList
                    // One paste path serves both modes; only this flag tells cut from copy.
                    event.isCut = mAdapter.mode == BaseFileAdapter.MODE_CUT
                    // targetServerFolder
                    event.targetServerFolder = ServerFile(currentFolder.ftpFile, currentFolder.path, currentFolder.getParentFile(), currentFolder.ftpUtil)
                    // 发送事件
                    EventBus.getDefault().post(event)
                    if (!mTransferDialog.isShowing) {
                        mTransferDialog.show()
                    }

                    // The screen returns to normal mode right after posting; the listing is
                    // refreshed when the ACTION_COMPLETED event arrives.
                    mSelectedServerFiles.clear()
                    mAdapter.setMode(BaseFileAdapter.MODE_NORMAL, true)
                    findViewById<View>(R.id.area_bottom).visibility= View.VISIBLE
                    findViewById<View>(R.id.btn_download_selected).visibility=View.GONE
                }
            R.id.action_cancel ->                 // 取消
            {
                // reSetMode reloads the listing, which clears the marks the adapter draws.
                mSelectedServerFiles.clear()
                reSetMode()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back first leaves select mode, then climbs one folder while mIndexList has entries, and only
     * then closes the screen. In copy or cut mode back still climbs, which lets the user move to a
     * paste target while keeping the selection. At the starting folder the screen closes, even
     * when that folder is the single entry below "/".
     */
    override fun onBackPressed() {
        if (mAdapter.mode == BaseFileAdapter.MODE_SELECT) {
            mAdapter.setMode(BaseFileAdapter.MODE_NORMAL, true)
            mSelectedServerFiles.clear()
            findViewById<View>(R.id.area_bottom).visibility = View.VISIBLE
            findViewById<View>(R.id.btn_download_selected).visibility = View.GONE
        } else if (mIndexList.size > 0) {
            // The popped position becomes mCurrentIndex, so the parent listing scrolls back to
            // where the user left it.
            mCurrentIndex = mIndexList[mIndexList.size - 1]
            mIndexList.removeAt(mIndexList.size - 1)
            // TYPE_LOAD_PARENT makes loadFiles move currentFolder to its parent before listing.
            loadFiles(TYPE_LOAD_PARENT)
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_select ->                 // 多选模式
            {
                // Select mode hides the bottom area and shows the download-selected button in its
                // place; every way out of the mode reverses this.
                mAdapter.setMode(BaseFileAdapter.MODE_SELECT, true)
                findViewById<View>(R.id.area_bottom).visibility = View.GONE
                findViewById<View>(R.id.btn_download_selected).visibility = View.VISIBLE
            }
            R.id.btn_download_all ->                 // 全部下载
                downloadAllFTPFiles()
            R.id.btn_download_selected -> {
                // 下载选中的文件
                downloadSelectedFTPFiles()
                // 切换状态
                mAdapter.setMode(BaseFileAdapter.MODE_NORMAL, true)
                findViewById<View>(R.id.area_bottom).visibility = View.VISIBLE
                findViewById<View>(R.id.btn_download_selected).visibility = View.GONE
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        // Unregistered before teardown so that no posted event reaches a screen that is being
        // destroyed.
        EventBus.getDefault().unregister(this)
        // The connection opened in onCreate is closed off the main thread.
        Thread { runCatching { mFTPUtil.closeConnect() } }.start()
        super.onDestroy()
    }

    /**
     * 重置模式
     */
    protected fun reSetMode() {
        // The reload that follows refills the list and calls notifyDataSetChanged, redrawing every
        // item in normal mode.
        mAdapter.setMode(BaseFileAdapter.MODE_NORMAL, false)
        loadFiles(TYPE_LOAD_REFRESH)
        findViewById<View>(R.id.area_bottom).visibility = View.VISIBLE
        findViewById<View>(R.id.btn_download_selected).visibility = View.GONE
    }

    /**
     * 加载文件列表
     *
     * @param type       加载目标类型
     */
    fun loadFiles(type: Int) {
        // Records which folder this run listed, so that onNext can tell whether the screen has
        // since moved on.
        var listedFolder: ServerFile? = null
        val mObservable = Observable.create(object : Observable.OnSubscribe<List<ServerFile>> {
            // Loads take turns on the screen's one FTP connection, which serves one command at a
            // time. Each lists currentFolder as it stands on its turn.
            override fun call(subscriber: Subscriber<in List<ServerFile>>) = synchronized(mFTPUtil) {
                if (type == TYPE_LOAD_PARENT) {
                    // A throw inside call, here or while listing, ends in onError below, which
                    // stops the spinner.
                    currentFolder = currentFolder.getParentFile()!!
                } else if (type == TYPE_LOAD_CHILD) {

                } else if (type == TYPE_LOAD_REFRESH) {

                }
                listedFolder = currentFolder
                val files = currentFolder.listServerFiles()
                // mAdapterList is the adapter's own backing list, so onNext refills it on the
                // main thread, where the list is laid out.
                subscriber.onNext(files)
                subscriber.onCompleted()
            }
        })

        // doOnSubscribe runs on the main thread given by the subscribeOn after it, so the spinner
        // is started there even when the caller is on an io thread; the inner subscribeOn(io)
        // still moves the listing itself onto io.
        mObservable.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    if (!mSwipeRefreshLayout.isRefreshing) {
                        mSwipeRefreshLayout.isRefreshing = true
                    }
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<List<ServerFile>>() {
                    override fun onNext(files: List<ServerFile>) {
                        // A listing of a folder the screen has left since is not shown; the load
                        // that followed shows the folder the screen is in.
                        if (listedFolder !== currentFolder) return
                        mAdapterList.clear()
                        mAdapterList.addAll(files)
                        // Sorted after every refill with mServerFileComparator, so positions saved
                        // in mIndexList refer to the same sorted order.
                        Collections.sort(mAdapterList, mServerFileComparator)
                        mAdapter.notifyDataSetChanged()
                        mRecyclerView.layoutManager.scrollToPosition(mCurrentIndex)
                    }

                    // Stops the spinner even when onNext dropped a stale listing.
                    override fun onCompleted() {
                        mSwipeRefreshLayout.isRefreshing = false
                    }

                    override fun onError(e: Throwable) {
                        mSwipeRefreshLayout.isRefreshing = false
                        e.printStackTrace()
                    }

                })
    }

    /**
     * 全选
     */
    private fun selectAll() {
        val count = mSelectedServerFiles.size
        if (count == 0) {
            mSelectedServerFiles.addAll(mAdapterList)
        } else if (count == mAdapterList.size) {
            mSelectedServerFiles.clear()
        } else {
            mSelectedServerFiles.clear()
            mSelectedServerFiles.addAll(mAdapterList)
        }
        if (mAdapter.mode == BaseFileAdapter.MODE_NORMAL) {
            mAdapter.setMode(BaseFileAdapter.MODE_SELECT, true)
            findViewById<View>(R.id.area_bottom).visibility = View.GONE
            findViewById<View>(R.id.btn_download_selected).visibility = View.VISIBLE
        } else {
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * 创建新文件夹
     */
    private fun createNewFolder() {
        val view = View.inflate(this, R.layout.dialog_rename, null)
        val text = view.findViewById<EditText>(R.id.filename)
        AlertDialog.Builder(this)
                .setTitle(R.string.create_folder)
                .setView(view)
                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val newName = text.text.toString().trim { it <= ' ' }
                        if (!FileUtils.checkFileName(newName)) {
                            ToastUtil.showShort(R.string.error_filename_valid)
                            return
                        }
                        // 检查是否存在
                        val mObservable = Observable.create(object : Observable.OnSubscribe<Boolean> {
                            override fun call(subscriber: Subscriber<in Boolean>) {
                                try {
                                    mFTPUtil.ftpClient!!.changeWorkingDirectory(currentFolder.path)
                                    LogUtil.e("*****", "" + mFTPUtil.ftpClient!!.printWorkingDirectory())
                                    // The Boolean sent on means "exists": a false reply from
                                    // makeDirectory, whatever the server's reason, is reported as
                                    // an existing name, and only a true reply triggers a reload.
                                    if (mFTPUtil.ftpClient!!.makeDirectory(newName)) {
                                        subscriber.onNext(false)
                                    } else {
                                        subscriber.onNext(true)
                                    }
                                    subscriber.onCompleted()
                                } catch (e: Exception) {
                                    // Connection errors and exceptions, including from the !! on a
                                    // null ftpClient, go to onError and show the failure toast.
                                    subscriber.onError(e)
                                }
                            }

                        })
                        mObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Subscriber<Boolean>() {
                            override fun onNext(isExists: Boolean) {
                                LogUtil.v(tag, "------onNext------")
                                if (isExists) {
                                    ToastUtil.showShort(R.string.create_exists)
                                } else {
                                    ToastUtil.showShort(R.string.create_success)
                                    loadFiles(TYPE_LOAD_REFRESH)
                                }
                            }

                            override fun onCompleted() {
                                LogUtil.v(tag, "------onCompleted------")

                            }

                            override fun onError(e: Throwable) {
                                LogUtil.e(tag, "创建文件夹失败")
                                ToastUtil.showShort(R.string.create_fail)
                            }

                        })
                    }

                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create()
                .show()

    }

    /**
     * 重命名
     */
    private fun renameFile() {
        if (mSelectedServerFiles.size > 1) {
            ToastUtil.showShort(R.string.tip_rename_limit)
            return
        } else if (mSelectedServerFiles.size == 0) {
            ToastUtil.showShort(R.string.tip_rename_limit)
            return
        }
        val file = mSelectedServerFiles[0]
        val view = View.inflate(this, R.layout.dialog_rename, null)
        val text = view.findViewById<EditText>(R.id.filename)
        text.setText(file.name)
        AlertDialog.Builder(this)
                .setTitle(R.string.rename)
                .setView(view)
                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val newName = text.text.toString().trim { it <= ' ' }
                        // 新名字与原名字相同直接退出
                        if (TextUtils.equals(newName, file.name)) {
                            return
                        }
                        if (!FileUtils.checkFileName(newName)) {
                            ToastUtil.showShort(R.string.hint_filename_valid)
                            return
                        }
                        val mObservable = Observable.create(object : Observable.OnSubscribe<Boolean> {
                            override fun call(subscriber: Subscriber<in Boolean>) {
                                try {
                                    // 修改文件名
                                    val newFile = ServerFile(file.getParentFile(), newName)
                                    // The new ServerFile shares the old one's parent, so this
                                    // renames in place and does not move the file.
                                    file.renameTo(newFile)
                                    // The value sent is always false; success is signalled by
                                    // onNext arriving at all, and the handler ignores the value.
                                    subscriber.onNext(false)
                                    subscriber.onCompleted()
                                } catch (e: Exception) {
                                    subscriber.onError(e)
                                }
                            }

                        })
                        mObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Subscriber<Boolean>() {
                            override fun onNext(isExists: Boolean?) {
                                LogUtil.v(tag, "------onNext------")
                                // The selection is cleared here on the main thread, where the
                                // list reads it.
                                mSelectedServerFiles.clear()
                                ToastUtil.showShort(R.string.rename_success)
                                // The adapter stays in select mode after a rename; only the
                                // selection is emptied and the listing reloaded.
                                loadFiles(TYPE_LOAD_REFRESH)
                            }

                            override fun onCompleted() {
                                LogUtil.v(tag, "------onCompleted------")

                            }

                            override fun onError(e: Throwable) {
                                LogUtil.e(tag, "重命名失败")
                                ToastUtil.showShort(R.string.rename_fail)
                            }

                        })
                    }

                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create()
                .show()
    }

    /**
     * 删除
     */
    private fun deleteFiles() {
        if (mSelectedServerFiles.size == 0) {
            return
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.confirm_delete)
                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val mObservable = Observable.create(object : Observable.OnSubscribe<String> {
                            override fun call(subscriber: Subscriber<in String>) {
                                for (file in mSelectedServerFiles) {
                                    LogUtil.d(tag, "删除文件-> " + file.path)
                                    file.delete()
                                    subscriber.onNext(file.path)
                                }
                                subscriber.onCompleted()
                            }
                        })
                        // sample lets at most one path per 100 ms window through to onNext, so a
                        // fast run over many files does not update the dialog text once per file.
                        // doOnSubscribe shows the dialog on the main thread, as in loadFiles.
                        mObservable.sample(100L, TimeUnit.MILLISECONDS)
                                .subscribeOn(Schedulers.io())
                                .doOnSubscribe { ProgressUtils.show("", this@FTPFileActivity, true) }
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : Subscriber<Any>() {
                                    // Completion and error end the same way: the dialog is
                                    // dismissed, the selection cleared and the listing reloaded in
                                    // normal mode, so a run that stopped partway still shows the
                                    // server's current state.
                                    override fun onCompleted() {
                                        ProgressUtils.dialog.dismiss()
                                        mSelectedServerFiles.clear()
                                        reSetMode()
                                    }

                                    override fun onNext(t: Any) {
                                        ProgressUtils.dialog.setMessage("Deleting:" + t)
                                    }

                                    override fun onError(e: Throwable) {
                                        e.printStackTrace()
                                        ProgressUtils.dialog.dismiss()
                                        mSelectedServerFiles.clear()
                                        reSetMode()
                                    }

                                })
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show()
    }

    /**
     * 下载选中的文件
     */
    private fun downloadSelectedFTPFiles() {
        for (ff in mSelectedServerFiles) {
            FileUtils.downloadServerFile(ff, null)
        }
        mSelectedServerFiles.clear()
    }

    /**
     * 下载全部
     */
    private fun downloadAllFTPFiles() {
        for (ff in mAdapterList) {
            FileUtils.downloadServerFile(ff, null)
        }
    }

    /**
     * 复制文件
     */
    private fun copyFiles() {
        if (mSelectedServerFiles.size == 0) {
            return
        }
        mAdapter.setMode(BaseFileAdapter.MODE_COPY, true)
        findViewById<View>(R.id.area_bottom).visibility = View.GONE
        findViewById<View>(R.id.btn_download_selected).visibility = View.GONE
    }

    /**
     * 剪切文件
     */
    private fun cutFiles() {
        if (mSelectedServerFiles.size == 0) {
            return
        }
        mAdapter.setMode(BaseFileAdapter.MODE_CUT, true)
        findViewById<View>(R.id.area_bottom).visibility = View.GONE
        findViewById<View>(R.id.btn_download_selected).visibility = View.GONE
    }

    /**
     * EventBus 传输对话框事件处理方法-显示
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DialogEvent) {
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


    /**
     * EventBus 传输任务事件处理方法
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TransferTaskEvent) {
        val action = event.action
        LogUtil.d(tag, "action---->" + action)
        if (TextUtils.equals(action, TransferTaskEvent.ACTION_COMPLETED)) {
            if (mTransferDialog.isShowing) {
                mTransferDialog.dismiss()
            }
            LogUtil.d(tag, "action---->" + action)
            loadFiles(TYPE_LOAD_REFRESH)
        }
    }

    /**
     * EventBus 传输进度事件处理方法
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(info: ProgressEvent) {
        updateTransferDialog(info)
    }
}
