/*
 * Drives MainActivity under Robolectric against the box on this machine. Each test opens a screen
 * from the main menu, fills its fields, presses save and then reads the toast that the save
 * produced. connect brings up MainActivity and waits until its cloud image is enabled. open turns
 * the activity start that MainActivity recorded into a real controller and keeps it in screens, so
 * close can tear down every screen before the main activity. boxChanged links the tests to close:
 * a test sets it before it writes, so the box is reset even when a later assertion fails.
 */
package com.fenvitor.mosaic_mini.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.fenvitor.mosaic_mini.Host
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.util.ProgressUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The box's Wi-Fi name and password, and the box's internet access point, on screens
 * opened from the main menu while connected to the box. Tests that change what the box holds
 * restart it afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class TcpActivitiesTest {
    /**
     * Built by connect before each test; open reads the next started activity from its shadow.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Every screen that open built, in order; close destroys them before main.
     */
    private val screens = ArrayList<ActivityController<*>>()
    /**
     * Set by a test just before it writes to the box or stops it; close then clears box.mode and
     * calls Host.box again.
     */
    private var boxChanged = false

    @Before
    fun connect() {
        Host.box("ftp")
        Host.onBoxWifi()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Screens are opened only after MainActivity enables its cloud image, polled with a wait
        // of 30.
        assertTrue(Host.waitFor(30) { main.get().findViewById<View>(R.id.img_cloud).isEnabled })
    }

    @After
    fun close() {
        // Each screen goes through pause, stop and destroy before the main activity does.
        screens.forEach { it.pause().stop().destroy() }
        main.pause().stop().destroy()
        Host.stopServices()
        if (boxChanged) {
            // box.mode is cleared before Host.box runs again, so the restart does not carry over a
            // mode property set during the test.
            System.setProperty("box.mode", "")
            Host.box("ftp")
        }
    }

    /**
     * Selects the menu item on MainActivity, then builds the screen from the very intent that
     * selection started, so any extras MainActivity put on it reach the screen.
     */
    private fun <T : Activity> open(menuId: Int, cls: Class<T>): T {
        main.get().onOptionsItemSelected(RoboMenuItem(menuId))
        val screen = Robolectric.buildActivity(cls, shadowOf(main.get()).nextStartedActivity).setup()
        screens.add(screen)
        return screen.get()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<EditText>(id).text.toString()

    /**
     * Presses save and waits until the latest toast equals the given string; the same helper
     * checks accepted saves (tip_tcp_over) and refusals alike.
     */
    private fun save(activity: Activity, toast: Int) {
        activity.findViewById<View>(R.id.save).performClick()
        assertTrue(Host.waitFor(10) { ShadowToast.getTextOfLatestToast() == activity.getString(toast) })
    }

    /** The chooser the scan reply opens (the progress dialog is an AlertDialog too). */
    private fun chooser(): AlertDialog {
        // getLatestAlertDialog is read again after the wait, so the dialog that is returned is the
        // latest one that is showing and is not a progress dialog.
        assertTrue(Host.waitFor(10) { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !is ProgressDialog && it.isShowing } })
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun changesBoxWifiName() {
        var screen = open(R.id.action_change_password, TcpChangePasswordActivity::class.java)
        // Editing waits until the screen has loaded the box's current name, PocketBox.
        assertTrue(Host.waitFor(10) { text(screen, R.id.ssid) == "PocketBox" })
        screen.findViewById<EditText>(R.id.ssid).setText("Attic Box")
        screen.findViewById<EditText>(R.id.wifi_password).setText("attic-pass")
        boxChanged = true
        // boxChanged is set before save, so close restarts the box even if the toast never
        // arrives.
        save(screen, R.string.tip_tcp_over)

        // A fresh screen reads the name back from the box, so this checks what the box stored, not
        // the old screen's field.
        screen = open(R.id.action_change_password, TcpChangePasswordActivity::class.java)
        assertTrue(Host.waitFor(10) { text(screen, R.id.ssid) == "Attic Box" })
    }

    @Test
    fun refusesEmptyNameAndShortPassword() {
        val screen = open(R.id.action_change_password, TcpChangePasswordActivity::class.java)
        assertTrue(Host.waitFor(10) { text(screen, R.id.ssid) == "PocketBox" })
        // A blank name with a valid eight-character password is refused with tip_device_empty, so
        // spaces alone count as empty.
        screen.findViewById<EditText>(R.id.ssid).setText("  ")
        screen.findViewById<EditText>(R.id.wifi_password).setText("12345678")
        save(screen, R.string.tip_device_empty)
        screen.findViewById<EditText>(R.id.ssid).setText("Attic Box")
        // " 1234567 " is nine characters but seven once trimmed, and it is refused with
        // tip_password_empty.
        screen.findViewById<EditText>(R.id.wifi_password).setText(" 1234567 ")
        save(screen, R.string.tip_password_empty)
    }

    @Test
    fun connectsBoxToChosenAccessPoint() {
        var screen = open(R.id.action_connect_internet, TcpConnectToInternetActivity::class.java)
        // Picking item 1 fills the form from that access point's scan entry.
        shadowOf(chooser()).clickOnItem(1)
        // Order as form builds it: ssid, channel, mac, then the selected items of the security and
        // encryption spinners.
        assertEquals(listOf("HomeWifi", "6", "02:00:00:00:00:02", "WAP2PSK", "AES"), form(screen))
        screen.findViewById<EditText>(R.id.wifi_password).setText("home-pass")
        boxChanged = true
        save(screen, R.string.tip_tcp_over)

        // A new scan shows the chosen AP as the one the box is connected to.
        screen = open(R.id.action_connect_internet, TcpConnectToInternetActivity::class.java)
        assertTrue(Host.waitFor(10) { text(screen, R.id.ssid) == "HomeWifi" })
        // In the new scan the box's connected access point is the checked row, still at position
        // 1.
        assertEquals(1, chooser().listView.checkedItemPosition)
    }

    @Test
    fun refusesNoAccessPointAndShortPassword() {
        val screen = open(R.id.action_connect_internet, TcpConnectToInternetActivity::class.java)
        val dialog = chooser()
        // Saving before any access point is picked gives tip_no_wifi, while the chooser is still
        // open.
        save(screen, R.string.tip_no_wifi)
        // Item 2 needs a password, so seven characters are refused.
        shadowOf(dialog).clickOnItem(2)
        screen.findViewById<EditText>(R.id.wifi_password).setText("1234567")
        save(screen, R.string.tip_password_empty)
        // An open AP needs no password.
        screen.findViewById<View>(R.id.show_wifi).performClick()
        shadowOf(chooser()).clickOnItem(0)
        screen.findViewById<EditText>(R.id.wifi_password).setText("")
        boxChanged = true
        save(screen, R.string.tip_tcp_over)
    }

    @Test
    fun scanWithoutAnswerLeavesFormEmpty() {
        boxChanged = true
        // The box is stopped through its script before the screen opens, so the scan gets no
        // reply; check throws if the script exits non-zero. boxChanged is set first so that close
        // brings the box back.
        check(ProcessBuilder("bash", "stubs/box/box.sh", "stop").inheritIO().start().waitFor() == 0)
        val screen = open(R.id.action_connect_internet, TcpConnectToInternetActivity::class.java)
        assertTrue(Host.waitFor(10) { !ProgressUtils.dialog.isShowing })
        // No chooser followed the progress dialog: the latest AlertDialog is still the
        // ProgressDialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() is ProgressDialog)
        assertEquals("", text(screen, R.id.ssid))
    }

    /**
     * Reads the five fields a chosen access point fills, as strings or the spinners' selected
     * items.
     */
    private fun form(screen: Activity) = listOf(text(screen, R.id.ssid), text(screen, R.id.channel), text(screen, R.id.mac),
            screen.findViewById<Spinner>(R.id.security_mode).selectedItem, screen.findViewById<Spinner>(R.id.encryption_type).selectedItem)
}
