/*
 * Holds one shared spinner dialog that callers show with a message or string resource and later
 * dismiss. Showing a new one first dismisses whatever is showing.
 */
package com.fenvitor.mosaic_mini.util

import android.app.ProgressDialog
import android.content.Context

import com.fenvitor.mosaic_mini.App

object ProgressUtils {

    /**
     * Built on the application context so the field is never empty before the first show call.
     */
    private var progressDialog: ProgressDialog = ProgressDialog(App.instance)

    val dialog: ProgressDialog
        get() = progressDialog

    fun show(resId: Int, context: Context, cancelable: Boolean?) {
        val msg = context.getResources().getString(resId)
        show(msg, context, cancelable)
    }

    fun show(msg: String, context: Context, cancelable: Boolean?) {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
        progressDialog = ProgressDialog(context)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.setMessage(msg)
        progressDialog.setIndeterminate(false)
        // A null value throws here.
        progressDialog.setCancelable(cancelable!!)
        // Once dismissed, the dialog and the activity it holds are let go for an unshown one.
        progressDialog.setOnDismissListener { if (progressDialog === it) progressDialog = ProgressDialog(App.instance) }
        progressDialog.show()
    }

    /**
     * Acts on whichever dialog the field holds right now.
     */
    fun dismiss() {
        progressDialog.dismiss()
    }
}
