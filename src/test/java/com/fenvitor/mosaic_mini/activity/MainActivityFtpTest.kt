/*
 * Drives MainActivity under Robolectric with the box set to ftp and the phone on its Wi-Fi, and
 * checks two paths. In the first, the status line shows the free and total space of the FTP drive
 * folder, and the cloud button opens FTPFileActivity. In the second, the upload button copies DCIM
 * files into today's Backups folder, and the upload then fails once the drive folder is gone. Each
 * test starts the activity through launch(), which stores the controller that tearDown winds down
 * before it stops services and removes the backup and DCIM files. Results are polled with
 * Host.waitFor rather than read at once.
 */
package com.fenvitor.mosaic_mini.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.fenvitor.mosaic_mini.Host
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.service.PlayFileService
import com.fenvitor.mosaic_mini.util.FileUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** MainActivity against the FTP-only box: SMB fails, so it connects over FTP, shows the free space and backs up over FTP. */
@RunWith(RobolectricTestRunner::class)
class MainActivityFtpTest {
    /**
     * The shared drive folder: space() measures it, and the upload test renames it away to make
     * the backup fail.
     */
    private val drive = File(Host.boxDir, "ftp/drive1")
    /**
     * Where uploads are expected to land: Backups plus the date as yyyy-MM-dd, computed when the
     * test instance is built.
     */
    private val backups = File(drive, "Backups/" + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
    /**
     * Only launch() sets this, and tearDown reads it, so every test must call launch() or tearDown
     * throws on the uninitialized property.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // Both calls come before launch(), so the activity finds the ftp box and the Wi-Fi on its
        // first connect.
        Host.box("ftp")
        Host.onBoxWifi()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        Host.stopServices()
        // File.delete removes only empty directories, so the two files go first, then the date
        // folder, then Backups through parentFile.
        for (name in arrayOf("a.jpg", "b.mp4")) File(backups, name).delete()
        backups.delete()
        backups.parentFile!!.delete()
        File(Environment.getExternalStorageDirectory(), "DCIM").deleteRecursively()
    }

    @Test
    fun connectsOverFtpWhenSmbFailsAndShowsFreeOfTotalSpace() {
        // Space is read before the launch and again at the end, and the shown text may match
        // either reading.
        val before = space()
        val main = launch()
        val available = main.findViewById<TextView>(R.id.info_available)
        assertTrue(Host.waitFor { available.text.isNotEmpty() })
        assertTrue(main.findViewById<View>(R.id.img_cloud).isEnabled && main.findViewById<View>(R.id.img_upload).isEnabled)
        // The FTP path is expected to start no PlayFileService.
        assertNull(Host.service(PlayFileService::class.java))
        main.findViewById<View>(R.id.img_cloud).performClick()
        assertEquals(FTPFileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The box counts whole megabytes of its share; free space may move a little meanwhile.
        assertTrue(available.text.toString(), available.text.toString() in setOf(before, space()))
    }

    @Test
    fun uploadBacksUpTheCameraFoldersOverFtp() {
        val storage = Environment.getExternalStorageDirectory()
        File(storage, "DCIM/Camera").mkdirs()
        File(storage, "DCIM/Camera/a.jpg").writeText("camera photo")
        File(storage, "DCIM/100ANDRO").mkdirs()
        File(storage, "DCIM/100ANDRO/b.mp4").writeText("phone video")
        val main = launch()
        assertTrue(Host.waitFor { main.findViewById<View>(R.id.img_upload).isEnabled })
        main.findViewById<View>(R.id.img_upload).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val completed = RuntimeEnvironment.getApplication().getString(R.string.tip_task_completed)
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == completed })
        assertEquals("camera photo", File(backups, "a.jpg").readText())
        assertEquals("phone video", File(backups, "b.mp4").readText())

        // A box without a drive folder: the backup ends with an error and its dialog closes.
        val renamed = File(Host.boxDir, "ftp/disk1")
        check(drive.renameTo(renamed))
        try {
            main.findViewById<View>(R.id.img_upload).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            val error = RuntimeEnvironment.getApplication().getString(R.string.tip_task_error)
            assertTrue(Host.waitFor(10) { ShadowToast.getTextOfLatestToast() == error })
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            renamed.renameTo(drive)
        }
    }

    private fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    /**
     * Both sizes are cut down to whole megabytes by integer division before formatting. For
     * example, 5,500,000 / 1,048,576 = 5, and 5 × 1,048,576 = 5,242,880.
     */
    private fun space(): String {
        val megabyte = 1024L * 1024
        return FileUtils.FormatFileSize(drive.usableSpace / megabyte * megabyte) + " / " +
                FileUtils.FormatFileSize(drive.totalSpace / megabyte * megabyte)
    }
}
