/*
 * Tests the local file browser on Robolectric's external storage, reached either directly or
 * through MainActivity's phone button. Each test writes files under the storage root with make and
 * then starts LocalFileActivity. It works the shortcut area, the list, select mode, the options
 * menu and the dialogs, and reads back both the rows and the files on disk. Nearly every helper
 * drains the main looper after acting, and shows and showsChecked wait before asserting, because
 * the list reloads after the step that triggers it. The upload test also writes to the box over
 * SMB and records the files it creates there, so tearDown can remove them.
 */
package com.fenvitor.mosaic_mini.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.fenvitor.mosaic_mini.Host
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.adapter.FileListAdapter
import com.fenvitor.mosaic_mini.service.PlayFileService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The phone's files, from MainActivity's phone button to the box. */
@RunWith(RobolectricTestRunner::class)
class LocalFileActivityTest {
    /**
     * Every built activity is kept, so tearDown can destroy them newest first.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    /**
     * Read on each use, so it follows the storage root Robolectric sets for the running test.
     */
    private val sd: File get() = Environment.getExternalStorageDirectory()
    /**
     * Box files made by an upload, all in one day folder.
     */
    private val boxFiles = ArrayList<File>()

    @After
    fun tearDown() {
        controllers.reversed().forEach { it.destroy() }
        Host.stopServices()
        boxFiles.forEach { it.delete() }
        // File.delete removes a directory only when it is empty, so the day folder goes after its
        // files. When no upload ran, nothing is touched.
        boxFiles.firstOrNull()?.parentFile?.delete()
    }

    /**
     * With no intent, Robolectric builds a default one. An intent captured from the phone button
     * is passed through as is.
     */
    private fun local(intent: Intent? = null): LocalFileActivity {
        val controller = Robolectric.buildActivity(LocalFileActivity::class.java, intent).setup()
        controllers.add(controller)
        return controller.get()
    }

    /**
     * By default a file's text is its own path, which newFolderAndRename reads back after a
     * rename.
     */
    private fun make(path: String, text: String = path): File {
        val file = File(sd, path)
        file.parentFile.mkdirs()
        file.writeText(text)
        return file
    }

    private fun rows(a: LocalFileActivity): List<String> {
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Only attached children are read. The short lists used here fit on screen.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.atom_name).text.toString() }
    }

    /** Waits until the list on screen shows [names], then checks it. */
    private fun shows(a: LocalFileActivity, vararg names: String) {
        Host.waitFor(10) { rows(a) == names.toList() }
        assertEquals(names.toList(), rows(a))
    }

    private fun tap(a: LocalFileActivity, name: String) {
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // A name not on screen gives index -1, and getChildAt then returns null, so the click
        // throws and a missing row fails at once.
        list.getChildAt(rows(a).indexOf(name)).performClick()
        idle()
    }

    /** The names of the rows whose check box is shown and checked. */
    private fun checked(a: LocalFileActivity): List<String> {
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }
                .filter { it.findViewById<CheckBox>(R.id.atom_ck).run { isShown && isChecked } }
                .map { it.findViewById<TextView>(R.id.atom_name).text.toString() }
    }

    private fun showsChecked(a: LocalFileActivity, vararg names: String) {
        // The wait's result is discarded. The assert after it reports the difference.
        Host.waitFor(5) { checked(a) == names.toList() }
        assertEquals(names.toList(), checked(a))
    }

    private fun menu(a: LocalFileActivity, id: Int) {
        a.onOptionsItemSelected(RoboMenuItem(id))
        idle()
    }

    private fun click(a: LocalFileActivity, id: Int) {
        a.findViewById<View>(id).performClick()
        idle()
    }

    /** Types [text] into the latest name dialog and taps OK. */
    private fun enterName(text: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.filename).setText(text)
        // Draining the looper after OK lets any toast or list reload from the handler appear
        // before the caller checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Runs every task queued on the main looper, so posted click and dialog work finishes before
     * any assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Resolves a string resource, so toasts are compared by their text.
     */
    private fun toast(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** A row that was loading a picture and is bound again to a folder keeps the folder's icon. */
    @Test
    fun aRecycledRowKeepsItsFolderIcon() {
        val picture = File(sd, "Pictures/p.png")
        picture.parentFile.mkdirs()
        // The file holds real PNG bytes from the app's resources, so decoding it as a picture can
        // succeed.
        picture.writeBytes(File("src/main/res/mipmap-mdpi/ic_picture.png").readBytes())
        val adapter = FileListAdapter(listOf(picture, picture.parentFile), ArrayList())
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        // Position 0 is the picture and position 1 its folder. The same holder is bound to both,
        // as a recycled row would be.
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        val folder = holder.atom_img.drawable
        // Gives any late picture load up to 3 seconds to replace the icon. The wait is expected to
        // time out.
        Host.waitFor(3) { holder.atom_img.drawable !== folder }
        // assertSame requires the very same drawable, not merely an equal one.
        assertSame(folder, holder.atom_img.drawable)
    }

    @Test
    fun shortcutsBrowseAndBack() {
        val ext = File(RuntimeEnvironment.getApplication().cacheDir, "extsd")
        val storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager::class.java)
        // Two mounted volumes, the primary storage and a second one under the cache folder, make
        // the extra shortcut area appear.
        shadowOf(storage).addStorageVolume(StorageVolumeBuilder("primary", sd, "phone", UserHandle.of(0), "mounted").build())
        shadowOf(storage).addStorageVolume(StorageVolumeBuilder("sd", ext, "card", UserHandle.of(0), "mounted").build())
        make("DCIM/Camera/p.jpg")
        make("Music/m.mp3")
        make("Movies/v.mp4")
        make("Download/DownloadFromPocketCloud/d.txt")
        File(ext, "DCIM/e.jpg").apply { parentFile.mkdirs(); writeText("e") }
        File(ext, "Movies/f.mp4").apply { parentFile.mkdirs(); writeText("f") }
        val a = local()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.area_folder_ext).visibility)
        // Each shortcut opens a folder holding exactly one file, and back returns to the shortcut
        // area. The download shortcut lists d.txt, which sits one folder below Download.
        for ((id, name) in listOf(R.id.folder_music to "m.mp3", R.id.folder_video to "v.mp4",
                R.id.folder_download to "d.txt", R.id.folder_photo_ext to "e.jpg", R.id.folder_video_ext to "f.mp4")) {
            click(a, id)
            shows(a, name)
            a.onBackPressed()
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.area_folder).visibility)
        }
        // The photo shortcut lists DCIM, whose only entry is the Camera folder.
        click(a, R.id.folder_photo)
        shows(a, "Camera")
        tap(a, "Camera")
        shows(a, "p.jpg")
        a.onBackPressed()
        shows(a, "Camera")
        // Back from the top of a shortcut folder shows the shortcut area again and hides the list.
        a.onBackPressed()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.area_folder).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.swipeRefreshLayout).visibility)
        // A third back, from the shortcut area, finishes the activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun openImageOrOtherFile() {
        make("DCIM/a.jpg")
        make("DCIM/b.txt")
        make("DCIM/c.png")
        val a = local()
        // With no second volume added, the extra area stays hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.area_folder_ext).visibility)
        click(a, R.id.folder_photo)
        shows(a, "a.jpg", "b.txt", "c.png")
        tap(a, "c.png")
        val pictures = shadowOf(a).nextStartedActivity
        assertEquals(PicBrowseActivity::class.java.name, pictures.component!!.className)
        // Only image files enter the picture list, as absolute paths, so b.txt between them is
        // skipped.
        assertEquals(listOf(File(sd, "DCIM/a.jpg").absolutePath, File(sd, "DCIM/c.png").absolutePath),
                pictures.getStringArrayListExtra(PicBrowseActivity.KEY_LIST_URL))
        val browser = Robolectric.buildActivity(PicBrowseActivity::class.java, pictures).setup()
        controllers.add(browser)
        // The tapped c.png is index 1 of 2, shown one-based as "2 / 2".
        assertEquals("2 / 2", browser.get().findViewById<TextView>(R.id.index).text.toString())
        assertEquals("c.png", browser.get().findViewById<TextView>(R.id.name).text.toString())

        tap(a, "b.txt")
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // b.txt opens as text/plain through the app's FileProvider rather than as a file path.
        assertEquals("text/plain", view.type)
        assertEquals("content://com.fenvitor.mosaic_mini.fileProvider/external/DCIM/b.txt", view.data.toString())
    }

    @Test
    fun selectAndSelectAll() {
        make("Music/a.mp3")
        make("Music/b.mp3")
        val a = local()
        click(a, R.id.folder_music)
        shows(a, "a.mp3", "b.mp3")
        // select_all toggles. The first call checks both rows and the second clears them.
        menu(a, R.id.action_select_all)
        showsChecked(a, "a.mp3", "b.mp3")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_upload_selected).visibility)
        menu(a, R.id.action_select_all)
        showsChecked(a)
        // Select mode stays on after select_all clears, so a tap checks the row instead of opening
        // it.
        tap(a, "b.mp3")
        showsChecked(a, "b.mp3")
        // With one row checked, select_all checks all rows rather than clearing them.
        menu(a, R.id.action_select_all)
        showsChecked(a, "a.mp3", "b.mp3")
        // Back leaves select mode and drops the checks, but keeps the bottom bar.
        a.onBackPressed()
        showsChecked(a)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.area_bottom).visibility)
        // btn_select enters select mode again, where a second tap unchecks the row.
        click(a, R.id.btn_select)
        tap(a, "a.mp3")
        showsChecked(a, "a.mp3")
        tap(a, "a.mp3")
        showsChecked(a)
    }

    @Test
    fun menuFollowsMode() {
        make("Music/a.mp3")
        val a = local()
        val ids = listOf(R.id.action_refresh, R.id.action_select_all, R.id.action_new_folder, R.id.action_copy,
                R.id.action_cut, R.id.action_paste, R.id.action_rename, R.id.action_delete, R.id.action_cancel)
        // Invalidating and idling rebuilds the toolbar menu, so isEnabled reflects the current
        // mode.
        fun enabled(): List<Int> {
            a.invalidateOptionsMenu()
            idle()
            val menu = a.findViewById<Toolbar>(R.id.toolbar).menu
            return ids.filter { menu.findItem(it).isEnabled }
        }
        // On the shortcut area, every listed action is disabled.
        assertEquals(listOf<Int>(), enabled())
        click(a, R.id.folder_music)
        shows(a, "a.mp3")
        // Inside a folder, only refresh, select all and new folder are enabled.
        assertEquals(ids.subList(0, 3), enabled())
        for (action in listOf(R.id.action_copy, R.id.action_cut)) {
            click(a, R.id.btn_select)
            // In select mode, all actions but new folder and paste are enabled. The minus operator
            // drops those two ids from the list.
            assertEquals(ids - R.id.action_new_folder - R.id.action_paste, enabled())
            tap(a, "a.mp3")
            menu(a, action)
            // After a copy or cut, only refresh, new folder, paste and cancel remain enabled.
            assertEquals(listOf(R.id.action_refresh, R.id.action_new_folder, R.id.action_paste, R.id.action_cancel), enabled())
            menu(a, R.id.action_cancel)
            // Cancel returns to the plain folder menu. The loop checks this after copy and then
            // after cut.
            assertEquals(ids.subList(0, 3), enabled())
        }
    }

    @Test
    fun newFolderAndRename() {
        make("DCIM/a.jpg")
        make("DCIM/b.jpg")
        val a = local()
        click(a, R.id.folder_photo)
        shows(a, "a.jpg", "b.jpg")
        menu(a, R.id.action_new_folder)
        enterName("x")
        // The name x is refused with error_filename_valid, and no folder appears in the list.
        assertEquals(toast(R.string.error_filename_valid), ShadowToast.getTextOfLatestToast())
        menu(a, R.id.action_new_folder)
        enterName("Live")
        assertEquals(toast(R.string.create_success), ShadowToast.getTextOfLatestToast())
        assertTrue(File(sd, "DCIM/Live").isDirectory)
        // Folders list before files, so Live comes first.
        shows(a, "Live", "a.jpg", "b.jpg")
        tap(a, "b.jpg")
        // b.jpg sits in row 2 but is index 1 among the pictures, because the folder is not
        // counted.
        assertEquals(1, shadowOf(a).nextStartedActivity.getIntExtra(PicBrowseActivity.KEY_INDEX, -1))
        menu(a, R.id.action_new_folder)
        enterName("Live")
        assertEquals(toast(R.string.create_exists), ShadowToast.getTextOfLatestToast())

        click(a, R.id.btn_select)
        tap(a, "a.jpg")
        tap(a, "b.jpg")
        menu(a, R.id.action_rename)
        // Two rows are checked, so rename refuses with tip_rename_limit.
        assertEquals(toast(R.string.tip_rename_limit), ShadowToast.getTextOfLatestToast())
        // Unchecks b.jpg, leaving a.jpg as the single selection.
        tap(a, "b.jpg")
        menu(a, R.id.action_rename)
        // The name a. is refused, and the file keeps its old name.
        enterName("a.")
        assertEquals(toast(R.string.hint_filename_valid), ShadowToast.getTextOfLatestToast())
        assertTrue(File(sd, "DCIM/a.jpg").exists())
        menu(a, R.id.action_rename)
        enterName("c.jpg")
        assertEquals(toast(R.string.rename_success), ShadowToast.getTextOfLatestToast())
        assertFalse(File(sd, "DCIM/a.jpg").exists())
        // The content is still the old path that make wrote, showing the file was moved rather
        // than recreated.
        assertEquals("DCIM/a.jpg", File(sd, "DCIM/c.jpg").readText())
        // The renamed row keeps its place between Live and b.jpg instead of moving by name.
        shows(a, "Live", "c.jpg", "b.jpg")
    }

    @Test
    fun deleteSelected() {
        make("Music/a.mp3")
        make("Music/Live/x.mp3")
        val a = local()
        click(a, R.id.folder_music)
        shows(a, "Live", "a.mp3")
        click(a, R.id.btn_select)
        // Live holds x.mp3, so the delete must remove a non-empty folder.
        tap(a, "Live")
        menu(a, R.id.action_delete)
        confirm()
        shows(a, "a.mp3")
        assertFalse(File(sd, "Music/Live").exists())
        // After the delete, the bottom bar stays visible.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.area_bottom).visibility)
    }

    @Test
    fun copyOrCutThenPaste() {
        // Wi-Fi is turned off before MainActivity starts, and the phone button must still open the
        // browser.
        Host.offWifi()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers.add(main)
        make("Music/a.mp3", "aaa")
        make("Music/b.mp3", "bbbb")
        File(sd, "Music/Live").mkdirs()
        main.get().findViewById<View>(R.id.img_phone).performClick()
        // Robolectric only records the phone button's intent, so it is built into
        // LocalFileActivity here.
        val a = local(shadowOf(main.get()).nextStartedActivity)
        click(a, R.id.folder_music)
        shows(a, "Live", "a.mp3", "b.mp3")
        click(a, R.id.btn_select)
        tap(a, "a.mp3")
        menu(a, R.id.action_copy)
        tap(a, "Live")
        // Live starts out empty.
        shows(a)
        menu(a, R.id.action_paste)
        shows(a, "a.mp3")
        assertEquals("aaa", File(sd, "Music/Live/a.mp3").readText())
        // Copy leaves the source in Music.
        assertTrue(File(sd, "Music/a.mp3").exists())

        a.onBackPressed()
        shows(a, "Live", "a.mp3", "b.mp3")
        click(a, R.id.btn_select)
        tap(a, "b.mp3")
        menu(a, R.id.action_cut)
        tap(a, "Live")
        shows(a, "a.mp3")
        menu(a, R.id.action_paste)
        shows(a, "a.mp3", "b.mp3")
        assertEquals("bbbb", File(sd, "Music/Live/b.mp3").readText())
        // Cut removes the source once the paste is done.
        assertFalse(File(sd, "Music/b.mp3").exists())
    }

    @Test
    fun uploadSelectedThenAll() {
        Host.box("smb")
        Host.onBoxWifi()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers.add(main)
        // Waits up to 30 seconds for PlayFileService to be running before any upload.
        assertTrue(Host.waitFor(30) { Host.service(PlayFileService::class.java) != null })
        // Uploads land under Backups in a folder named with today's date, formatted yyyy-MM-dd in
        // the default locale.
        val day = File(Host.boxDir, "Public/sda1/Backups/" + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
        boxFiles.add(File(day, "local7a.mp3"))
        boxFiles.add(File(day, "local7b.mp3"))
        make("Music/local7a.mp3", "aaa")
        make("Music/local7b.mp3", "bbbb")
        val a = local()
        click(a, R.id.folder_music)
        shows(a, "local7a.mp3", "local7b.mp3")
        click(a, R.id.btn_select)
        tap(a, "local7b.mp3")
        // Only local7b.mp3 is checked, so only its box copy may appear.
        click(a, R.id.btn_upload_selected)
        val done = toast(R.string.tip_task_completed)
        // An upload ends with the tip_task_completed toast, and up to 30 seconds are allowed for
        // it.
        assertTrue(Host.waitFor(30) { ShadowToast.getTextOfLatestToast() == done })
        assertEquals("bbbb", boxFiles[1].readText())
        assertFalse(boxFiles[0].exists())
        // btn_select is pressed again, and afterwards no row shows a check.
        click(a, R.id.btn_select)
        showsChecked(a)
        a.onBackPressed()

        // Clears the earlier completion toast, so the next wait needs a new one.
        ShadowToast.reset()
        click(a, R.id.btn_upload_all)
        // Upload all asks for confirmation first.
        confirm()
        assertTrue(Host.waitFor(30) { ShadowToast.getTextOfLatestToast() == done })
        // local7a.mp3 now reaches the box as well.
        assertEquals("aaa", boxFiles[0].readText())
    }
}
