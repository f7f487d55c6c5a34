/*
 * Turns any received broadcast into a DialogEvent with ACTION_SHOW on the default EventBus,
 * without reading the intent.
 */
package com.fenvitor.mosaic_mini.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenvitor.mosaic_mini.event.DialogEvent

import org.greenrobot.eventbus.EventBus

/**
 * 描述: 点击传输通知时，重新显示传输对话框
 */
class ShowDialogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val event = DialogEvent()
        event.action = DialogEvent.ACTION_SHOW
        EventBus.getDefault().post(event)
    }
}
