/*
 * Builds MainActivity connected to the smb box in setUp, with a smbtest folder holding one
 * subfolder and four files. It then follows the cloud button into SmbFileActivity and drives its
 * list, options menu and dialogs. It covers browsing, new folder, rename, delete, copy and cut
 * paste, cancel, download, and opening images, video and other files. Rows are read from the
 * RecyclerView's laid-out children, which is why the class runs on a tall screen. Each controller
 * built is added to controllers, and tearDown destroys them newest first before stopping services
 * and deleting the test folder.
 */
package com.fenvitor.mosaic_mini.activity

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import com.fenvitor.mosaic_mini.App
import com.fenvitor.mosaic_mini.Host
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.service.PlayFileService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.net.URL
import player.VideoPlayActivity

/**
 * The box's files over SMB, opened from the main screen's cloud button with the
 * app connected to the SMB box, then the picture browser and the video player they open. A tall
 * screen, so every row of a folder is laid out.
 */
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner::class)
class SmbFileActivityTest {
    /**
     * The test folder on the box's sda1 share. tearDown deletes it with its contents.
     */
    private val dir = File(Host.boxDir, "Public/sda1/smbtest")
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Every activity controller built, so tearDown can destroy each one.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        Host.box("smb")
        Host.onBoxWifi()
        // One phone storage, as on Android: Robolectric roots the public folders apart by default.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        File(dir, "sub").mkdirs()
        // it.toByte() wraps past 127, so the 3000 bytes vary. The byte comparison in openImage
        // then tells this file from b.png.
        File(dir, "my pic.jpg").writeBytes(ByteArray(3000) { it.toByte() })
        File(dir, "b.png").writeBytes(ByteArray(10) { 7 })
        File(dir, "doc.txt").writeText("doc")
        File(dir, "v.mp4").writeText("video")
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers.add(main)
        val cloud = main.get().findViewById<View>(R.id.img_cloud)
        // Waits for PlayFileService too, since opening files later reads them over http.
        assertTrue(Host.waitFor { cloud.isEnabled && Host.service(PlayFileService::class.java) != null })
    }

    @After
    fun tearDown() {
        controllers.reversed().forEach { it.pause().stop().destroy() }
        Host.stopServices()
        dir.deleteRecursively()
    }

    /** Taps the cloud button and opens the SMB screen it starts, inside the share's only folder sda1. */
    private fun openBox(): SmbFileActivity {
        main.get().findViewById<View>(R.id.img_cloud).performClick()
        // nextStartedActivity removes the intent it returns, so each call reads the next one
        // started.
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(SmbFileActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(SmbFileActivity::class.java, intent).setup()
        controllers.add(controller)
        // Waits until sda1's listing shows smbtest before returning.
        assertTrue(Host.waitFor { names(controller.get()).contains("smbtest") })
        return controller.get()
    }

    /**
     * Returns only the rows laid out as children, so a shorter screen could leave rows out.
     */
    private fun rows(activity: SmbFileActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(activity: SmbFileActivity) = rows(activity).map { it.findViewById<TextView>(R.id.atom_name).text.toString() }

    /**
     * first throws if no laid-out row has that name.
     */
    private fun row(activity: SmbFileActivity, name: String) = rows(activity).first { it.findViewById<TextView>(R.id.atom_name).text.toString() == name }

    /** Opens the test folder smbtest from sda1. */
    private fun openTestFolder(): SmbFileActivity {
        val activity = openBox()
        row(activity, "smbtest").performClick()
        assertTrue(Host.waitFor { names(activity).contains("doc.txt") })
        return activity
    }

    private fun select(activity: SmbFileActivity, name: String) {
        // Select mode shows each row's checkbox, and tapping one checks that row.
        activity.findViewById<View>(R.id.btn_select).performClick()
        assertTrue(Host.waitFor(5) { row(activity, name).findViewById<View>(R.id.atom_ck).visibility == View.VISIBLE })
        row(activity, name).findViewById<View>(R.id.atom_ck).performClick()
    }

    /**
     * Optionally types a name into the dialog's filename field, then presses OK.
     */
    private fun dialogOk(text: String? = null) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        if (text != null) dialog.findViewById<EditText>(R.id.filename).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun browseAndBack() {
        val activity = openTestFolder()
        // The folder comes first, then files in name order.
        assertEquals(listOf("sub", "b.png", "doc.txt", "my pic.jpg", "v.mp4"), names(activity))
        // The first back goes up to sda1, and back again at the top finishes the activity.
        activity.onBackPressed()
        assertTrue(Host.waitFor { names(activity).contains("smbtest") })
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newFolder() {
        val activity = openTestFolder()
        // Menu actions are invoked directly with RoboMenuItem rather than through an inflated
        // menu.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_new_folder))
        dialogOk("made")
        assertTrue(Host.waitFor { names(activity).contains("made") })
        assertTrue(File(dir, "made").isDirectory)
        assertEquals(activity.getString(R.string.create_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rename() {
        val activity = openTestFolder()
        select(activity, "doc.txt")
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_rename))
        dialogOk("renamed.txt")
        assertTrue(Host.waitFor { names(activity).contains("renamed.txt") })
        assertEquals("doc", File(dir, "renamed.txt").readText())
        assertFalse(File(dir, "doc.txt").exists())
    }

    @Test
    fun delete() {
        val activity = openTestFolder()
        select(activity, "doc.txt")
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_delete))
        dialogOk()
        // Also waits for sub, so an empty list in mid-refresh does not pass.
        assertTrue(Host.waitFor { !names(activity).contains("doc.txt") && names(activity).contains("sub") })
        assertFalse(File(dir, "doc.txt").exists())
    }

    /** Copy then paste in sub, which holds another doc.txt: the copy gets the free name doc(1).txt. */
    @Test
    fun copyPasteToClash() {
        // An existing doc.txt in sub forces the pasted copy to take a new name.
        File(dir, "sub/doc.txt").writeText("other")
        val activity = openTestFolder()
        select(activity, "doc.txt")
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_copy))
        row(activity, "sub").performClick()
        // Shows the view is inside sub before pasting.
        assertTrue(Host.waitFor { names(activity) == listOf("doc.txt") })
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_paste))
        assertTrue(Host.waitFor { names(activity).contains("doc(1).txt") })
        assertEquals("doc", File(dir, "sub/doc(1).txt").readText())
        assertEquals("other", File(dir, "sub/doc.txt").readText())
        // A copy leaves the source in place.
        assertTrue(File(dir, "doc.txt").exists())
    }

    @Test
    fun cutPaste() {
        val activity = openTestFolder()
        select(activity, "doc.txt")
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_cut))
        row(activity, "sub").performClick()
        // Waits for the empty listing and the end of the refresh, so the paste goes into sub.
        assertTrue(Host.waitFor { names(activity).isEmpty() && !activity.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing })
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_paste))
        assertTrue(Host.waitFor { names(activity).contains("doc.txt") && !File(dir, "doc.txt").exists() })
        assertEquals("doc", File(dir, "sub/doc.txt").readText())
    }

    /** A cancel that breaks off a box-to-box copy inside jcifs still deletes the unfinished target. */
    @Test
    fun cancelDuringALargePasteLeavesNoPartialFile() {
        // A 300,000,000-byte file made without writing data, so the copy is still running when
        // cancel is pressed.
        RandomAccessFile(File(dir, "long_take.mp4"), "rw").use { it.setLength(300_000_000) }
        val activity = openTestFolder()
        select(activity, "long_take.mp4")
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_copy))
        row(activity, "sub").performClick()
        assertTrue(Host.waitFor { names(activity).isEmpty() && !activity.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing })
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_paste))
        assertTrue(Host.waitFor { (ShadowDialog.getLatestDialog().findViewById<ProgressBar?>(R.id.progressBar)?.progress ?: 0) > 0 })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // A cancelled paste still ends with the completed toast.
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.tip_task_completed) })
        assertFalse(File(dir, "sub/long_take.mp4").exists())
    }

    /** Download selected queues the one file, download all every file under the folder; each has its record. */
    @Test
    fun download() {
        val activity = openTestFolder()
        // Written after the folder is open, so only the walk behind download all finds it.
        File(dir, "sub/deep.txt").writeText("deep")
        select(activity, "doc.txt")
        activity.findViewById<View>(R.id.btn_download_selected).performClick()
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val dao = App.instance.daoSession.downloadRecordDao
        assertEquals(1, manager.requestCount)
        val record = dao.loadAll().single()
        assertEquals("doc.txt", record.name)
        assertEquals("doc", URL(record.url).readText())
        // The record keeps the DownloadManager id in iD and the same destination path as its
        // request.
        assertEquals(shadowOf(manager.getRequest(record.iD)).destination.path, record.path)
        // The bottom area stays shown after the selected download.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.area_bottom).visibility)
        activity.findViewById<View>(R.id.btn_download_all).performClick()
        // Records accumulate. The first doc.txt comes from the selected download, then five from
        // download all: sub's deep.txt, then the folder's four files. That gives 1 + 5 = 6
        // requests.
        assertEquals(listOf("doc.txt", "deep.txt", "b.png", "doc.txt", "my pic.jpg", "v.mp4"), dao.loadAll().map { it.name })
        assertEquals(6, manager.requestCount)
    }

    /** An image opens the picture browser on the folder's images, served by FileServer over http. */
    @Test
    fun openImage() {
        val activity = openTestFolder()
        row(activity, "my pic.jpg").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // URLs and names share order and cover only the folder's images, so index 1 is my pic.jpg.
        val urls = intent.getStringArrayListExtra(PicBrowseActivity.KEY_LIST_URL)!!
        assertEquals(listOf("b.png", "my pic.jpg"), intent.getStringArrayListExtra(PicBrowseActivity.KEY_LIST_NAME))
        assertArrayEquals(File(dir, "my pic.jpg").readBytes(), URL(urls[1]).readBytes())
        assertArrayEquals(File(dir, "b.png").readBytes(), URL(urls[0]).readBytes())

        val controller = Robolectric.buildActivity(PicBrowseActivity::class.java, intent).setup()
        controllers.add(controller)
        val browser = controller.get()
        // The browser opens on the tapped image, the second of two.
        assertEquals("2 / 2", browser.findViewById<TextView>(R.id.index).text.toString())
        assertEquals("my pic.jpg", browser.findViewById<TextView>(R.id.name).text.toString())
        // Setting the page updates the index and the name.
        browser.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        assertEquals("1 / 2", browser.findViewById<TextView>(R.id.index).text.toString())
        assertEquals("b.png", browser.findViewById<TextView>(R.id.name).text.toString())
    }

    /** A video opens the player on the file's http URL, with its name as the title. */
    @Test
    fun openVideo() {
        val activity = openTestFolder()
        row(activity, "v.mp4").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        val controller = Robolectric.buildActivity(VideoPlayActivity::class.java, intent).setup()
        controllers.add(controller)
        val player = controller.get()
        // The shadow VideoView exposes the URI the player was given, which is read over http.
        val uri = shadowOf(player.findViewById<VideoView>(R.id.video_view)).videoURIString
        assertEquals("video", URL(uri).readText())
        assertEquals("v.mp4", player.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }

    @Test
    fun openOther() {
        val activity = openTestFolder()
        row(activity, "doc.txt").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // Other types go out as ACTION_VIEW, with the file's http URL as the data.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("doc", URL(intent.data.toString()).readText())
    }
}
