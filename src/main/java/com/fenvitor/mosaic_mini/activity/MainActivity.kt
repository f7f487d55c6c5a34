/*
 * Runs the home screen that connects to a storage box and moves files to and from it. A connection
 * is tried over SMB first and, if that logon fails, over FTP. The outcome sets beAuthed and
 * mDeviceMode, and refreshState broadcasts an AuthEvent that this activity also receives to enable
 * the cloud and upload buttons. Each transfer (local copy, SMB to SMB, FTP to FTP, or upload of
 * local files to SMB or FTP) builds an Rx chain whose per-file work runs on an IO thread and ends
 * in the shared companion subscriber, which initSubscriber must create first. That work pushes
 * ProgressEvents straight into the subscriber, which turns them into a notification and an
 * EventBus post for the transfer dialog; each copy loop polls subscriber.isUnsubscribed to stop on
 * cancel, and only one transfer runs at a time, checked through isRunning.
 */
package com.fenvitor.mosaic_mini.activity

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.afap.utils.ContextUtil
import com.afap.utils.NetworkUtil
import com.afap.utils.ToastUtil
import com.fenvitor.mosaic_mini.Constant
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.event.AuthEvent
import com.fenvitor.mosaic_mini.event.DialogEvent
import com.fenvitor.mosaic_mini.event.NetworkEvent
import com.fenvitor.mosaic_mini.event.ProgressEvent
import com.fenvitor.mosaic_mini.event.TransferTaskEvent
import com.fenvitor.mosaic_mini.ftp.FTPUtil
import com.fenvitor.mosaic_mini.ftp.ProgressInputStream
import com.fenvitor.mosaic_mini.model.FileTransferInfo
import com.fenvitor.mosaic_mini.model.ServerFile
import com.fenvitor.mosaic_mini.model.ServerFileTransferInfo
import com.fenvitor.mosaic_mini.observer.PhotoAddedContentObserver
import com.fenvitor.mosaic_mini.receiver.NetworkChangedRecevier
import com.fenvitor.mosaic_mini.receiver.ShowDialogReceiver
import com.fenvitor.mosaic_mini.service.PlayFileService
import com.fenvitor.mosaic_mini.service.UDPService
import com.fenvitor.mosaic_mini.util.FileUtils
import com.fenvitor.mosaic_mini.util.LogUtil
import com.fenvitor.mosaic_mini.util.MySocketRsp
import com.fenvitor.mosaic_mini.util.MySocketUtil
import com.fenvitor.mosaic_mini.util.SPUtils

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import jcifs.UniAddress
import jcifs.smb.NtlmPasswordAuthentication
import jcifs.smb.SmbFileInputStream
import jcifs.smb.SmbFileOutputStream
import jcifs.smb.SmbSession

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

/**
 * Receives clicks from the camera, cloud, phone and upload images, which initView registers.
 */
class MainActivity : BaseActivity(), View.OnClickListener {

    internal val tag = "MainActivity"

    private lateinit var cloudView: ImageView
    private lateinit var uploadView: ImageView
    private lateinit var availableView: TextView

    // 是否在任务中
    private var isTasking = false
    /**
     * Together with notificationTag, this names the one progress notification, so each notify call
     * replaces the previous one instead of adding another.
     */
    private val notificationId = 602

    private val notificationTag = "tag_transfer"
    /**
     * Set in initNotification during onCreate, then used by the subscriber to post and clear
     * progress notifications.
     */
    private lateinit var mNotificationManager: NotificationManager
    /**
     * Broadcast to ShowDialogReceiver when the progress notification is tapped.
     * FLAG_UPDATE_CURRENT reuses one PendingIntent across the builders made for each progress
     * event.
     */
    private lateinit var mTransferIntent: PendingIntent
    /**
     * True between onResume and onPause. Transfer code shows the dialog only while this is set, so
     * a transfer started in the background runs without it.
     */
    private var isInForeground = true

    // 网络改变广播接收器
    private lateinit var mNetworkReceviver: NetworkChangedRecevier

    // 上传到FTP进度监听
    interface UploadToFTPListener {
        fun onUploadProgress(uploadSize: Long)
    }

    /**
     * Holds the protocol of the last successful logon. It picks the browser activity for the cloud
     * button and the upload path in uploadFiles, and keeps its previous value when SMB fails and
     * FTP is still pending.
     */
    private var mDeviceMode = MODE_DEVICE_NONE

    /**
     * Null until onCreateOptionsMenu runs. While it is null, startAuth and the network handler
     * skip enabling or disabling menu items.
     */
    private var mMenu: Menu? = null

    /**
     * Created on the first FTP logon and reused. The FTP upload reads its ftpClient, so FTP
     * uploads depend on startFTPAuth having run.
     */
    internal var mFTPUtil: FTPUtil? = null

    // Handler监听剩余空间情况
    private val mSpaceHandler: Handler = Handler(Handler.Callback { msg ->
        // obj is null when the box did not answer in time.
        val socketRsp: MySocketRsp? = msg.obj as MySocketRsp?
        // The text is filled only for a successful reply carrying this command id. Any other reply,
        // or none, clears the text.
        if (socketRsp != null && socketRsp.resultCode == 0 && socketRsp.head.commandId == 0x8307) {
            // The first eight bytes hold a big-endian unsigned total followed by a big-endian
            // unsigned free amount, each in units of 1024*1024 bytes, as the conversion below
            // shows.
            val data = socketRsp.data

            // Each byte is masked with 0xff so that values above 127 are not read as negative.
            // Example: bytes 00 00 04 00 give 4*256 = 1024, which becomes 1024*1024*1024 bytes
            // below.
            val tSize: Double = (data[0].toInt() and 0xff) * Math.pow(256.0, 3.0) +
                                (data[1].toInt() and 0xff) * Math.pow(256.0, 2.0) +
                                ((data[2].toInt() and 0xff) * 256).toDouble() +
                                (data[3].toInt() and 0xff)
            val fSize: Double = (data[4].toInt() and 0xff) * Math.pow(256.0, 3.0) +
                                (data[5].toInt() and 0xff) * Math.pow(256.0, 2.0) +
                                ((data[6].toInt() and 0xff) * 256).toDouble() +
                                (data[7].toInt() and 0xff)
            // Scaled from units of 1024*1024 bytes to bytes before formatting; toLong truncates
            // any fraction of the Double.
            val freeSize = FileUtils.FormatFileSize((fSize * 1024 * 1024).toLong())
            val totalSize = FileUtils.FormatFileSize((tSize * 1024 * 1024).toLong())
            availableView.text = String.format(getString(R.string.format_space), freeSize, totalSize)
        } else {
            availableView.text = ""
        }
        // Returning false lets the Handler's own handleMessage run too, and that method is empty
        // for a plain Handler.
        return@Callback false
    })

    // Handler接收新照片并上传
    private val mPhotoBackHandler: Handler = Handler(Handler.Callback { msg ->
        val path = msg.obj.toString()
        LogUtil.i(tag, "监听到有新照片：$path")
        val photoFile = File(path)
        // A path that no longer exists, or is not a regular file, is dropped.
        if (!photoFile.exists() || !photoFile.isFile) {
            LogUtil.e(tag, "照片文件出错")
            return@Callback true
        }

        // Photos taken while disconnected are not queued; they are only logged and skipped.
        if (!beAuthed) {
            LogUtil.e(tag, "未连接设备，新照片无法备份")
            return@Callback true
        }

        val fileList = ArrayList<File>()
        fileList.add(photoFile)
        // Sent as a one-file list, so it passes through the same auth, running-task and
        // device-mode checks as the upload button.
        uploadFiles(fileList)
        return@Callback true
    })

    /**
     * Created again on each camera launch and held so that onResume and onDestroy can unregister
     * it.
     */
    private var mPhotoObserver: PhotoAddedContentObserver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setToolbarTitle(R.string.app_name)
        supportActionBar!!.setHomeButtonEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)

        // Registered before any auth starts, so the AuthEvent posted by refreshState reaches this
        // activity.
        EventBus.getDefault().register(this)
        // The views must exist before any auth result arrives, because the AuthEvent handler
        // writes to them.
        initView()

        // Must be set before startAuth, which reads the stored server address, user name and
        // password through it.
        mSpu = SPUtils()

        startUDPService()
        // Passing false makes startAuth check Wi-Fi and the gateway before any logon.
        startAuth(false)
        initNotification()
        initTransferDialog()

        mNetworkReceviver = NetworkChangedRecevier()
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Unregistered in onDestroy.
        this.registerReceiver(mNetworkReceviver, filter)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.

        menuInflater.inflate(R.menu.menu_main, menu)
        // Kept so that startAuth and the NetworkEvent handler can toggle the password and internet
        // items once the menu exists.
        mMenu = menu
        // 设置手机内版本号
        val versionItem = menu.findItem(R.id.action_version)
        // The version shown is read from this app's own package through ContextUtil.
        versionItem.title = "Version: " + ContextUtil.getAppVersionName(this)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.

        when (item.itemId) {
            // SMB and FTP both open the same password screen. With no device connected, the item
            // does nothing.
            R.id.action_change_password -> {
                // 修改连接密码
                if (mDeviceMode == MODE_DEVICE_SMB) {
                    startActivity(Intent(this@MainActivity, TcpChangePasswordActivity::class.java))
                } else if (mDeviceMode == MODE_DEVICE_FTP) {
                    startActivity(Intent(this@MainActivity, TcpChangePasswordActivity::class.java))
                }
            }
            R.id.action_connect_internet -> {
                startActivity(Intent(this@MainActivity, TcpConnectToInternetActivity::class.java))
            }
            // Runs the Wi-Fi and gateway check again, then the SMB-then-FTP logon.
            R.id.action_refresh -> {
                startAuth(false)
            }
            R.id.action_transfer_manager -> {
                startActivity(Intent(this@MainActivity, DownloadManageActivity::class.java))
            }
            R.id.action_choose_device -> {
                startActivity(Intent(this@MainActivity, ChooseDeviceActivity::class.java))
            }
            else -> {
            }
        }

        // Every item falls through to the base class, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The observer is registered before the camera opens, so media the camera saves is
            // seen; onResume removes it when the user returns.
            R.id.img_camera -> try {
                val intent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                registerPhotoContentObserver()
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                ToastUtil.showShort(R.string.error_no_activity)
            }

            // With no device mode set, the cloud image does nothing.
            R.id.img_cloud -> {
                // 打开云盘界面
                if (mDeviceMode == MODE_DEVICE_SMB) {
                    startActivity(Intent(this@MainActivity, SmbFileActivity::class.java))
                } else if (mDeviceMode == MODE_DEVICE_FTP) {
                    startActivity(Intent(this@MainActivity, FTPFileActivity::class.java))
                }
            }
            R.id.img_phone -> startActivity(Intent(this@MainActivity, LocalFileActivity::class.java))
            // Only the dialog's OK button calls uploadPhotos, which sends every file in the Camera
            // and 100ANDRO folders.
            R.id.img_upload -> AlertDialog.Builder(this@MainActivity)
                    .setTitle(R.string.confirm_upload_photos)
                    .setPositiveButton(R.string.ok) { dialog, which -> uploadPhotos() }
                    .setNegativeButton(R.string.cancel, null)
                    .create().show()
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtil.d(tag, "isInForeground = true")
        isInForeground = true
        // Coming back from the camera ends photo watching. On the first resume no observer exists,
        // and the call only logs.
        unRegisterPhotoContentObserver()
    }

    override fun onPause() {
        super.onPause()
        LogUtil.d(tag, "isInForeground = false")
        isInForeground = false
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        unregisterReceiver(mNetworkReceviver)
        // The camera may still be in front, with the observer registered.
        unRegisterPhotoContentObserver()
        stopUDPService()
    }

    private fun initView() {
        cloudView = findViewById(R.id.img_cloud)
        uploadView = findViewById(R.id.img_upload)
        availableView = findViewById(R.id.info_available)

        // Both stay disabled until an AuthEvent reports a connection.
        cloudView.isEnabled = false
        uploadView.isEnabled = false
        for (id in intArrayOf(R.id.img_camera, R.id.img_cloud, R.id.img_phone, R.id.img_upload)) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    private fun startUDPService() {
        LogUtil.d(tag, "启动UDP接收服务")

        startService(Intent(this, UDPService::class.java))
    }

    private fun stopUDPService() {
        LogUtil.d(tag, "停止UDP接收服务")
        stopService(Intent(this, UDPService::class.java))
    }

    /**
     * Started or stopped only from refreshState, following the SMB connection state.
     */
    private fun startHttpService() {
        LogUtil.i(tag, "启动协议转换服务")
        startService(Intent(this, PlayFileService::class.java))
    }

    private fun stopHttpService() {
        LogUtil.i(tag, "停止协议转换服务")
        stopService(Intent(this, PlayFileService::class.java))
    }

    /**
     * 连接认证
     * @param isUDP 是否是UDP模式，true 是，false 否
     */
    private fun startAuth(isUDP: Boolean) {
        // Set only when a logon should be tried. Otherwise the menu items are disabled and no auth
        // runs.
        var doAuth = false
        when {
            // UDP mode skips the Wi-Fi and gateway check entirely.
            isUDP -> {
                LogUtil.w(tag, "---->UDP模式")
                doAuth = true
            }
            // Normal mode requires Wi-Fi and a gateway equal to the stored server address. Any
            // other network, or a different gateway, skips auth until the next network event or
            // refresh.
            NetworkUtil.getNetworkState(this) != ConnectivityManager.TYPE_WIFI
                    || NetworkUtil.getGateWay(this) != mSpu.getServerIP() -> {
                LogUtil.d(tag, "服务端网关地址不对，等待下次鉴权")
                LogUtil.d(tag, "网关:" + NetworkUtil.getGateWay(this))
            }
            else -> {
                LogUtil.d(tag, "---->普通模式")
                doAuth = true
            }
        }

        // The menu items are enabled as soon as a logon is attempted, before its result is known.
        if (doAuth) {
            startSmbAuth()
            if (mMenu != null) {
                mMenu!!.findItem(R.id.action_change_password).isEnabled = true
                mMenu!!.findItem(R.id.action_connect_internet).isEnabled = true
            }
        } else {
            if (mMenu != null) {
                mMenu!!.findItem(R.id.action_change_password).isEnabled = false
                mMenu!!.findItem(R.id.action_connect_internet).isEnabled = false
            }
        }
    }

    /**
     * Logs on to the box over SMB on an IO thread and hands the outcome to the main thread. A
     * failed logon falls through to startFTPAuth.
     */
    private fun startSmbAuth() {
        LogUtil.i(tag, "---->开始Smb鉴权")
        Observable.create(Observable.OnSubscribe<Boolean> { subscriber ->
            var isOk = false
            try {
                var remoteIp = mSpu.getServerIP()

                // A stored address may carry a path after the first "/", and only the part before
                // it is used; for example, "host/share" becomes "host".
                if (remoteIp.contains("/")) {
                    val index = remoteIp.indexOf("/")
                    remoteIp = remoteIp.substring(0, index)
                }

                val ua = UniAddress.getByName(remoteIp)
                // The credentials are stored on app for later SMB access, such as the folders
                // built in uploadFilesToSmb. They are stored even when the logon below fails.
                app.authentication = NtlmPasswordAuthentication(remoteIp, mSpu.getUserName(), mSpu.getPassWord())
                SmbSession.logon(ua, app.authentication)
                isOk = true
            } catch (e: Exception) {
                e.printStackTrace()
                // 鉴权出错，执行FTP鉴权
            } finally {
                // The finally block emits exactly one Boolean, so a failed logon arrives in onNext
                // as false rather than through onError.
                subscriber!!.onNext(isOk)
                subscriber.onCompleted()
            }
        })
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<Boolean>() {
                    // Runs on the main thread because of the last observeOn.
                    override fun onNext(result: Boolean?) {
                        LogUtil.i(tag, "Smb鉴权--->" + result!!)
                        beAuthed = result
                        // On failure, refreshState still runs with beAuthed false. The views are
                        // therefore disabled and the HTTP service stopped while the FTP attempt is
                        // in flight.
                        if (beAuthed) {
                            mDeviceMode = MODE_DEVICE_SMB
                        } else {
                            // 启动FTP鉴权
                            startFTPAuth()
                        }

                        refreshState()
                    }

                    // An error here also falls back to FTP, but without calling refreshState.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        beAuthed = false

                        // 执行FTP鉴权
                        startFTPAuth()
                    }

                    override fun onCompleted() {

                    }
                })
    }

    /**
     * Opens the FTP connection on an IO thread. On success it sets FTP mode and asks the box for
     * its free space, and the reply lands in mSpaceHandler.
     */
    private fun startFTPAuth() {
        LogUtil.i(tag, "---->开始FTP鉴权")
        Observable.create(Observable.OnSubscribe<Boolean> { subscriber ->

            if (mFTPUtil == null) {
                // Created once and then reused, so a later attempt reconnects with the same
                // FTPUtil.
                mFTPUtil = FTPUtil()
            }

            var isOk = false

            try {
                // Only an IOException counts as failure here. Any other exception ends the stream
                // through onError below.
                mFTPUtil!!.openConnect()
                isOk = true
            } catch (e: IOException) {
                e.printStackTrace()
            }

            subscriber!!.onNext(isOk)
            subscriber.onCompleted()
        })
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<Boolean>() {
                    override fun onNext(result: Boolean?) {
                        LogUtil.i(tag, "FTP鉴权--->" + result!!)
                        beAuthed = result
                        if (beAuthed) {
                            mDeviceMode = MODE_DEVICE_FTP
                            // Free space is requested only for FTP; in SMB mode this class does
                            // not fill the space text.
                            MySocketUtil.getSpaceInfo(app, mSpaceHandler)
                        }

                        refreshState()
                    }

                    // Sets no device mode and does not call refreshState, so no AuthEvent is
                    // posted for this failure.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        beAuthed = false
                        mDeviceMode = MODE_DEVICE_NONE
                    }

                    override fun onCompleted() {

                    }
                })
    }

    // 收到鉴权结果
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AuthEvent) {
        // Both buttons follow event.isConnected, which refreshState sets from beAuthed.
        cloudView.isEnabled = event.isConnected
        uploadView.isEnabled = event.isConnected

        // 连接断开后，清空剩余空间
        if (!beAuthed) {
            // Reads beAuthed rather than the event; the two agree because refreshState builds the
            // event from beAuthed.
            availableView.text = null
        }
    }

    // 监听到网络改变
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: NetworkEvent) {
        // 获取事件类型
        val action = event.action
        LogUtil.d(tag, "onEventMainThread---->NetworkEvent:" + action!!)

        val networkState = NetworkUtil.getNetworkState(this)
        if (networkState == ConnectivityManager.TYPE_WIFI) {
            // ACTION_NORMAL runs the logon with the gateway check, and ACTION_UDP runs it without.
            // Any other action on Wi-Fi does nothing.
            if (TextUtils.equals(action, NetworkEvent.ACTION_NORMAL)) {
                startAuth(false)
            } else if (TextUtils.equals(action, NetworkEvent.ACTION_UDP)) {
                startAuth(true)
            }
        } else {
            // Leaving Wi-Fi drops the connection state at once, with no logon attempt.
            // refreshState then disables the buttons and stops the HTTP service.
            beAuthed = false
            refreshState()
            if (mMenu != null) {
                mMenu!!.findItem(R.id.action_change_password).isEnabled = false
                mMenu!!.findItem(R.id.action_connect_internet).isEnabled = false
            }
        }
    }

    // 任务启动
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TransferTaskEvent) {
        val action = event.action
        LogUtil.d(tag, "onEventMainThread---->TransferTaskEvent：" + action)

        // ACTION_COMPLETED is posted by the subscriber's onCompleted and only closes the dialog.
        if (TextUtils.equals(action, TransferTaskEvent.ACTION_COMPLETED)) {
            if (mTransferDialog.isShowing) {
                mTransferDialog.dismiss()
            }

            return
        }

        // Only one transfer runs at a time: a transfer runs until its subscriber is unsubscribed,
        // which completion, an error and Cancel all do. ACTION_COMPLETED is handled above.
        if (isRunning) {
            ToastUtil.showShort(R.string.tip_task_exist)
            return
        }

        // Set before the transfer starts so its progress notifications are posted; the
        // subscriber's onCompleted and onError clear it. Uploads started by the upload button or
        // by a new photo leave it false, so they post no notification.
        isTasking = true

        // Each action reads its own fields of the event. The two server-list actions require
        // serverFileList to be non-null.
        if (action == TransferTaskEvent.ACTION_UPLOAD) {
            // 上传文件到云盘
            val selectedFileList = event.fileList
            uploadFiles(selectedFileList)
        } else if (action == TransferTaskEvent.ACTION_PASTEFILE2FILE) {
            // 复制文件到文件夹
            val fileList = event.fileList
            pasteFiles2Files(fileList, event.targetFolder, event.isCut)
        } else if (action == TransferTaskEvent.ACTION_PASTESMBFILE2SMBFILE) {
            val serverFileList = event.serverFileList!!
            pasteSmbFilesToSmbFiles(serverFileList, event.targetServerFolder, event.isCut)
        } else if (action == TransferTaskEvent.ACTION_PASTEFTPFILES2FTPFILES) {
            val serverFileList = event.serverFileList!!
            pasteFTPFilesToFTPFiles(serverFileList, event.targetServerFolder, event.isCut)
        }
        // A transfer that did not start (nothing to send, or no box to send it to) leaves no task.
        isTasking = isRunning
    }

    // Dialog事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DialogEvent) {
        if (TextUtils.equals(event.action, DialogEvent.ACTION_SHOW)) {
            // Shown only in the foreground and only if it is not already showing.
            if (isInForeground && !mTransferDialog.isShowing) {
                mTransferDialog.show()
            }
        } else {
            if (mTransferDialog.isShowing) {
                mTransferDialog.dismiss()
            }
        }
    }

    // 监听到进度信息，更新
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(info: ProgressEvent) {
        // The subscriber's onNext posts ProgressEvents from the IO thread, and ThreadMode.MAIN
        // moves this call to the main thread.
        updateTransferDialog(info)
    }


    private fun registerPhotoContentObserver() {
        LogUtil.i(tag, "---->注册照片监听器")

        mPhotoObserver = PhotoAddedContentObserver(this, mPhotoBackHandler)
        // Image inserts and video inserts on external storage go to the same observer, and from
        // there to mPhotoBackHandler.
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mPhotoObserver)
        contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mPhotoObserver)
    }

    private fun unRegisterPhotoContentObserver() {
        LogUtil.i(tag, "---->取消注册照片监听器")

        if (mPhotoObserver != null) {
            contentResolver.unregisterContentObserver(mPhotoObserver)
        }
    }

    private fun initNotification() {
        mTransferIntent = PendingIntent.getBroadcast(this, 0, Intent(this, ShowDialogReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private fun refreshState() {
        // The HTTP service runs only while connected over SMB. An FTP connection, or none at all,
        // stops it.
        if (beAuthed && mDeviceMode == MODE_DEVICE_SMB) {
            // 已经登录连接，且为smb连接，启动协议转换服务
            startHttpService()
        } else {
            stopHttpService()
        }

        // Posted to every registered subscriber, including this activity's AuthEvent handler.
        val event = AuthEvent()
        event.isConnected = beAuthed
        EventBus.getDefault().post(event)
    }

    private fun initSubscriber() {
        // Replaces the companion subscriber. Each transfer must call this before building its
        // chain, because both the chain and its copy loop use the field.
        subscriber = object : Subscriber<ProgressEvent>() {
            override fun onNext(info: ProgressEvent?) {
                // The map steps in this class each return null, and those nulls reach here through
                // the chain. Only the ProgressEvents pushed directly by the copy loops carry data.
                if (info == null) {
                    return
                }

                LogUtil.v(tag, "onNext：" + info)
                // 启动通知
                val notificationBuilder = NotificationCompat.Builder(this@MainActivity)
                // info.process runs from 0 to 100, matching the progress maximum of 100.
                notificationBuilder.setContentTitle("current task:" + info.process + "%")
                        .setContentText(info.orgPath)
                        .setContentIntent(mTransferIntent)
                        .setOngoing(true)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setAutoCancel(false)
                        .setProgress(100, info.process, false)


                // 如果任务在执行
                if (isTasking) {
                    // With isTasking false, no notification is posted, but the event still goes on
                    // to the dialog.
                    mNotificationManager.notify(notificationTag, notificationId, notificationBuilder.build())
                }

                // 更新界面
                EventBus.getDefault().post(info)
            }

            // Reached in one of two ways: through the chain after the last file, or by a direct
            // call from a copy loop after a cancel, when the unsubscribed chain would deliver
            // nothing more.
            override fun onCompleted() {
                LogUtil.v(tag, "onCompleted：文件传输完毕")//结束任务
                isTasking = false
                // cancelAll clears every notification this app has posted, not just the progress
                // one.
                mNotificationManager.cancelAll()
                ToastUtil.showShort(R.string.tip_task_completed)

                // 通知任务完成
                val event = TransferTaskEvent()
                // Received by this activity's TransferTaskEvent handler, which closes the dialog.
                event.action = TransferTaskEvent.ACTION_COMPLETED
                EventBus.getDefault().post(event)
            }

            // Reached through the chain, for example from an SMB upload that rethrows or from the
            // error Observable of listServerFiles. It is also called directly by the FTP upload
            // when no backup folder is found.
            override fun onError(e: Throwable) {
                e.printStackTrace()
                LogUtil.e(tag, "onError：文件传输过程出错")//任务出错
                isTasking = false
                ToastUtil.showShort(R.string.tip_task_error)
                mNotificationManager.cancelAll()

                // The dialog is hidden through the DialogEvent handler; no completion event is
                // posted after an error.
                EventBus.getDefault().post(DialogEvent().apply { action = DialogEvent.ACTION_HIDE })
            }
        }
    }


    /**
     * 本地文件到本地文件
     *
     * @param fileList
     * @param tarRootFolder
     */
    private fun pasteFiles2Files(fileList: List<File>?, tarRootFolder: File?, isCut: Boolean) {
        // A null list throws. An empty list returns before initSubscriber, so the previous
        // subscriber stays in place and isRunning keeps its value.
        if (fileList!!.isEmpty())
            return

        // 初始化Subscriber
        initSubscriber()
        // A single ProgressEvent is reused for every file and changed in place, so each post
        // carries the latest paths and percentage.
        val pInfo = ProgressEvent(0, "", "")
        // flatMap expands each selected folder into its files, creating target folders as it goes,
        // and map then copies one file per item.
        Observable.from(fileList)
                .flatMap(Func1<File, Observable<FileTransferInfo>> { file -> listFiles(file, tarRootFolder) })
                .map { info ->
                    val orgFile = info.orgFile
                    val tarFolder = info.tarFolder
                    LogUtil.d(tag, "开始传输文件:" + orgFile?.name)

                    pInfo.orgPath = orgFile?.absolutePath
                    pInfo.targetPath = tarFolder?.absolutePath // 目标路径
                    // The target keeps the source's name inside its mapped folder. The checks
                    // below may skip it or rename it.
                    var newFile = File(tarFolder, orgFile?.name)

                    // 如果文件存在
                    if (newFile.exists()) {
                        // 同一路径下的重名文件，忽略
                        if (orgFile?.path == newFile.path) {
                            // Pasting into the source's own folder stops here without copying. A
                            // cut in place therefore keeps its source.
                            return@map null
                        }

                        // 长度一致的文件不复制
                        if (orgFile != null && orgFile.length() == newFile.length()) {
                            // Only length is compared, so a different file of the same size is
                            // skipped as well.
                            LogUtil.d(tag, "目标文件存在，长度一致。")
                            return@map null
                        }

                        // 生成新的文件名
                        newFile = FileUtils.getUniqueFile(newFile, 1)
                    }

                    // 任务开始
                    var inputStreamO: FileInputStream? = null
                    var outputStreamN: FileOutputStream? = null
                    try {
                        // Announces the file before copying. The percentage still holds the
                        // previous file's last value until the first timed update.
                        subscriber.onNext(pInfo)

                        val totalSize = orgFile?.length()
                        var oldTime = System.currentTimeMillis()
                        inputStreamO = FileInputStream(orgFile)
                        outputStreamN = FileOutputStream(newFile)
                        // Copies in 40 KB chunks and checks for a cancel once per chunk.
                        val buffer = ByteArray(1024 * 40)
                        var position: Long = 0
                        var len = inputStreamO.read(buffer)
                        while (len != -1) {
                            // 判断任务是否被取消了
                            if (subscriber.isUnsubscribed) {
                                LogUtil.d(tag, String.format("任务被取消，当前源文件路径：%s", orgFile?.absolutePath))
                                break
                            }

                            // 写入文件
                            position += len.toLong()
                            outputStreamN.write(buffer, 0, len)

                            // 通知进度
                            val newTime = System.currentTimeMillis()
                            // Progress is sent only when more than 500 ms have passed since the
                            // last post, so at most about twice a second.
                            if (newTime - oldTime > 500) {
                                oldTime = newTime
                                // The percent comes from bytes written; for example, 30 MB of 120
                                // MB gives 30*100/120 = 25. A zero-length source never enters the
                                // loop, so it never reaches this division.
                                val process = (position * 100 / totalSize!!).toInt()
                                pInfo.process = process
                                subscriber.onNext(pInfo)
                            }

                            len = inputStreamO.read(buffer)
                        }
                        inputStreamO.close()
                        outputStreamN.close()

                        // 如果是剪切，删除原始文件
                        // A cancelled copy is unfinished, so its source stays.
                        if (isCut && !subscriber.isUnsubscribed) {
                            LogUtil.w(tag, "剪切完毕，删除源文件:\n" + orgFile?.absolutePath)
                            orgFile?.delete()
                        }
                    } catch (e: IOException) {
                        // A failed file is logged, its partial target removed, and the chain moves
                        // on to the next file. The error never reaches the subscriber.
                        LogUtil.e(tag, "复制文件出错:\n" + e.toString())
                        runCatching { inputStreamO?.close() }
                        runCatching { outputStreamN?.close() }
                        newFile.delete()
                    } finally {
                        // After a cancel, the break above leaves a partial target. It is removed
                        // here, and onCompleted is called directly.
                        if (subscriber.isUnsubscribed) {
                            LogUtil.d(tag, String.format("任务被取消，删除未完成目标文件：%s", newFile.absolutePath))
                            newFile.delete()
                            subscriber.onCompleted()
                        }
                    }

                    // Every item maps to null; progress and completion go through the subscriber,
                    // not through emitted values.
                    null
                }
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { // 在订阅前执行
                    // This doOnSubscribe sits below subscribeOn(io) and above
                    // subscribeOn(mainThread). It therefore runs on the main thread before the
                    // file work moves to IO, which lets it touch the dialog.
                    if (isInForeground && !mTransferDialog.isShowing) {
                        mTransferDialog.show()
                    }
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
    }

    /**
     * Turns one source into a flat stream of file and target-folder pairs, recursing into folders.
     */
    private fun listFiles(file: File, folder: File?): Observable<FileTransferInfo> {
        return when {
            file.isDirectory -> {
                LogUtil.d(tag, "这是一个文件夹，直接创建文件夹:" + file.name)
                // A folder with the source's name is made inside the target while listing, before
                // any file is copied, so empty folders are recreated too.
                val tarRootFolder = File(folder, file.name)

                if (!tarRootFolder.exists()) {
                    tarRootFolder.mkdirs()
                }

                // Each child is mapped into the folder just created, so nesting is kept.
                // A folder that cannot be read lists as null; it is copied as an empty folder.
                Observable.from(file.listFiles() ?: arrayOf())
                        .flatMap { file -> listFiles(file, tarRootFolder) }
            }
            else -> {
                // A plain file yields exactly one pair, with the given target folder.
                val info = FileTransferInfo()
                info.orgFile = file
                info.tarFolder = folder
                Observable.just(info)
            }
        }
    }

    /**
     * 服务端到服务端
     *
     * @param serverFileList
     * @param tarRootServerFolder
     */
    private fun pasteSmbFilesToSmbFiles(serverFileList: List<ServerFile>, tarRootServerFolder: ServerFile?, isCut: Boolean) {
        // Follows the same flow as pasteFiles2Files, but with SMB streams; the differences are
        // noted below.
        val pInfo = ProgressEvent(0, "", "")
        // 初始化Subscriber
        initSubscriber()
        Observable.from(serverFileList)
                .flatMap { file -> listServerFiles(file, tarRootServerFolder) }
                .map { fileRealInfo ->
                    if (fileRealInfo == null) {
                        return@map null
                    }

                    val tarServerFolder = fileRealInfo.tarServerFolder
                    val orgServerFile = fileRealInfo.orgServerFile

                    pInfo.orgPath = orgServerFile.path
                    pInfo.targetPath = tarServerFolder.path
                    // Posted before the same-path and same-length checks, so a file that is
                    // skipped still shows up in the dialog.
                    subscriber.onNext(pInfo)

                    LogUtil.d(tag, "开始传输文件:" + orgServerFile.name)
                    var file: ServerFile? = null
                    var inputStreamO: SmbFileInputStream? = null
                    var outputStreamN: SmbFileOutputStream? = null
                    try {
                        // If this constructor throws, file stays null, and the IOException handler
                        // below relies on that.
                        file = ServerFile(tarServerFolder, orgServerFile.name)
                        if (file!!.exists()) {
                            // 同一路径下的重名文件，忽略
                            if (orgServerFile.path == file.path) {
                                return@map null
                            }

                            // 长度一致的文件不复制
                            if (orgServerFile.length() == file.length()) {
                                LogUtil.d(tag, "目标文件存在，长度一致。")
                                return@map null
                            }

                            // FileUtils picks a free name inside tarServerFolder.
                            file = FileUtils.getUniqueServerFile(file, 1, tarServerFolder)
                        }

                        val totalSize = orgServerFile.length()
                        var oldTime = System.currentTimeMillis()
                        inputStreamO = SmbFileInputStream(orgServerFile.smbFile)
                        outputStreamN = SmbFileOutputStream(file!!.smbFile)

                        val buffer = ByteArray(1024 * 40)
                        var position: Long = 0
                        var len = inputStreamO.read(buffer)

                        while (len != -1) {
                            // 判断任务是否被取消了
                            if (subscriber.isUnsubscribed) {
                                LogUtil.d(tag, String.format("任务被取消，当前源文件路径：%s", orgServerFile.path))
                                break
                            }

                            // 写入文件
                            position += len.toLong()
                            outputStreamN.write(buffer, 0, len)

                            // 通知进度
                            val newTime = System.currentTimeMillis()
                            if (newTime - oldTime > 500) {
                                oldTime = newTime
                                // Uses the same percent rule as the local copy. With totalSize 0
                                // the loop does not run, so this line is never reached.
                                val process = (position * 100 / totalSize).toInt()
                                pInfo.process = process
                                subscriber.onNext(pInfo)
                            }

                            len = inputStreamO.read(buffer)
                        }

                        inputStreamO.close()
                        outputStreamN.close()

                        // 如果是剪切，删除原始文件
                        // A cancelled copy is unfinished, so its source stays.
                        if (isCut && !subscriber.isUnsubscribed) {
                            LogUtil.w(tag, "剪切完毕，删除源文件:\n" + orgServerFile.path)
                            orgServerFile.delete()
                        }
                    } catch (e: IOException) {
                        LogUtil.e(tag, "复制文件出错:\n" + e.toString())
                        try {
                            // A write or close that failed leaves the target open, and the box deletes only a
                            // closed file; a failed close is retried and its error passed over.
                            runCatching { inputStreamO?.close() }
                            runCatching { outputStreamN?.close() }
                            // A target that was never created is signalled by a
                            // NullPointerException that is caught just below, so nothing is
                            // deleted.
                            if (file == null) {
                                throw NullPointerException()
                            }
                            if (file.exists()) {
                                file.delete()
                            }
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                        }

                    } finally {
                        // As in the local copy, a cancel removes the partial target and calls
                        // onCompleted directly.
                        if (subscriber.isUnsubscribed) {
                            LogUtil.d(tag, String.format("任务被取消，删除未完成目标文件：%s", file!!.path))
                            try {
                                file.delete()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            subscriber.onCompleted()
                        }
                    }

                    null
                }
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    // initTransferDialog runs again here, on the main thread, before the dialog is
                    // shown. The local copy and the uploads do not call it.
                    initTransferDialog()
                    if (isInForeground && !mTransferDialog.isShowing) {
                        mTransferDialog.show()
                    }
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
    }

    /**
     * FTP服务端到FTP服务端
     *
     * @param serverFileList
     * @param tarRootServerFolder
     */
    private fun pasteFTPFilesToFTPFiles(serverFileList: List<ServerFile>, tarRootServerFolder: ServerFile?, isCut: Boolean) {
        // The progress object is handed to PasteFtpFilesAction, which does the per-file work for
        // each listed pair.
        val event = ProgressEvent(0, "", "")

        // 初始化Subscriber
        initSubscriber()
        Observable.from(serverFileList)
                .flatMap { file -> listServerFiles(file, tarRootServerFolder) }
                .map(PasteFtpFilesAction(this, event, isCut))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    initTransferDialog()
                    if (isInForeground && !mTransferDialog.isShowing) {
                        mTransferDialog.show()
                    }
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
    }

    /**
     * Mirrors listFiles for server files: folders are created in the target while listing, and
     * their children are listed recursively. A null target folder throws, and the paste ends with
     * that error.
     */
    private fun listServerFiles(serverFile: ServerFile, serverFolder: ServerFile?): Observable<ServerFileTransferInfo> {
        try {
            return when {
                serverFile.isDirectory -> {
                    val tarFolder = ServerFile(serverFolder!!, serverFile.name + "/")
                    LogUtil.d(tag, "这是一个文件夹，直接创建文件夹:" + serverFile.name)

                    if (!tarFolder.exists()) {
                        tarFolder.mkdirs()
                    }

                    Observable.from(serverFile.listServerFiles())
                            .flatMap { file -> listServerFiles(file, tarFolder) }
                }
                else -> {
                    val info = ServerFileTransferInfo()
                    info.orgServerFile = serverFile
                    info.tarServerFolder = serverFolder!!
                    Observable.just(info)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The paste ends with this error instead of a null Observable.
            return Observable.error(e)
        }
    }

    /**
     * 上传整个相机文件夹的照片视频到设备的备份文件夹下的自然日期文件夹中
     */
    private fun uploadPhotos() {
        // Only the top level of DCIM/Camera and DCIM/100ANDRO is sent. Subfolders are listed here
        // but dropped later by the isFile filters.
        val sdcardFolder = FileUtils.getSdSpace()
        val cameraDcimFolder = File(sdcardFolder, "DCIM")
        // Without a DCIM folder, nothing happens and no message is shown.
        if (!cameraDcimFolder.isDirectory || !cameraDcimFolder.exists()) {
            // 如果本地相机文件夹不存在，无法上传
            return
        }

        val camera = File(cameraDcimFolder, "Camera")
        val andro100 = File(cameraDcimFolder, "100ANDRO")

        // Both folders are created if missing, even when the box is not connected, because this
        // runs before the auth check.
        if (!camera.exists()) {
            camera.mkdirs()
        }

        if (!andro100.exists()) {
            andro100.mkdirs()
        }

        if (!beAuthed) {
            ToastUtil.showShort(R.string.error_notauth)
            return
        }

        // listFiles returns null for an unreadable folder. Nulls and empty arrays both add
        // nothing, and an empty result returns quietly in uploadFiles.
        val fileList = camera.listFiles()
        val phoneFiles = andro100.listFiles()

        val imgFiles = ArrayList<File>()
        if (fileList != null && fileList.isNotEmpty()) {
            imgFiles.addAll(fileList)
        }

        if (phoneFiles != null && phoneFiles.isNotEmpty()) {
            imgFiles.addAll(phoneFiles)
        }

        uploadFiles(imgFiles)
    }

    private fun uploadFiles(fileList: List<File>?) {
        // A null list throws, and an empty list returns without any message.
        if (fileList!!.isEmpty()) {
            return
        }

        if (!beAuthed) {
            ToastUtil.showShort(R.string.error_notauth)
            return
        }

        // The upload button and a new camera photo start no second transfer while one runs.
        if (isRunning) {
            ToastUtil.showShort(R.string.tip_task_exist)
            return
        }

        // With no device mode, nothing is sent and no message is shown.
        when (mDeviceMode) {
            MODE_DEVICE_SMB -> uploadFilesToSmb(fileList)
            MODE_DEVICE_FTP -> uploadFilesToFTP(fileList)
            else -> {
            }
        }
    }

    /**
     * 上传至SMB
     */
    private fun uploadFilesToSmb(fileList: List<File>) {
        // 初始化Subscriber
        initSubscriber()
        val pInfo = ProgressEvent(0, "", "")

        // Uploads each regular file into a folder named for the current date, in yyyy-MM-dd form,
        // under the path built from Constant.SERVER_INNERSTORAGE and Constant.SERVER_BACKUPS.
        Observable.from(fileList)
                .filter { file ->
                    LogUtil.d(tag, "是否是文件:" + file.name)
                    file.isFile
                }
                .map { file ->
                    LogUtil.d(tag, "开始传输文件:" + file.name)

                    pInfo.orgPath = file.absolutePath
                    subscriber.onNext(pInfo)

                    // The date is taken per file, so a batch that runs past midnight writes its
                    // later files into the next day's folder.
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    val dateFolderName = sdf.format(Date())

                    var smbRootFolder: ServerFile? = null

                    try {
                        // Uses the full stored server address, unlike startSmbAuth, which cuts it
                        // at the first "/". It also needs the credentials that startSmbAuth saved
                        // on app.
                        smbRootFolder = ServerFile("smb://${mSpu.getServerIP()}/${Constant.SERVER_INNERSTORAGE}${Constant.SERVER_BACKUPS}/${dateFolderName}/", app.authentication!!)

                        if (!smbRootFolder.exists()) {
                            smbRootFolder.mkdirs()
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        LogUtil.e(tag, "获取根目录出现错误，返回")
                        // If the date folder cannot be reached, onCompleted is called directly and
                        // this file is skipped. The chain still goes on to the next file.
                        subscriber.onCompleted()
                        return@map null
                    }


                    // A cancel that comes before this file starts skips the file entirely.
                    if (!subscriber.isUnsubscribed) {
                        var svfile: ServerFile? = null
                        var inputStreamO: FileInputStream? = null
                        var outputStreamN: SmbFileOutputStream? = null
                        try {
                            svfile = ServerFile(smbRootFolder, file.name)
                            // 如果目标文件存在且长度一致，则不复制
                            if (svfile.exists()) {
                                // Only length is compared, so a same-sized but different file on
                                // the box is treated as already uploaded.
                                if (file.length() == svfile.length()) {
                                    LogUtil.d(tag, "目标文件存在，长度一致。")
                                    return@map null
                                }

                                svfile = FileUtils.getUniqueServerFile(svfile, 1, smbRootFolder)
                            }

                            val totalSize = file.length()
                            var oldTime = System.currentTimeMillis()
                            val buffer = ByteArray(1024 * 40)
                            var position: Long = 0

                            inputStreamO = FileInputStream(file)
                            outputStreamN = SmbFileOutputStream(svfile!!.smbFile)
                            var len = inputStreamO.read(buffer)

                            while (len != -1) {
                                // 判断任务是否被取消了
                                if (subscriber.isUnsubscribed) {
                                    LogUtil.d(tag, String.format("任务被取消，当前源文件路径：%s", file.absolutePath))
                                    break
                                }

                                // 写入文件
                                position += len.toLong()
                                outputStreamN.write(buffer, 0, len)

                                // 通知进度
                                val newTime = System.currentTimeMillis()
                                if (newTime - oldTime > 500) {
                                    oldTime = newTime
                                    val process = (position * 100 / totalSize).toInt()
                                    pInfo.process = process
                                    subscriber.onNext(pInfo)
                                }

                                len = inputStreamO.read(buffer)
                            }

                            inputStreamO.close()
                            outputStreamN.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // The upload ends with this error, so the missing file is not
                            // reported as done.
                            runCatching { inputStreamO?.close() }
                            runCatching { outputStreamN?.close() }
                            throw e
                        } finally {
                            // 如果被取消了
                            if (subscriber.isUnsubscribed) {
                                LogUtil.d(tag, String.format("任务被取消，删除未完成目标文件：%s", svfile!!.path))
                                try {
                                    // A write or close that the cancel broke off leaves the target open, and the box
                                    // deletes only a closed file; a failed close is retried and its error passed over.
                                    runCatching { inputStreamO?.close() }
                                    runCatching { outputStreamN?.close() }
                                    svfile!!.delete()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                                subscriber.onCompleted()
                            }
                        }
                    }

                    null
                }
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    // Runs on the main thread, placed between the two subscribeOn calls as in
                    // pasteFiles2Files.
                    if (isInForeground && !mTransferDialog.isShowing) {
                        mTransferDialog.show()
                    }
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)

    }

    /**
     * 上传至FTP
     *
     * @param fileList
     */
    private fun uploadFilesToFTP(fileList: List<File>) {
        // 初始化Subscriber
        initSubscriber()
        val pInfo = ProgressEvent(0, "", "")
        // Built on pInfo and passed to ProgressInputStream for each file; the map below posts no
        // progress itself.
        val listener = UploadFilesToFTPListener(pInfo)

        val now = Date()
        val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val backDateFolderName = dateFmt.format(now)
        // Filled by the first doOnSubscribe and read by the map for every file. doOnSubscribe runs
        // before from emits its first file, so the path is set in time.
        var backFolderPath: String? = ""

        // The first doOnSubscribe sits above subscribeOn(io), so its FTP listing and folder
        // creation run on an IO thread. The second one, near the end, runs on the main thread and
        // shows the dialog.
        Observable.from(fileList)
                .doOnSubscribe {
                    // 确定备份目录：备份/date

                    mFTPUtil!!.ftpClient!!.changeWorkingDirectory("/")
                    // 获取可用空间备份文件夹
                    val fileList = ServerFile(null, "/", null, mFTPUtil).listServerFiles()
                    for (file in fileList) {
                        // The first root entry whose name starts with the prefix, ignoring case,
                        // is used, and later matches are ignored.
                        if (file.name.startsWith(Constant.FOLDER_FTP_DRIVE_PREFIX, true)) {
                            // 第一个可用分区
                            backFolderPath = file.path + "/" + Constant.SERVER_BACKUPS + "/" + backDateFolderName
                            LogUtil.d(tag, "确定备份文件夹路径：$backFolderPath")
                            break
                        }
                    }

                    // backFolderPath starts as "" and stays empty when no entry matches.
                    // Unsubscribing then stops every file in the map below, and the chain no longer
                    // delivers its end, so the error is given to the subscriber directly.
                    if (backFolderPath!!.isEmpty()) {
                        LogUtil.w(tag, "未找到可备份的路径！！")
                        subscriber.unsubscribe()
                        subscriber.onError(IOException("no ${Constant.FOLDER_FTP_DRIVE_PREFIX} folder to back up to"))
                        return@doOnSubscribe
                    }

                    // The date folder is checked and, if missing, created once here for the whole
                    // batch.
                    val backFolder = ServerFile(null, backFolderPath, null, mFTPUtil)
                    if (!backFolder.exists()) {
                        LogUtil.d(tag, "创建备份文件夹：" + backFolderPath!!)
                        backFolder.mkdirs()
                    } else {
                        LogUtil.d(tag, "备份文件夹已存在：" + backFolderPath!!)
                    }
                }
                .subscribeOn(Schedulers.io())
                .filter {file ->
                    LogUtil.d(tag, "是否是文件:" + file.name)
                    file.isFile
                }
                .map { file ->
                    LogUtil.d(tag, "开始传输文件:" + file.name)

                    pInfo.orgPath = file.absolutePath
                    // 如果未被取消
                    if (!subscriber.isUnsubscribed) {
                        var buffer: BufferedInputStream? = null
                        try {
                            buffer = BufferedInputStream(FileInputStream(file))
                            val input = ProgressInputStream(buffer, listener, file)


                            // For each file, the client changes into the backup folder, stores the
                            // file under its own name, then returns to the root. Each upload thus
                            // starts from a known directory.
                            mFTPUtil!!.ftpClient!!.changeWorkingDirectory(backFolderPath)
                            mFTPUtil!!.ftpClient!!.storeFile(file.name, input)
                            buffer.close()
                            mFTPUtil!!.ftpClient!!.changeWorkingDirectory("/")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            runCatching { buffer?.close() }
                            // A failed file is logged, the directory reset to the root, and the
                            // next file follows. The error does not reach the subscriber.
                            runCatching { mFTPUtil!!.ftpClient!!.changeWorkingDirectory("/") }
                        } finally {
                            // 如果被取消了
                            if (subscriber.isUnsubscribed) {
                                LogUtil.d(tag, "任务被取消，删除未完成目标文件")
                                // Once a cancel is seen, onCompleted is called directly, as in the
                                // other transfers.
                                subscriber.onCompleted()
                            }
                        }
                    }

                    null
                }
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    if (isInForeground && !mTransferDialog.isShowing) {
                        mTransferDialog.show()
                    }
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
    }


    /**
     * Shared by every MainActivity instance, so the auth state and the current transfer's
     * subscriber outlive a recreated activity.
     */
    companion object {

        // 文件系统环境
        // 0 无， 1 smb, 2 ftp
        private const val MODE_DEVICE_NONE = 0
        private const val MODE_DEVICE_SMB = 1
        private const val MODE_DEVICE_FTP = 2

        // 是否连接设备
        var beAuthed = false

        /**
         * Assigned by initSubscriber for each transfer. The copy loops read it on IO threads to
         * post progress and to detect a cancel, and isRunning below guards the lateinit read.
         */
        lateinit var subscriber : Subscriber<ProgressEvent>

        /** True from initSubscriber until the transfer's subscriber is unsubscribed. */
        private val isRunning: Boolean
            get() = ::subscriber.isInitialized && !subscriber.isUnsubscribed
    }
}
