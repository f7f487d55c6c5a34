/*
 * Runs the first launch twice and prints the resulting main-screen state instead of asserting it.
 * Each launch chains the screens by hand: the intent each activity started is passed to
 * Robolectric.buildActivity to create the next activity. Host.waitFor turns the looper and runs
 * started services until the main screen is ready. stopServices at the end leaves nothing running
 * for the next mode.
 */
package com.fenvitor.mosaic_mini

import android.content.pm.PackageManager
import android.support.v4.view.ViewPager
import android.widget.TextView
import com.fenvitor.mosaic_mini.activity.MainActivity
import com.fenvitor.mosaic_mini.activity.SplashActivity
import com.fenvitor.mosaic_mini.activity.WelcomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The start: the box comes up on this machine (SMB box, then FTP-only box) and the app is launched
 * as Android's launcher does, from SplashActivity, with the phone on the box's Wi-Fi and the user
 * tapping Allow and the guide's start button. Prints what the main screen then shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        launch("smb")
        launch("ftp")
    }

    private fun launch(mode: String) {
        // Host.box skips the start when the same mode is already up.
        Host.box(mode)
        Host.onBoxWifi()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val request = shadowOf(splash).lastRequestedPermission
        // Every requested permission gets PERMISSION_GRANTED.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        ShadowLooper.idleMainLooper()
        // Built from the intent the splash started, so the guide opens with exactly what the
        // splash sent.
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val pager = welcome.findViewById<ViewPager>(R.id.viewpager)
        // The start button is on the guide's second page.
        pager.currentItem = 1
        ShadowLooper.idleMainLooper()
        welcome.findViewById<android.view.View>(R.id.guide_start).performClick()
        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity).setup()
        val main = controller.get()
        val cloud = main.findViewById<android.view.View>(R.id.img_cloud)
        val available = main.findViewById<TextView>(R.id.info_available)
        // The screen is ready when the cloud button is enabled; in FTP mode the free-space text
        // must also be filled. The result is not checked, so after 30 s the state is printed as it
        // stands.
        Host.waitFor(30) { cloud.isEnabled && (mode == "smb" || available.text.isNotEmpty()) }
        val menu = main.findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar).menu
        println("== box: $mode")
        println("connected: ${MainActivity.beAuthed}, mode: " +
                (if (!MainActivity.beAuthed) "none" else if (Host.service(com.fenvitor.mosaic_mini.service.PlayFileService::class.java) != null) "SMB" else "FTP"))
        for ((name, id) in listOf("camera" to R.id.img_camera, "cloud" to R.id.img_cloud, "phone" to R.id.img_phone, "upload" to R.id.img_upload)) {
            println("button $name: " + if (main.findViewById<android.view.View>(id).isEnabled) "enabled" else "disabled")
        }
        for (i in 0 until menu.size()) {
            println("menu ${menu.getItem(i).title}: " + if (menu.getItem(i).isEnabled) "enabled" else "disabled")
        }
        println("free space: " + available.text)
        // Ends the main activity and its services before the next mode is launched.
        controller.pause().stop().destroy()
        Host.stopServices()
    }
}
