// Stand-in for the unserved library com.afap.utils: ToastUtil, short toasts on the application context.
package com.afap.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object ToastUtil {

    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun showShort(resId: Int) {
        show { Toast.makeText(appContext, resId, Toast.LENGTH_SHORT) }
    }

    fun showShort(text: CharSequence) {
        show { Toast.makeText(appContext, text, Toast.LENGTH_SHORT) }
    }

    // Callers also toast from transfer threads (a cancelled task completes there); a toast needs the
    // main thread.
    private fun show(toast: () -> Toast) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast().show()
        } else {
            Handler(Looper.getMainLooper()).post { toast().show() }
        }
    }
}
