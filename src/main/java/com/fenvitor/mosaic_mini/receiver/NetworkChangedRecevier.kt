/*
 * Turns any received broadcast into a NetworkEvent with ACTION_NORMAL on the default EventBus; the
 * intent's content is never read.
 */
package com.fenvitor.mosaic_mini.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenvitor.mosaic_mini.event.NetworkEvent

import org.greenrobot.eventbus.EventBus

/**
 * 描述: 网络改变广播接收器，每次网络改变都发出普通搜索事件
 */
class NetworkChangedRecevier : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val event = NetworkEvent()
        event.action = NetworkEvent.ACTION_NORMAL
        EventBus.getDefault().post(event)
    }
}
