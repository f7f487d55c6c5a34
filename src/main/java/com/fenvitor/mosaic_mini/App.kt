/*
 * Sets up process-wide services at startup and keeps them on one shared instance. The constructor
 * publishes App.instance. onCreate then sets the SMB client properties, opens the greenDAO
 * database and session, and configures the image loader, so other code uses them through the
 * instance afterwards. SMB credentials stored here can be read by every screen, and getmSocket
 * opens a new TCP connection to the box on each call.
 */
package com.fenvitor.mosaic_mini

import android.app.Application
import android.graphics.Bitmap
import com.afap.utils.ToastUtil
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.download.BaseImageDownloader
import com.fenvitor.mosaic_mini.greendao.DaoMaster
import com.fenvitor.mosaic_mini.greendao.DaoSession
import java.io.IOException
import java.net.Socket
import jcifs.smb.NtlmPasswordAuthentication

class App : Application() {
    companion object {
        /**
         * Set in the constructor before onCreate runs; reading it earlier throws because it is
         * lateinit.
         */
        @get:Synchronized
        lateinit var instance: App
    }

    private val TAG = "App"
    private var mAuthentication: NtlmPasswordAuthentication? = null
    // The value is stored on the shared application instance
    var authentication: NtlmPasswordAuthentication?
        get() = mAuthentication
        set(value) {
            instance.mAuthentication = value
        }
    private lateinit var mImageLoader: ImageLoader
    val imageLoader: ImageLoader
        get() = mImageLoader
    private lateinit var mDaoSession: DaoSession
    val daoSession: DaoSession
        get() = mDaoSession
    private lateinit var mDaoMaster: DaoMaster
    private lateinit var mSocket: Socket

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()

        // Timeouts are in milliseconds: 1000000 is about 16.7 minutes for socket reads, and 30000
        // is 30 seconds to wait for a response.
        System.setProperty("jcifs.smb.client.dfs.disabled", "true")
        System.setProperty("jcifs.smb.client.soTimeout", "1000000")//long socket timeout
        System.setProperty("jcifs.smb.client.responseTimeout", "30000")

        val helper: DaoMaster.DevOpenHelper = DaoMaster.DevOpenHelper(this, "auto", null)
        // Opens the database named "auto" as writable, on the main thread during startup;
        // daoSession always returns the one session created from it.
        mDaoMaster = DaoMaster(helper.writableDatabase)
        mDaoSession = mDaoMaster.newSession()

        ToastUtil.init(this)
        initImageLoder()
    }

    private fun initImageLoder() {
        mImageLoader = ImageLoader.getInstance()
        // RGB_565 uses 2 bytes per pixel and has no alpha channel, half the memory of ARGB_8888.
        val options = DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.ic_picture) //设置图片在下载期间显示的图片
            .showImageForEmptyUri(R.mipmap.ic_picture_broken)//设置图片Uri为空或是错误的时候显示的图片
            .showImageOnFail(R.mipmap.ic_picture_broken) //设置图片加载/解码过程中错误时候显示的图片
            .cacheOnDisk(true) //设置下载的图片是否缓存在SD卡中
            .bitmapConfig(Bitmap.Config.RGB_565) //设置图片的解码类型
            .build()

        // Uses two loader threads at priority 3, which is NORM_PRIORITY 5 minus 2.
        val configuration = ImageLoaderConfiguration.Builder(this)
            .threadPoolSize(2)
            .threadPriority(Thread.NORM_PRIORITY - 2)
            .imageDownloader(BaseImageDownloader(this))
            .defaultDisplayImageOptions(options)
            .build()
        mImageLoader.init(configuration)
    }

    @Throws(IOException::class)
    fun getmSocket(): Socket {
        // Each call connects anew, blocking until connected or throwing IOException, and replaces
        // the stored mSocket.
        mSocket = Socket(Constant.DEFAULT_IP, Constant.DEFAULT_PORT)
        mSocket.keepAlive = true
        mSocket.tcpNoDelay = true
        return mSocket
    }
}
