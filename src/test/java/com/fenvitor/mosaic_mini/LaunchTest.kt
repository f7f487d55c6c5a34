/*
 * Robolectric tests of the launch flow: the splash's permission request, the first-run guide and
 * its page indicator, the device-type choice, and the version item in the main menu. Every
 * activity is started through start, which records its controller so that tearDown can take it
 * through pause, stop and destroy. Host then destroys any services left running. answer feeds a
 * permission result back into the splash as the system would, and ShadowLooper.idleMainLooper runs
 * whatever the activities posted after each step.
 */
package com.fenvitor.mosaic_mini

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import com.fenvitor.mosaic_mini.activity.ChooseDeviceActivity
import com.fenvitor.mosaic_mini.activity.MainActivity
import com.fenvitor.mosaic_mini.activity.SplashActivity
import com.fenvitor.mosaic_mini.activity.WelcomeActivity
import com.fenvitor.mosaic_mini.util.SPUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Launch, guide, device type and the version in the main menu. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Holds every activity started in a test, so tearDown can end them all even after a failed
     * assertion.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    private fun <T : android.app.Activity> start(cls: Class<T>): T {
        // setup() runs create, start, postCreate, resume and visible, so the activity is on screen
        // when it is returned.
        val controller = Robolectric.buildActivity(cls).setup()
        controllers.add(controller)
        return controller.get()
    }

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        // Host keeps its services across tests, so clearing them here keeps one test's services
        // out of the next.
        Host.stopServices()
    }

    /** The user answers the splash's permission request. */
    private fun answer(splash: SplashActivity, result: Int) {
        val request = shadowOf(splash).lastRequestedPermission
        // Also checks that the splash asks for exactly this one permission.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { result })
        // Runs what the splash posted in response, such as starting the next screen.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun grantedOpensGuideOnFirstRunThenMain() {
        val first = start(SplashActivity::class.java)
        answer(first, PackageManager.PERMISSION_GRANTED)
        // On the first run a grant leads to the guide and not to the main screen, and it clears
        // the need-guide flag.
        assertEquals(WelcomeActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        assertTrue(first.isFinishing)
        assertFalse(SPUtils().needGuide())

        // The next run: the permission is now held, so the splash goes straight to the main screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The new splash sees the permission already granted when it is created, so no answer is
        // needed.
        val later = start(SplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, shadowOf(later).nextStartedActivity.component!!.className)
        assertTrue(later.isFinishing)
    }

    @Test
    fun deniedToastsAndStays() {
        val splash = start(SplashActivity::class.java)
        answer(splash, PackageManager.PERMISSION_DENIED)
        assertEquals(splash.getString(R.string.permission_write_external_storage), ShadowToast.getTextOfLatestToast())
        // Only the system's permission request was started, no screen of the app.
        assertTrue(generateSequence { shadowOf(splash).nextStartedActivity }.none { it.component != null })
        // Denial leaves the splash open instead of finishing it.
        assertFalse(splash.isFinishing)
        // The guide flag is unchanged, so the guide still shows on the next successful launch.
        assertTrue(SPUtils().needGuide())
    }

    /** The page whose dot the indicator draws filled (dots run left to right). */
    private fun filledDot(indicator: View): Int {
        val dots = ArrayList<Pair<Float, Paint.Style>>()
        // The anonymous Canvas records the x and style of each circle instead of drawing it.
        indicator.draw(object : Canvas() {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
                // The style is read at this point because the indicator changes the same Paint
                // before drawing the next dot.
                dots.add(cx to paint.style)
            }
        })
        // Sorting by x turns the filled dot's position into a page index, with the leftmost dot as
        // page 0.
        val sorted = dots.sortedBy { it.first }
        // Exactly one dot may be filled.
        assertEquals(1, sorted.count { it.second == Paint.Style.FILL })
        return sorted.indexOfFirst { it.second == Paint.Style.FILL }
    }

    @Test
    fun guidePagesWithIndicatorAndStartOpensMain() {
        val welcome = start(WelcomeActivity::class.java)
        val pager = welcome.findViewById<ViewPager>(R.id.viewpager)
        val indicator = welcome.findViewById<View>(R.id.indicator)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(0, filledDot(indicator))

        // Moves to the second and last page; the idle that follows runs what the change posted
        // before the dots are read again.
        pager.currentItem = 1
        ShadowLooper.idleMainLooper()
        assertEquals(1, filledDot(indicator))
        val button = pager.findViewById<View>(R.id.guide_start)
        // isShown requires the button and all its ancestors to be visible on the last page before
        // it is clicked.
        assertTrue(button.isShown)
        button.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun deviceTypeTogglesAndIsRestored() {
        var choose = start(ChooseDeviceActivity::class.java)
        var hame = choose.findViewById<View>(R.id.img_hame)
        var smb = choose.findViewById<View>(R.id.img_smb)
        // No type is selected on a first run.
        assertFalse(hame.isSelected || smb.isSelected)
        hame.performClick()
        assertTrue(hame.isSelected && !smb.isSelected)
        smb.performClick()
        assertTrue(smb.isSelected && !hame.isSelected)

        // Shown again next time; then HAME takes over, and tapping it again clears the choice.
        choose = start(ChooseDeviceActivity::class.java)
        hame = choose.findViewById(R.id.img_hame)
        smb = choose.findViewById(R.id.img_smb)
        // The SMB choice made on the earlier screen is restored on the new one.
        assertTrue(smb.isSelected && !hame.isSelected)
        hame.performClick()
        assertTrue(hame.isSelected && !smb.isSelected)
        hame.performClick()
        // Tapping the selected type again deselects it and leaves no type chosen.
        assertFalse(hame.isSelected || smb.isSelected)

        choose = start(ChooseDeviceActivity::class.java)
        // The cleared choice is what the next screen restores.
        assertFalse(choose.findViewById<View>(R.id.img_hame).isSelected || choose.findViewById<View>(R.id.img_smb).isSelected)
    }

    @Test
    fun mainMenuShowsVersion() {
        // The active network is mobile data before the main screen starts.
        Host.offWifi()
        val main = start(MainActivity::class.java)
        // Runs what the main screen posted during setup before its menu is read.
        ShadowLooper.idleMainLooper()
        val versionName = main.packageManager.getPackageInfo(main.packageName, 0).versionName
        assertNotNull(versionName)
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        // The title is the literal prefix "Version: " followed by the package's versionName.
        assertEquals("Version: $versionName", menu.findItem(R.id.action_version).title.toString())
    }
}
