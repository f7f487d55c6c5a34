/*
 * On launch, requests write access to external storage. If it is granted, the app goes to the
 * welcome screen on the first run or to MainActivity otherwise, and this activity finishes. If it
 * is denied, a toast is shown and the splash screen stays open.
 */
package com.fenvitor.mosaic_mini.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Window

import com.afap.utils.ToastUtil
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.util.LogUtil
import com.fenvitor.mosaic_mini.util.SPUtils
import com.tbruyelle.rxpermissions.RxPermissions

import rx.Observer

class SplashActivity : AppCompatActivity() {

    private val TAG = "SplashActivity"

    override fun onCreate(savedInstanceState: Bundle?) {

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val mRxPermission = RxPermissions(this)
        // RxPermissions emits one Boolean telling whether the requested permission was granted.
        mRxPermission.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(object : Observer<Boolean> {
                    override fun onNext(aBoolean: Boolean?) {
                        LogUtil.i(TAG, "--onNext--" + aBoolean!!)
                        if (aBoolean!!) {
                            val spu = SPUtils()
                            // setGuide is called before leaving, so the guide choice is recorded
                            // before WelcomeActivity opens.
                            if (spu.needGuide()) {
                                spu.setGuide()
                                val intent = Intent(this@SplashActivity, WelcomeActivity::class.java)
                                startActivity(intent)
                                // Finishing removes the splash screen from the back stack in both
                                // branches.
                                finish()
                            } else {

                                val intent = Intent(this@SplashActivity, MainActivity::class.java)
                                startActivity(intent)
                                finish()
                            }
                        } else {
                            // A denial only shows a toast. The permission is not requested again
                            // and no screen is opened.
                            ToastUtil.showShort(R.string.permission_write_external_storage)

                        }
                    }

                    // Errors are only logged, leaving the user on the splash screen.
                    override fun onError(e: Throwable) {
                        LogUtil.i(TAG, "--onError--" + e.toString())
                    }

                    override fun onCompleted() {
                        LogUtil.i(TAG, "--onCompleted--")
                    }

                })


    }

}
