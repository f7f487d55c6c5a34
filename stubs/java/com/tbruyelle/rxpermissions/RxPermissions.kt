// Stand-in for the unserved library com.tbruyelle.rxpermissions: RxPermissions, runtime permission requests as an RxJava 1 Observable.
package com.tbruyelle.rxpermissions

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat

import rx.Observable
import rx.subjects.PublishSubject

class RxPermissions(private val activity: FragmentActivity) {

    /**
     * Emits true at once when every permission is already granted. Otherwise it asks Android through
     * a headless fragment and emits whether the user granted them all, then completes.
     */
    fun request(vararg permissions: String): Observable<Boolean> {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return Observable.just(true)
        }

        val fragment = PermissionsFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow()
        fragment.requestPermissions(permissions, PermissionsFragment.REQUEST_CODE)
        return fragment.result
    }

    companion object {
        const val FRAGMENT_TAG = "RxPermissions"
    }
}

/**
 * Receives the answer that Android delivers to the activity for the fragment's request.
 */
class PermissionsFragment : Fragment() {

    val result: PublishSubject<Boolean> = PublishSubject.create()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty result means the request was cancelled, which counts as denied.
        result.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        result.onCompleted()
    }

    companion object {
        const val REQUEST_CODE = 42
    }
}
