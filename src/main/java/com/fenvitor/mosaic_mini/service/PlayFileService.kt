package com.fenvitor.mosaic_mini.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.afap.utils.NetworkUtil

import org.cybergarage.net.HostInterface

/**
 * 描述: 协议转换服务，运行期间由FileServer把设备的Smb文件以Http提供
 */
class PlayFileService : Service() {

    private lateinit var mFileServer: FileServer

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // The server listens only on the phone's own Wi-Fi address, the host that FileUtils puts in
        // the http URLs.
        HostInterface.setInterface(NetworkUtil.getMobileIp(this))
        mFileServer = FileServer()
        mFileServer.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        mFileServer.httpServerList.stop()
        mFileServer.httpServerList.close()
    }
}
