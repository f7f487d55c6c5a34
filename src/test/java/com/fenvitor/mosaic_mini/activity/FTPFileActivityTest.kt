/*
 * Tests the FTP browser end to end against a box in FTP mode serving a scratch folder. setUp
 * writes two folders and five files, opens MainActivity on the box's Wi-Fi and waits for the cloud
 * button. It then follows the button's intent into FTPFileActivity and taps into ftptest, so every
 * test starts on that listing. The helpers lay out the RecyclerView, read names only while the
 * refresh spinner is off and wait on the box, since each listing and change arrives
 * asynchronously. Results are checked both on screen and on disk, and both activities are
 * destroyed newest first.
 */
package com.fenvitor.mosaic_mini.activity

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.fenvitor.mosaic_mini.App
import com.fenvitor.mosaic_mini.Host
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.adapter.AtomViewHolder
import com.fenvitor.mosaic_mini.util.SPUtils
import org.junit.After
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import player.VideoPlayActivity
import java.io.File
import java.net.URL

/** The box's files over FTP, opened from the main screen's cloud button with the box in FTP mode. */
@RunWith(RobolectricTestRunner::class)
class FTPFileActivityTest {
    /**
     * Appears over FTP as drive1/ftptest, as the download URLs in downloadAllAndSelected show.
     */
    private val dir = File(Host.boxDir, "ftp/drive1/ftptest")
    /**
     * Holds MainActivity and then FTPFileActivity, so tearDown can destroy them newest first.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    private lateinit var activity: FTPFileActivity

    @Before
    fun setUp() {
        Host.box("ftp")
        File(dir, "sub").mkdirs()
        File(dir, "docs").mkdirs()
        File(dir, "docs/note.txt").writeText("note")
        // Each file's content names the file, so later reads can tell which file a URL or copy
        // served.
        for (name in listOf("a.jpg", "b.txt", "c.png", "d.mp4", "e.mp3")) File(dir, name).writeText("data of $name")
        // check throws unless chown exits with 0, so setUp stops before any test runs on a tree
        // with the wrong owner.
        check(ProcessBuilder("chown", "-R", "admin", dir.path).start().waitFor() == 0)
        Host.onBoxWifi()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers.add(main)
        val cloud = main.get().findViewById<View>(R.id.img_cloud)
        // Waits up to 30 seconds for the button to become enabled, and fails setUp otherwise.
        assertTrue(Host.waitFor(30) { cloud.isEnabled })
        cloud.performClick()
        // Robolectric only records the started activity, so the captured intent is built by hand
        // on the next lines.
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(FTPFileActivity::class.java.name, intent.component!!.className)
        val ftp = Robolectric.buildActivity(FTPFileActivity::class.java, intent).setup()
        controllers.add(ftp)
        activity = ftp.get()
        // The root listing loads first. names returns null during a refresh, which keeps the check
        // false until ftptest is on screen.
        assertTrue(Host.waitFor(15) { names()?.contains("ftptest") == true })
        tap("ftptest")
        // In the default order, folders come before files and each group runs by name.
        shows("docs", "sub", "a.jpg", "b.txt", "c.png", "d.mp4", "e.mp3")
    }

    @After
    fun tearDown() {
        controllers.reversed().forEach { it.pause().stop().destroy() }
        Host.stopServices()
        dir.deleteRecursively()
    }

    private fun rows(): List<AtomViewHolder> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring exactly 480 by 10000 lays out every row. Without it, a holder below the fold
        // is null and the cast fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 10000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) as AtomViewHolder }
    }

    /** The names on screen; null while a listing loads. */
    private fun names(): List<String>? =
            if (activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) null
            else rows().map { it.atom_name.text.toString() }

    /**
     * Clicks the row's atom view. first throws NoSuchElementException if no row has that name.
     */
    private fun tap(name: String) = rows().first { it.atom_name.text.toString() == name }.atom.performClick()

    private fun shows(vararg expected: String) {
        // The wait's result is ignored. The assert after it reports the failure with both lists.
        Host.waitFor(15) { names() == expected.toList() }
        assertEquals(expected.toList(), names())
    }

    private fun menu(id: Int) = activity.onOptionsItemSelected(RoboMenuItem(id))

    /** Selects and cuts [name], opens the subfolder [folder], waits for its rows [rows], then pastes. */
    private fun cutInto(name: String, folder: String, vararg rows: String) {
        // Enters select mode, so the next tap marks the row instead of opening it.
        activity.findViewById<View>(R.id.btn_select).performClick()
        tap(name)
        menu(R.id.action_cut)
        // After a cut, the tap opens the folder rather than selecting it.
        tap(folder)
        // Waiting here makes sure the paste targets the newly opened folder and not the one just
        // left.
        shows(*rows)
        menu(R.id.action_paste)
    }

    private fun dialog(text: String?) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // With null the field is left untouched, as for confirm-only dialogs such as delete.
        if (text != null) dialog.findViewById<EditText>(R.id.filename).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun browseAndBack() {
        // sub is empty, so an empty list is expected.
        tap("sub")
        shows()
        activity.onBackPressed()
        shows("docs", "sub", "a.jpg", "b.txt", "c.png", "d.mp4", "e.mp3")
        tap("docs")
        shows("note.txt")
        activity.onBackPressed()
        shows("docs", "sub", "a.jpg", "b.txt", "c.png", "d.mp4", "e.mp3")
        activity.onBackPressed()
        // Back from ftptest goes to the root listing, and one more back finishes the activity.
        assertTrue(Host.waitFor(15) { names()?.contains("ftptest") == true })
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sortOrders() {
        // One day in milliseconds, 86,400,000.
        val day = 24 * 3600 * 1000L
        val now = System.currentTimeMillis()
        mapOf("sub" to 1, "docs" to 2, "b.txt" to 1, "a.jpg" to 2, "e.mp3" to 3, "c.png" to 4, "d.mp4" to 5)
                .forEach { (name, days) -> File(dir, name).setLastModified(now - days * day) }
        // With sort 1, both folders and files run by name from z to a: sub before docs, then e.mp3
        // down to a.jpg.
        SPUtils().setSort(1)
        menu(R.id.action_refresh)
        shows("sub", "docs", "e.mp3", "d.mp4", "c.png", "b.txt", "a.jpg")
        // With sort 2, each group runs newest first: sub (1 day) before docs (2), then b.txt (1)
        // through d.mp4 (5).
        SPUtils().setSort(2)
        menu(R.id.action_refresh)
        shows("sub", "docs", "b.txt", "a.jpg", "e.mp3", "c.png", "d.mp4")
        SPUtils().setSort(3)
        menu(R.id.action_refresh)
        shows("docs", "sub", "d.mp4", "c.png", "e.mp3", "a.jpg", "b.txt")

        // The listing gives minutes, so files of one minute tie; ties keep the listing's (name) order.
        val minute = 60_000L
        // Each digit of the string becomes the minutes-ago value of one file, named t00 upward by
        // its index.
        val ties = "0110212111111001200222122212021101200002".mapIndexed { i, ago -> "t%02d".format(i) to (ago - '0') }
        // Rounds now down to a whole minute first. For example, 185,000 ms becomes 180,000, and a
        // digit of 2 then sets 60,000.
        ties.forEach { (name, ago) -> File(dir, name).apply { writeText(name) }.setLastModified(now / minute * minute - ago * minute) }
        SPUtils().setSort(2)
        menu(R.id.action_refresh)
        // sortedBy is stable, so files with equal minutes keep their t00-upward order. All of them
        // are minutes old, so they fall between the folders and b.txt, which is a day old.
        shows(*(listOf("sub", "docs") + ties.sortedBy { it.second }.map { it.first } + listOf("b.txt", "a.jpg", "e.mp3", "c.png", "d.mp4")).toTypedArray())
    }

    @Test
    fun newFolderRenameDelete() {
        menu(R.id.action_new_folder)
        // The new folder takes its name's place among the folders, between docs and sub.
        dialog("made")
        shows("docs", "made", "sub", "a.jpg", "b.txt", "c.png", "d.mp4", "e.mp3")
        assertEquals(activity.getString(R.string.create_success), ShadowToast.getTextOfLatestToast())
        assertTrue(File(dir, "made").isDirectory)
        menu(R.id.action_new_folder)
        dialog("made")
        // The box refuses the duplicate name and reports it only through a later toast, hence the
        // wait.
        assertTrue(Host.waitFor(15) { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.create_exists) })

        activity.findViewById<View>(R.id.btn_select).performClick()
        tap("made")
        // Rename acts on the single selected row.
        menu(R.id.action_rename)
        dialog("renamed")
        shows("docs", "renamed", "sub", "a.jpg", "b.txt", "c.png", "d.mp4", "e.mp3")
        assertTrue(File(dir, "renamed").isDirectory && !File(dir, "made").exists())

        activity.findViewById<View>(R.id.btn_select).performClick()
        tap("docs")
        tap("b.txt")
        menu(R.id.action_delete)
        // Delete has no name field, so only OK is pressed.
        dialog(null)
        shows("renamed", "sub", "a.jpg", "c.png", "d.mp4", "e.mp3")
        // docs held note.txt, so the folder is removed together with its content.
        assertFalse(File(dir, "docs").exists() || File(dir, "b.txt").exists())
    }

    @Test
    fun copyAndCutPaste() {
        activity.findViewById<View>(R.id.btn_select).performClick()
        tap("docs")
        tap("b.txt")
        // Copies a folder and a file in one selection.
        menu(R.id.action_copy)
        tap("sub")
        shows()
        menu(R.id.action_paste)
        shows("docs", "b.txt")
        // The copied folder arrives with its file, while both sources stay in place.
        assertEquals("note", File(dir, "sub/docs/note.txt").readText())
        assertEquals("data of b.txt", File(dir, "sub/b.txt").readText())
        assertTrue(File(dir, "b.txt").exists() && File(dir, "docs/note.txt").exists())

        activity.onBackPressed()
        shows("docs", "sub", "a.jpg", "b.txt", "c.png", "d.mp4", "e.mp3")
        // cutInto waits for sub's two rows before pasting.
        cutInto("c.png", "sub", "docs", "b.txt")
        shows("docs", "b.txt", "c.png")
        assertEquals("data of c.png", File(dir, "sub/c.png").readText())
        assertFalse(File(dir, "c.png").exists())

        // A cut into a folder that the box refuses to write to keeps its source.
        File(dir, "locked").mkdirs()
        activity.onBackPressed()
        shows("docs", "locked", "sub", "a.jpg", "b.txt", "d.mp4", "e.mp3")
        // Clears earlier toasts, so the wait below can only be met by a toast from this paste.
        ShadowToast.reset()
        cutInto("a.jpg", "locked")
        assertTrue(Host.waitFor(15) { ShadowToast.getTextOfLatestToast() != null })
        // The locked folder still lists empty after the refused paste.
        shows()
        assertEquals("data of a.jpg", File(dir, "a.jpg").readText())
    }

    @Test
    fun downloadAllAndSelected() {
        // Download all reaches into docs, giving docs/note.txt before the five top-level files.
        activity.findViewById<View>(R.id.btn_download_all).performClick()
        activity.findViewById<View>(R.id.btn_select).performClick()
        tap("b.txt")
        // b.txt is queued a second time, making seven records and seven requests.
        activity.findViewById<View>(R.id.btn_download_selected).performClick()
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val records = App.instance.daoSession.downloadRecordDao.loadAll()
        val url = "http://127.0.0.1:120/drive1/ftptest/"
        assertEquals(listOf("docs/note.txt", "a.jpg", "b.txt", "c.png", "d.mp4", "e.mp3", "b.txt").map { url + it },
                records.map { it.url })
        // Every record's iD finds its DownloadManager request, and that request's URI equals the
        // record's URL.
        assertEquals(records.map { it.url }, records.map { shadowOf(manager.getRequest(it.iD)).uri.toString() })
        assertEquals(7, manager.requestCount)
    }

    @Test
    fun openImageVideoAudioAndOther() {
        // The picture list holds only the images, a.jpg and c.png, with the tapped c.png at index
        // 1.
        tap("c.png")
        val pictures = shadowOf(activity).nextStartedActivity
        assertEquals(PicBrowseActivity::class.java.name, pictures.component!!.className)
        val urls = pictures.getStringArrayListExtra(PicBrowseActivity.KEY_LIST_URL)!!
        assertEquals(listOf("a.jpg", "c.png"), pictures.getStringArrayListExtra(PicBrowseActivity.KEY_LIST_NAME))
        assertEquals(1, pictures.getIntExtra(PicBrowseActivity.KEY_INDEX, -1))
        // Each URL is opened and read, so it must serve the file's own bytes and not only list the
        // file.
        assertEquals(listOf("data of a.jpg", "data of c.png"), urls.map { URL(it).readText() })

        for (name in listOf("d.mp4", "e.mp3")) {
            // Video and audio both open the same player, each given a readable URL.
            tap(name)
            val player = shadowOf(activity).nextStartedActivity
            assertEquals(VideoPlayActivity::class.java.name, player.component!!.className)
            assertEquals("data of $name", URL(player.getStringExtra("url")).readText())
        }

        // Any other type goes out as an ACTION_VIEW intent whose data is a readable URL.
        tap("b.txt")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("data of b.txt", URL(view.dataString).readText())
    }
}
