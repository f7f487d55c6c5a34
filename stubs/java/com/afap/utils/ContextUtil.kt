// Stand-in for the unserved library com.afap.utils: ContextUtil, the app's versionName from PackageManager.
package com.afap.utils

import android.content.Context

object ContextUtil {

    fun getAppVersionName(context: Context): String? {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }
}
