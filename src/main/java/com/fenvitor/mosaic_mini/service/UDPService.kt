/*
 * Listens on Constant.UDP_PORT on a background thread. For each datagram it stores the sender's
 * address through SPUtils as the server IP, then posts a NetworkEvent with ACTION_UDP. The payload
 * is never read. The thread runs from onCreate until onDestroy closes the socket.
 */
package com.fenvitor.mosaic_mini.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.fenvitor.mosaic_mini.Constant
import com.fenvitor.mosaic_mini.event.NetworkEvent
import com.fenvitor.mosaic_mini.util.LogUtil
import com.fenvitor.mosaic_mini.util.SPUtils

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

import org.greenrobot.eventbus.EventBus

/**
 * 描述: UDP接收服务，收到设备的UDP广播后保存设备地址并发出UDP搜索事件
 */
class UDPService : Service() {

    private val tag = "UDPService"

    private lateinit var mSocket: DatagramSocket

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // The socket is created unbound so that reuseAddress can be set before bind, which it has
        // to be in order to apply.
        mSocket = DatagramSocket(null)
        mSocket.reuseAddress = true
        mSocket.bind(InetSocketAddress(Constant.UDP_PORT))

        Thread(Runnable {
            // One buffer serves every packet. Only the sender address is used, so a packet longer
            // than 1024 bytes is simply truncated.
            val buffer = ByteArray(1024)
            try {
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    mSocket.receive(packet)
                    val serverIP = packet.address.hostAddress
                    LogUtil.d(tag, "收到UDP:" + serverIP)
                    // Each datagram overwrites the stored IP, so the latest sender wins.
                    SPUtils(this@UDPService).setServerIP(serverIP)

                    val event = NetworkEvent()
                    event.action = NetworkEvent.ACTION_UDP
                    EventBus.getDefault().post(event)
                }
            } catch (e: IOException) {
                // close() in onDestroy ends receive() here, which ends the thread.
                LogUtil.d(tag, "UDP接收结束:" + e.toString())
            }
        }).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        mSocket.close()
    }
}
