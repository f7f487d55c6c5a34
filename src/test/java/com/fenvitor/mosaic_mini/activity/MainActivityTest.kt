/*
 * Drives MainActivity under Robolectric against the box in smb mode. It covers connecting on
 * start, on menu refresh, on a connectivity broadcast and on the box's UDP hello. It also covers
 * backing up DCIM files into today's Backups folder, and the transfer dialog, its notification and
 * its cancel button. Files placed with box(), or expected on the box, are listed in onBox so
 * tearDown can delete them. tearDown also unregisters this object from EventBus and destroys the
 * activity. Tests that must act while a transfer runs register this object, so onProgress blocks
 * the transfer thread on the hold latch until the test counts it down.
 */
package com.fenvitor.mosaic_mini.activity

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.fenvitor.mosaic_mini.App
import com.fenvitor.mosaic_mini.Constant
import com.fenvitor.mosaic_mini.Host
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.event.ProgressEvent
import com.fenvitor.mosaic_mini.event.TransferTaskEvent
import com.fenvitor.mosaic_mini.model.ServerFile
import com.fenvitor.mosaic_mini.service.PlayFileService
import com.fenvitor.mosaic_mini.util.FileUtils
import com.fenvitor.mosaic_mini.util.SPUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** MainActivity against the SMB box: connecting, backing up camera photos, the transfer dialog and notification. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Today's backup folder on the box's share, in yyyy-MM-dd form, computed when the instance is
     * built.
     */
    private val backups = File(Host.boxDir, "Public/sda1/Backups/" + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
    /**
     * Files on the box to delete after the test, including ones a test only expects an upload to
     * create. JUnit runs tearDown even after a failed assertion.
     */
    private val onBox = ArrayList<File>()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A var, because a counted-down latch stays open and aCancelledCutKeepsItsSource needs a fresh
     * latch for each of its transfers.
     */
    private var hold = CountDownLatch(1)

    @Before
    fun setUp() {
        // Only the box mode is set here. Each test picks the Wi-Fi state itself because some start
        // off it.
        Host.box("smb")
    }

    @After
    fun tearDown() {
        // Unregisters first, so onProgress can no longer hold a transfer while the activity is
        // torn down.
        EventBus.getDefault().unregister(this)
        controller.pause().stop().destroy()
        Host.stopServices()
        onBox.forEach { it.delete() }
        // The date folder and then Backups are deleted only if they are empty by now.
        backups.delete()
        backups.parentFile!!.delete()
        for (folder in arrayOf("DCIM", "Download")) File(Environment.getExternalStorageDirectory(), folder).deleteRecursively()
    }

    @Test
    fun connectsOverSmbOnStartAndServesTheBoxFilesOverHttp() {
        box(File(Host.boxDir, "Public/sda1/main-test.txt"), "on the box")
        Host.onBoxWifi()
        val main = launch()
        assertTrue(Host.waitFor { main.view(R.id.img_cloud).isEnabled })
        assertTrue(main.view(R.id.img_upload).isEnabled)
        main.view(R.id.img_cloud).performClick()
        assertEquals(SmbFileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        var body: String? = null
        // Polls the app's local HTTP server, whose port comes from FileUtils.getPort(). A refused
        // or failed read makes get() return null, and the loop retries until 10 is up.
        Host.waitFor(10) {
            // The path is /smb, then the box address, then the share path of the file placed
            // above.
            body = get("http://127.0.0.1:${FileUtils.getPort()}/smb/127.0.0.1/Public/sda1/main-test.txt")
            body != null
        }
        assertEquals("on the box", body)
    }

    @Test
    fun staysDisconnectedOffTheBoxWifiAndConnectsOnRefresh() {
        Host.offWifi()
        val main = launch()
        // Off the box Wi-Fi, the cloud button must stay disabled through the short wait of 2.
        assertFalse(Host.waitFor(2) { main.view(R.id.img_cloud).isEnabled })
        assertFalse(main.view(R.id.img_upload).isEnabled)
        // A refresh off the Wi-Fi leaves the menu's password and internet items disabled.
        menu(main).performIdentifierAction(R.id.action_refresh, 0)
        assertFalse(menu(main).findItem(R.id.action_change_password).isEnabled)
        assertFalse(menu(main).findItem(R.id.action_connect_internet).isEnabled)

        Host.onBoxWifi()
        // The same refresh, now on the box Wi-Fi, connects and enables both buttons and both menu
        // items.
        menu(main).performIdentifierAction(R.id.action_refresh, 0)
        assertTrue(Host.waitFor { main.view(R.id.img_cloud).isEnabled && main.view(R.id.img_upload).isEnabled })
        assertTrue(menu(main).findItem(R.id.action_change_password).isEnabled)
        assertTrue(menu(main).findItem(R.id.action_connect_internet).isEnabled)
    }

    @Test
    fun leavingTheWifiDisconnectsAndAnUploadThenConfirmedIsRefused() {
        phone("DCIM/Camera/left.jpg", "photo")
        Host.onBoxWifi()
        val main = launch()
        // Waits for PlayFileService as well, so that its absence later shows the disconnect
        // stopped it.
        assertTrue(Host.waitFor { main.view(R.id.img_cloud).isEnabled && Host.service(PlayFileService::class.java) != null })
        main.view(R.id.img_upload).performClick()
        // The confirm dialog is kept open across the disconnect and confirmed afterwards.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog

        Host.offWifi()
        // The broadcast makes the activity re-check the network it now sees.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(Host.waitFor { !main.view(R.id.img_cloud).isEnabled && Host.service(PlayFileService::class.java) == null })
        assertFalse(main.view(R.id.img_upload).isEnabled)
        assertFalse(menu(main).findItem(R.id.action_change_password).isEnabled)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs posted main-thread work so the refusal toast exists before it is read.
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.error_notauth), ShadowToast.getTextOfLatestToast())
        // A refused upload copies nothing.
        assertFalse(File(backups, "left.jpg").exists())

        Host.onBoxWifi()
        // A second broadcast on the box Wi-Fi reconnects without a refresh.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(Host.waitFor { main.view(R.id.img_cloud).isEnabled })
    }

    @Test
    fun theBoxHelloOverUdpSavesItsAddressAndConnectsWhateverTheGateway() {
        SPUtils().setServerIP("127.0.0.2")
        Host.onBoxWifi("127.0.0.3")
        val main = launch()
        assertFalse(Host.waitFor(2) { main.view(R.id.img_cloud).isEnabled })
        // Runs the stub box script's hello from the working directory and requires exit code 0.
        assertEquals(0, ProcessBuilder("bash", "stubs/box/box.sh", "hello").start().waitFor())
        assertTrue(Host.waitFor { main.view(R.id.img_cloud).isEnabled })
        // The hello replaces the saved address with 127.0.0.1.
        assertEquals("127.0.0.1", SPUtils().getServerIP())
        assertTrue(Host.waitFor(5) { Host.service(PlayFileService::class.java) != null })
    }

    @Test
    fun uploadBacksUpTheCameraFoldersSkippingSameLengthAndRenamingClashes() {
        val photo = phone("DCIM/Camera/a.jpg", "camera photo")
        // same.jpg holds 4 characters on both sides ("new!" and "old!"), so it is skipped as
        // already backed up. clash.jpg holds 12 on the phone against 3 on the box, so it is
        // uploaded as clash(1).jpg.
        phone("DCIM/Camera/same.jpg", "new!")
        phone("DCIM/Camera/clash.jpg", "longer photo")
        phone("DCIM/100ANDRO/b.mp4", "phone video")
        box(File(backups, "same.jpg"), "old!")
        box(File(backups, "clash.jpg"), "old")
        // The files the upload will create, listed ahead so tearDown removes them.
        onBox.addAll(listOf(File(backups, "a.jpg"), File(backups, "b.mp4"), File(backups, "clash(1).jpg")))
        Host.onBoxWifi()
        val main = launch()
        assertTrue(Host.waitFor { main.view(R.id.img_upload).isEnabled })
        main.view(R.id.img_upload).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.tip_task_completed) })

        // The transfer dialog was shown and the completion dismissed it.
        assertNotSame(confirm, ShadowDialog.getLatestDialog())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("camera photo", File(backups, "a.jpg").readText())
        assertEquals("phone video", File(backups, "b.mp4").readText())
        assertEquals("old!", File(backups, "same.jpg").readText())
        assertEquals("old", File(backups, "clash.jpg").readText())
        assertEquals("longer photo", File(backups, "clash(1).jpg").readText())
        // Backing up copies, so the phone's photo stays.
        assertTrue(photo.exists())
    }

    @Test
    fun aPhotoTakenWithTheCameraButtonIsBackedUp() {
        // Registers a fake MediaStore provider so the insert, the query and the change notice
        // below work under Robolectric.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        Host.onBoxWifi()
        val main = launch()
        assertTrue(Host.waitFor { main.view(R.id.img_cloud).isEnabled })
        main.view(R.id.img_camera).performClick()
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(main).nextStartedActivity.action)
        // Paused as if the camera app were in front. The backup must still run while MainActivity
        // is paused.
        controller.pause()

        // The camera saves the photo and adds it to MediaStore, which tells its observers.
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "shot.jpg")
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera")
        val row = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // The DATA column gives the file path the provider assigned to the new row, and the photo
        // is written there.
        val cursor = app.contentResolver.query(row, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!
        cursor.moveToFirst()
        val photo = File(cursor.getString(0))
        cursor.close()
        photo.parentFile!!.mkdirs()
        photo.writeText("new photo")
        // Notifying the images URI is what reaches the activity's observer.
        app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        // The name comes from the provider's path, so it is only known here.
        onBox.add(File(backups, photo.name))

        // No confirm dialog is clicked: the new photo is backed up on its own.
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.tip_task_completed) })
        assertEquals("new photo", File(backups, photo.name).readText())
        // Resumed so that tearDown's pause, stop and destroy run from a resumed state.
        controller.resume()
    }

    @Test
    fun aTransferFromAFileScreenNotifiesAndItsDialogHidesAndShowsAgainUntilItCompletes() {
        // Placed under Download, not DCIM, so only the posted task uploads it.
        val file = phone("Download/task.bin", "task")
        onBox.add(File(backups, file.name))
        Host.onBoxWifi()
        val main = launch()
        assertTrue(Host.waitFor { main.view(R.id.img_cloud).isEnabled })
        // Registered before the post, so the transfer halts at its first progress report.
        EventBus.getDefault().register(this)
        val task = TransferTaskEvent()
        task.action = TransferTaskEvent.ACTION_UPLOAD
        task.fileList = listOf(file)
        // Posts the event another file screen would send to start an upload.
        EventBus.getDefault().post(task)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification must appear while the transfer is held.
        assertTrue(Host.waitFor { notifications.allNotifications.isNotEmpty() })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(Host.waitFor(5) { dialog.findViewById<TextView>(R.id.info).text.toString() == file.absolutePath })
        // The neutral button hides the dialog without stopping the transfer.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
        // Sending the notification's content intent brings the same dialog back.
        notifications.allNotifications[0].contentIntent.send()
        ShadowLooper.idleMainLooper()
        assertTrue(dialog.isShowing)

        // Releases the held transfer. Completion must close the dialog and clear the notification.
        hold.countDown()
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.tip_task_completed) })
        assertFalse(dialog.isShowing)
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals("task", File(backups, file.name).readText())
    }

    @Test
    fun cancelInTheTransferDialogStopsTheUpload() {
        val photo = phone("DCIM/Camera/cancelled.jpg", "photo")
        onBox.add(File(backups, photo.name))
        Host.onBoxWifi()
        val main = launch()
        assertTrue(Host.waitFor { main.view(R.id.img_upload).isEnabled })
        EventBus.getDefault().register(this)
        main.view(R.id.img_upload).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The info line showing the file's path means the transfer has started and is held.
        assertTrue(Host.waitFor(5) { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.info).text.toString() == photo.absolutePath })

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Cancel is expected to unsubscribe the activity's static subscriber.
        assertTrue(MainActivity.subscriber.isUnsubscribed)
        hold.countDown()
        // Even after release, the cancelled file does not appear within a wait of 2.
        assertFalse(Host.waitFor(2) { File(backups, photo.name).exists() })
    }

    /** A cancel that breaks off a write inside jcifs still deletes the unfinished target. */
    @Test
    fun cancelDuringALargeUploadLeavesNoPartialFile() {
        val video = phone("DCIM/Camera/long_take.mp4", "")
        // setLength makes a 300,000,000-byte file without writing its contents, so the copy is
        // still running when cancel is pressed. This test does not register, so nothing holds it.
        RandomAccessFile(video, "rw").use { it.setLength(300_000_000) }
        onBox.add(File(backups, video.name))
        Host.onBoxWifi()
        val main = launch()
        assertTrue(Host.waitFor { main.view(R.id.img_upload).isEnabled })
        main.view(R.id.img_upload).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Nullable with ?: 0, because the latest dialog may still be one without a progress bar.
        assertTrue(Host.waitFor { (ShadowDialog.getLatestDialog().findViewById<ProgressBar?>(R.id.progressBar)?.progress ?: 0) > 0 })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // A cancelled transfer still ends with the completed toast.
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.tip_task_completed) })
        assertFalse(File(backups, video.name).exists())
    }

    /** A transfer that cannot start leaves none running; while one runs, the upload button starts no other. */
    @Test
    fun oneTransferRunsAtATime() {
        val file = phone("Download/first.bin", "first")
        phone("DCIM/Camera/second.jpg", "second")
        onBox.addAll(listOf(File(backups, "first.bin"), File(backups, "second.jpg")))
        val task = TransferTaskEvent()
        task.action = TransferTaskEvent.ACTION_UPLOAD
        task.fileList = listOf(file)
        // The first post happens off the Wi-Fi, so this transfer cannot start, and idleMainLooper
        // lets it end.
        Host.offWifi()
        val main = launch()
        EventBus.getDefault().post(task)
        ShadowLooper.idleMainLooper()

        Host.onBoxWifi()
        menu(main).performIdentifierAction(R.id.action_refresh, 0)
        assertTrue(Host.waitFor { main.view(R.id.img_upload).isEnabled })
        EventBus.getDefault().register(this)
        // The same task posted again now runs and is held, which shows the failed start left
        // nothing running.
        EventBus.getDefault().post(task)
        assertTrue(Host.waitFor(5) { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.info).text.toString() == file.absolutePath })
        main.view(R.id.img_upload).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Confirming the upload button while a transfer is held is refused with tip_task_exist.
        assertEquals(app.getString(R.string.tip_task_exist), ShadowToast.getTextOfLatestToast())

        hold.countDown()
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.tip_task_completed) })
        assertEquals("first", File(backups, "first.bin").readText())
        // The refused upload is not retried after the first one finishes.
        assertFalse(File(backups, "second.jpg").exists())
    }

    /** A cut cancelled in the transfer dialog, on the phone and on the box, keeps its source and leaves no copy. */
    @Test
    fun aCancelledCutKeepsItsSource() {
        val local = phone("Download/cut.bin", "local")
        val music = File(Environment.getExternalStorageDirectory(), "Music").apply { mkdirs() }
        val onTheBox = File(Host.boxDir, "Public/sda1/cut.txt")
        box(onTheBox, "on the box")
        // Added to onBox so tearDown removes the folder once it is empty.
        File(Host.boxDir, "Public/sda1/cutto").apply { mkdirs(); onBox.add(this) }
        Host.onBoxWifi()
        val main = launch()
        assertTrue(Host.waitFor { main.view(R.id.img_cloud).isEnabled })
        EventBus.getDefault().register(this)
        val auth = App.instance.authentication!!
        val smb = "smb://${Constant.DEFAULT_IP}/${Constant.SERVER_INNERSTORAGE}"
        // Each event carries both phone and box lists. The action picks which one is cut, and
        // source is the file that must survive.
        for ((cut, source) in listOf(TransferTaskEvent.ACTION_PASTEFILE2FILE to local, TransferTaskEvent.ACTION_PASTESMBFILE2SMBFILE to onTheBox)) {
            val task = TransferTaskEvent()
            task.action = cut
            task.isCut = true
            task.fileList = listOf(local)
            task.targetFolder = music
            task.serverFileList = listOf(ServerFile(smb + "cut.txt", auth))
            task.targetServerFolder = ServerFile(smb + "cutto/", auth)
            // A fresh latch and a cleared toast for each round, so the first round's release and
            // completion toast cannot satisfy the second round's waits.
            hold = CountDownLatch(1)
            ShadowToast.reset()
            EventBus.getDefault().post(task)
            // Uses ?. because a dialog without an info view gives the text "null", which fails the
            // check and keeps polling.
            assertTrue(Host.waitFor(5) { ShadowDialog.getLatestDialog().findViewById<TextView?>(R.id.info)?.text.toString().endsWith("cut." + source.extension) })
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            ShadowLooper.idleMainLooper()
            hold.countDown()
            assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.tip_task_completed) })
            assertTrue(source.exists())
        }
        assertFalse(File(music, "cut.bin").exists() || File(Host.boxDir, "Public/sda1/cutto/cut.txt").exists())
    }

    /** Holds the transfer at its first progress report (on the transfer's thread) until the test lets it go. */
    @Subscribe
    fun onProgress(event: ProgressEvent) {
        // Blocks the transfer thread until released. The 10-second cap ends the block even if a
        // test never counts down.
        hold.await(10, TimeUnit.SECONDS)
    }

    private fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    private fun MainActivity.view(id: Int): View = findViewById(id)

    private fun menu(main: MainActivity) = main.findViewById<Toolbar>(R.id.toolbar).menu

    /**
     * Writes text to a path under external storage, creating the parent folders.
     */
    private fun phone(path: String, text: String): File {
        val file = File(Environment.getExternalStorageDirectory(), path)
        file.parentFile!!.mkdirs()
        file.writeText(text)
        return file
    }

    /**
     * Writes a file on the box side and records it for deletion.
     */
    private fun box(file: File, text: String) {
        file.parentFile!!.mkdirs()
        file.writeText(text)
        onBox.add(file)
    }

    /**
     * Times out after 2 s to connect and 5 s to read. Any IOException yields null, so callers can
     * poll.
     */
    private fun get(url: String): String? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 2000
        connection.readTimeout = 5000
        connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    } catch (e: IOException) {
        null
    }
}
