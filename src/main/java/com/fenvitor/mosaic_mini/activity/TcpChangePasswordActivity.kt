/*
 * Lets the user change the device's name (the ssid field) and password over the socket link. On
 * creation it asks MySocketUtil.getSsidAndPassword for the current values, and mInitHandler fills
 * only the name field from the reply. save checks the trimmed inputs and passes them to
 * MySocketUtil.setWifiInfo. Its reply goes to mSocketHandler, which closes the progress dialog and
 * shows a finished toast.
 */
package com.fenvitor.mosaic_mini.activity

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.afap.utils.ToastUtil
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.util.MySocketRsp
import com.fenvitor.mosaic_mini.util.MySocketUtil
import com.fenvitor.mosaic_mini.util.ProgressUtils

class TcpChangePasswordActivity : BaseActivity() {
    private lateinit var et_ssid: EditText
    private lateinit var et_password: EditText

    /**
     * Only a successful reply (resultCode 0) with command id 0x8305 is read. Its data is a length
     * byte followed by that many name bytes, so [3, 'a', 'b', 'c'] gives "abc". Returning false
     * leaves the message unconsumed.
     */
    private val mInitHandler = Handler(Handler.Callback {
        val rsp = it.obj as MySocketRsp
        if (rsp.resultCode == 0) {
            val head = rsp.head
            if (head.commandId == 0x8305) {
                val data = rsp.data
                val bytes = ByteArray(data[0].toInt())
                run {
                    var i = 0
                    val j = bytes.size
                    while (i < j) {
                        bytes[i] = data[i + 1] //因为返回的第一个字节是数据长度
                        i++
                    }
                }
                // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                et_ssid.setText(String(bytes))
            }
        }
        false
    })

    /**
     * Any reply, whatever its result code, closes the progress dialog and shows the same toast.
     */
    private val mSocketHandler = Handler(Handler.Callback {
        ProgressUtils.dismiss()
        ToastUtil.showShort(R.string.tip_tcp_over)
        false
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_change_password)
        setToolbarTitle(R.string.title_change_password)
        this.findViewById<View>(R.id.back).setOnClickListener { finish() }
        et_ssid = this.findViewById(R.id.ssid)
        et_password = this.findViewById(R.id.wifi_password)
        val btn_save = findViewById<Button>(R.id.save)
        btn_save.visibility = View.VISIBLE
        btn_save.setOnClickListener { save() }
        MySocketUtil.getSsidAndPassword(app, mInitHandler)
    }

    private fun save() {
        // Trimming drops every leading and trailing character at or below a space, control
        // characters included.
        val device_name = et_ssid.text.toString().trim { it <= ' ' }
        val password = et_password.text.toString().trim { it <= ' ' }
        if (TextUtils.isEmpty(device_name)) {
            ToastUtil.showShort(R.string.tip_device_empty)
            return
        }
        // A password shorter than 8 characters after trimming is rejected, and an empty one is
        // caught here too.
        if (password.length < 8) {
            ToastUtil.showShort(R.string.tip_password_empty)
            return
        }
        ProgressUtils.show("", this, true)
        MySocketUtil.setWifiInfo(app, mSocketHandler, device_name, password)
    }
}
