/*
 * Drives the download manager screen against two real SMB downloads. Their records sit in the
 * app's database and their requests sit in the shadowed DownloadManager. setUp queues both
 * downloads, marks their sizes unknown and waits for both rows to appear. Each test then changes a
 * request's shadow or taps the screen and waits, because the screen polls for changes rather than
 * being told of them. Rows, database records and the manager's request count are checked together,
 * so a delete must reach all three.
 */
package com.fenvitor.mosaic_mini.activity

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.CursorWrapper
import android.os.Environment
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.daimajia.numberprogressbar.NumberProgressBar
import com.fenvitor.mosaic_mini.App
import com.fenvitor.mosaic_mini.Constant
import com.fenvitor.mosaic_mini.Host
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.model.ServerFile
import com.fenvitor.mosaic_mini.util.FileUtils
import jcifs.smb.NtlmPasswordAuthentication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The transfer manager lists the records of two files downloaded from the SMB box, follows
 * DownloadManager each second, opens a finished file, deletes checked rows and clears all.
 */
@Config(shadows = [DownloadManageActivityTest.StatusDownloadManager::class])
@RunWith(RobolectricTestRunner::class)
class DownloadManageActivityTest {
    /** Robolectric's query cursor gives the status to getInt only; Android's gives it to getLong too, as the app reads it. */
    @Implements(DownloadManager::class)
    class StatusDownloadManager : ShadowDownloadManager() {
        /**
         * Wraps the shadow's own cursor, so rows, moves and every other column behave as before
         * and only getLong changes.
         */
        @Implementation
        override fun query(query: DownloadManager.Query): Cursor = object : CursorWrapper(super.query(query)) {
            // The status index is looked up on each call. For that column the int is widened, so
            // STATUS_RUNNING reads as the same number through either getter.
            override fun getLong(column: Int): Long =
                if (column == getColumnIndex(DownloadManager.COLUMN_STATUS)) getInt(column).toLong() else super.getLong(column)
        }
    }

    private val dir = File(Host.boxDir, "Public/sda1/dltest")
    private lateinit var controller: ActivityController<DownloadManageActivity>
    private val activity get() = controller.get()
    /**
     * Read through the application each time, so the activity and the test share one
     * DownloadManager shadow.
     */
    private val manager get() = shadowOf(App.instance.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
    private val dao get() = App.instance.daoSession.downloadRecordDao

    @Before
    fun setUp() {
        Host.box("smb")
        // Points the public folders at external storage, which is where the FileProvider URI in
        // pollsAndOpensFinished resolves.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        dir.mkdirs()
        val auth = NtlmPasswordAuthentication(Constant.DEFAULT_IP, Constant.DEFAULT_USERNAME, Constant.DEFAULT_PASSWORD)
        for (name in listOf("a.txt", "b.txt")) {
            File(dir, name).writeText(name)
            // Each call is expected to leave one database record and one queued request. Later
            // lines look that request up by the record's iD.
            FileUtils.downloadServerFile(ServerFile("smb://${Constant.DEFAULT_IP}/Public/sda1/dltest/$name", auth), "")
        }
        // A download whose size is not known yet reports -1, as Android's DownloadManager does.
        dao.loadAll().forEach { shadowOf(manager.getRequest(it.iD)).totalSize = -1 }
        // setup runs create, start and resume, so the screen's polling begins here.
        controller = Robolectric.buildActivity(DownloadManageActivity::class.java).setup()
        // The rows come from a background load, so the count is waited for instead of read at
        // once.
        Host.waitFor(5) { rows().size == 2 }
    }

    @After
    fun tearDown() {
        // Runs the lifecycle down in order, so the activity's own teardown runs before services
        // stop and the folder goes.
        controller.pause().stop().destroy()
        Host.stopServices()
        dir.deleteRecursively()
    }

    /**
     * Only laid-out children are returned, which with two rows is the whole list.
     */
    private fun rows(): List<View> {
        val list = activity.findViewById<ListView>(R.id.listview)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names() = rows().map { it.findViewById<TextView>(R.id.file_name).text.toString() }

    /**
     * Clicks the row's check box itself, not the row, since a row click opens the file.
     */
    private fun check(position: Int) = rows()[position].findViewById<View>(R.id.file_ck).performClick()

    /**
     * The main looper is drained after OK so anything the handler posts runs before the test reads
     * results.
     */
    private fun dialogOk() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun pollsAndOpensFinished() {
        assertEquals(listOf("a.txt", "b.txt"), names())
        val request = shadowOf(manager.getRequest(dao.loadAll()[0].iD))
        request.totalSize = 200
        request.bytesSoFar = 50
        request.status = DownloadManager.STATUS_RUNNING
        val progress = rows()[0].findViewById<NumberProgressBar>(R.id.file_progress)
        // 50 of 200 bytes gives 50 * 100 / 200 = 25 percent. The bar shows this only after a later
        // poll, hence the wait.
        assertTrue(Host.waitFor(5) { progress.progress == 25 })
        request.bytesSoFar = 200
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // A successful request hides the progress bar, which marks the row as finished and
        // openable.
        assertTrue(Host.waitFor(5) { rows()[0].findViewById<View>(R.id.file_progress).visibility == View.GONE })

        val list = activity.findViewById<ListView>(R.id.listview)
        // Row 0 is now finished, so a click opens it with an ACTION_VIEW intent.
        list.performItemClick(rows()[0], 0, 0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The URI comes from the app's FileProvider under its external root, the folder set in
        // setUp.
        assertEquals("content://com.fenvitor.mosaic_mini.fileProvider/external/Download/${Constant.FOLDER_DOWNLOAD}/a.txt", intent.data.toString())
    }

    @Test
    fun deleteChecked() {
        val ids = dao.loadAll().map { it.iD }
        // Checks b.txt only, so a.txt must survive.
        check(1)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_delete))
        dialogOk()
        assertEquals(listOf("a.txt"), dao.loadAll().map { it.name })
        // The removed record's request is gone from the manager too, leaving one of the two.
        assertNull(manager.getRequest(ids[1]))
        assertEquals(1, manager.requestCount)
        assertTrue(Host.waitFor(5) { names() == listOf("a.txt") })
    }

    @Test
    fun deleteNothingChecked() {
        // With nothing checked, delete shows a toast and opens no dialog.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_delete))
        assertEquals(activity.getString(R.string.tip_select_empty), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(2, dao.loadAll().size)
    }

    @Test
    fun clearAll() {
        // Only row 0 is checked, yet clearing all removes both records and both requests.
        check(0)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_clear_all))
        dialogOk()
        assertEquals(0, dao.loadAll().size)
        assertEquals(0, manager.requestCount)
        assertTrue(Host.waitFor(5) { rows().isEmpty() })
    }
}
