/*
 * Scans for access points through the socket link and lets the user pick one for the device to
 * connect to. startScan shows progress and calls MySocketUtil.getAps. mSocketHandler_aps then
 * parses the reply into apList, preselects the entry marked connected, fills the form through
 * setApInfo and opens the picker from showWifi. apIndex ties the list, the dialog and save
 * together, with -1 meaning nothing is chosen. save checks the choice and the password and hands
 * them to MySocketUtil.setAPInfo, whose reply only closes the progress dialog and shows a toast.
 */
package com.fenvitor.mosaic_mini.activity

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.afap.utils.ToastUtil
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.model.tcp.AP
import com.fenvitor.mosaic_mini.model.tcp.APS
import com.fenvitor.mosaic_mini.util.MySocketRsp
import com.fenvitor.mosaic_mini.util.MySocketUtil
import com.fenvitor.mosaic_mini.util.ProgressUtils

class TcpConnectToInternetActivity : BaseActivity() {
    /**
     * Index into apList of the chosen AP. Each handled scan reply resets it to -1, and it is set
     * again by the connected entry or by a tap in the dialog.
     */
    private var apIndex = -1
    private val apList: MutableList<AP> = ArrayList()

    private lateinit var et_ssid: EditText
    private lateinit var et_channel: EditText
    private lateinit var et_mac: EditText
    private lateinit var securityModeSpinner: Spinner
    private lateinit var encryptionTypeSpinner: Spinner
    private lateinit var et_password: EditText

    private lateinit var mAlert: AlertDialog

    /**
     * Only a non-null reply with command id 0x8303 is handled. Any other reply just closes the
     * progress dialog and leaves the old list in place.
     */
    private val mSocketHandler_aps = Handler(Handler.Callback {
        ProgressUtils.dismiss()
        val rsp = it.obj as MySocketRsp?
        if (rsp != null && rsp.head.commandId == 0x8303) {
            apList.clear()
            apIndex = -1
            // The first byte of data is dropped and the rest is parsed with APS. A reply of one
            // byte or less leaves apList empty, so showWifi shows the no-wifi toast.
            if (rsp.data.size > 1) {
                val all = ByteArray(rsp.data.size - 1)
                System.arraycopy(rsp.data, 1, all, 0, all.size)
                apList.addAll(APS(all).parseFromBytes())
                for (i in apList.indices) {
                    // The first entry whose connect field is "1" becomes the selection and fills
                    // the form, so the dialog opens with that entry checked.
                    if (TextUtils.equals(apList[i].connect, "1")) {
                        apIndex = i
                        setApInfo(apList[i])
                        break
                    }
                }
            }
            showWifi()
        }
        false
    })

    private val mSocketHandler_set = Handler(Handler.Callback {
        ProgressUtils.dismiss()
        ToastUtil.showShort(R.string.tip_tcp_over)
        false
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_connect_internet)
        setToolbarTitle(R.string.title_connect_internet)
        this.findViewById<View>(R.id.back).setOnClickListener { finish() }
        this.findViewById<View>(R.id.show_wifi).setOnClickListener { startScan() }
        this.findViewById<View>(R.id.save).setOnClickListener { save() }
        et_ssid = this.findViewById(R.id.ssid)
        et_channel = this.findViewById(R.id.channel)
        et_mac = this.findViewById(R.id.mac)
        et_password = this.findViewById(R.id.wifi_password)
        securityModeSpinner = this.findViewById(R.id.security_mode)

        var adapter = SpinnerAdapter(this, AP.names_securityMode)
        securityModeSpinner.adapter = adapter
        securityModeSpinner.setSelection(0)

        encryptionTypeSpinner = this.findViewById(R.id.encryption_type)
        adapter = SpinnerAdapter(this, AP.names_encry)
        encryptionTypeSpinner.adapter = adapter
        encryptionTypeSpinner.setSelection(0)

        startScan()
    }

    private fun showWifi() {
        if (apList.size > 0) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.choose_wifi)

            val items = Array(apList.size) { apList[it].ssid }
            // With no selection the first row is shown checked, but apIndex stays -1 until a row
            // is tapped.
            val checkedItem = if (apIndex == -1) 0 else apIndex
            // The dialog is not cancelable, so tapping a row is the only way to close it. The tap
            // records the index and refills the form.
            builder.setSingleChoiceItems(items, checkedItem) { dialogInterface, i ->
                apIndex = i
                setApInfo(apList[i])
                mAlert.dismiss()
            }
            mAlert = builder.create()
            mAlert.setCancelable(false)
            mAlert.show()
        } else {
            ToastUtil.showShort(R.string.tip_no_wifi)
        }
    }

    private fun setApInfo(ap: AP) {
        et_ssid.setText(ap.ssid)
        et_channel.setText(ap.channel)
        et_mac.setText(ap.mac)
        var securityModePosition = 0
        // Linear search for the AP's security mode in values_securityMode. The index found becomes
        // the spinner position, and the spinner's rows come from names_securityMode.
        while (securityModePosition < AP.values_securityMode.size) {
            if (TextUtils.equals(ap.securityMode, AP.values_securityMode[securityModePosition])) break
            securityModePosition++
        }
        // No match falls back to the first entry
        if (securityModePosition >= AP.values_securityMode.size) securityModePosition = 0
        securityModeSpinner.setSelection(securityModePosition)
        // The encryption type is matched the same way against values_encry, and it also falls back
        // to position 0 when no entry matches.
        var encryPosition = 0
        while (encryPosition < AP.values_securityMode.size) {
            if (TextUtils.equals(ap.encry, AP.values_encry[encryPosition])) break
            encryPosition++
        }
        if (encryPosition >= AP.values_securityMode.size) encryPosition = 0
        encryptionTypeSpinner.setSelection(encryPosition)
    }

    private fun startScan() {
        ProgressUtils.show(R.string.load_ap, this, true)
        MySocketUtil.getAps(app, mSocketHandler_aps)
    }

    private fun save() {
        val password = et_password.text.toString().trim { it <= ' ' }
        // An AP must be chosen, either by a tap or through the connected entry of a scan.
        if (apIndex == -1) {
            ToastUtil.showShort(R.string.tip_no_wifi)
            return
        }
        val securityModePosition = securityModeSpinner.selectedItemPosition
        // The 8-character minimum applies only when the security mode is not the first spinner
        // entry. Otherwise an empty password passes.
        if (securityModePosition != 0) {
            if (password.length < 8) {
                ToastUtil.showShort(R.string.tip_password_empty)
                return
            }
        }
        ProgressUtils.show(R.string.loading, this, true)
        // Only the scanned AP object and the trimmed password are passed. The text in the ssid,
        // channel and mac fields and the spinner choices are not sent.
        MySocketUtil.setAPInfo(app, mSocketHandler_set, apList[apIndex], password)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Feeds a string array to a spinner, with one dropdown-item TextView per row. BaseAdapter's
     * dropdown view also comes from getView.
     */
    inner class SpinnerAdapter(context: Context, data: Array<String>) : BaseAdapter() {
        private val mInflater: LayoutInflater

        private val mData: Array<String>
        override fun getCount(): Int {
            return mData.size
        }

        override fun getItem(i: Int): Any {
            return mData[i]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // A recycled row is reused, and only its text is replaced.
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent,
                        false)
            }
            (convertView as TextView).text = mData[position]
            return convertView
        }

        init {
            mInflater = LayoutInflater.from(context)
            mData = data
        }
    }
}
