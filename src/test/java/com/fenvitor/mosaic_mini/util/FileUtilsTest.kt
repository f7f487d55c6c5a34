/*
 * Checks FileUtils' pure helpers on fixed inputs, then two parts of the phone's file screen under
 * Robolectric: the intent that openFile starts and LocalFileActivity's list order for each sort
 * value. The sort test makes folders and files under external storage's Music and sets their
 * modification times. After each refresh it reads the visible rows back from the RecyclerView.
 */
package com.fenvitor.mosaic_mini.util

import android.content.Intent
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.fenvitor.mosaic_mini.Host
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.activity.LocalFileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/** The rules the phone's file screen rests on. */
@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {

    @Test
    fun checkFileName() {
        // Accepted names are 2 to 255 characters; "a" has one.
        assertFalse("one character", FileUtils.checkFileName("a"))
        assertTrue(FileUtils.checkFileName("ab"))
        assertTrue("inner space", FileUtils.checkFileName("my photo.jpg"))
        assertFalse("trailing dot", FileUtils.checkFileName("photo."))
        assertFalse("trailing space", FileUtils.checkFileName("photo "))
        // Each of the nine forbidden characters is refused when it sits between two allowed ones.
        for (c in "\\/:*?\"<>|") {
            assertFalse("forbidden $c", FileUtils.checkFileName("a${c}b"))
        }
        // The upper bound is inclusive: 255 passes and 256 fails.
        assertTrue(FileUtils.checkFileName("x".repeat(255)))
        assertFalse("over 255", FileUtils.checkFileName("x".repeat(256)))
    }

    @Test
    fun getUniqueFile() {
        val dir = Environment.getExternalStorageDirectory()
        File(dir, "a.b.txt").writeText("1")
        File(dir, "a.b(1).txt").writeText("2")
        // Only the last dot splits the name from the extension: with a.b.txt and a.b(1).txt
        // present, counting from 1 gives a.b(2).txt.
        assertEquals("a.b(2).txt", FileUtils.getUniqueFile(File(dir, "a.b.txt"), 1).name)
        // With no extension, the number goes at the end.
        assertEquals("readme(1)", FileUtils.getUniqueFile(File(dir, "readme"), 1).name)
    }

    @Test
    fun formatFileSize() {
        // Values below 1024 stay in bytes; each unit divides by 1024 more and keeps two decimals:
        // 1536/1024 gives 1.50K, and 2621440/1048576 gives 2.50M.
        assertEquals("1023.00B", FileUtils.FormatFileSize(1023))
        assertEquals("1.00K", FileUtils.FormatFileSize(1024))
        assertEquals("1.50K", FileUtils.FormatFileSize(1536))
        assertEquals("2.50M", FileUtils.FormatFileSize(5L * 512 * 1024))
        assertEquals("5.00G", FileUtils.FormatFileSize(5L * 1024 * 1024 * 1024))
    }

    @Test
    fun mimeTypeAndIcon() {
        assertEquals("image/*", FileUtils.getMIMEType("IMG_1.JPG"))
        assertEquals("text/plain", FileUtils.getMIMEType("clip.mp4.txt"))
        assertEquals("*/*", FileUtils.getMIMEType("README"))
        assertEquals("*/*", FileUtils.getMIMEType("data.xyz"))

        // Icons follow the same rule, falling back to file_other.
        assertEquals(R.mipmap.file_pic, FileUtils.getIconByFileName("IMG_1.PNG"))
        assertEquals(R.mipmap.file_music, FileUtils.getIconByFileName("song.mp3"))
        assertEquals(R.mipmap.file_video, FileUtils.getIconByFileName("clip.mkv"))
        assertEquals(R.mipmap.file_doc, FileUtils.getIconByFileName("notes.docx"))
        assertEquals(R.mipmap.file_other, FileUtils.getIconByFileName("README"))
        assertEquals(R.mipmap.file_other, FileUtils.getIconByFileName("data.xyz"))
    }

    /** A file opened from outside an activity, as from the application, starts its viewer in a new task. */
    @Test
    fun openFileFromTheApplication() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(Environment.getExternalStorageDirectory(), "Download/open.txt")
        file.parentFile!!.mkdirs()
        file.writeText("open")
        FileUtils.openFile(file, app, false)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Read-URI permission is granted with it, so the viewer can open the file.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 && intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /** The phone's list: folders first, then the order SPUtils' sort holds (0..3). */
    @Test
    fun localSortOrders() {
        val music = File(Environment.getExternalStorageDirectory(), "Music")
        val names = listOf("y", "z", "a.txt", "B.txt")
        // Seconds, multiplied by 1000 below for setLastModified: among the folders z (2000) is
        // newer than y (1000), and among the files a.txt (9000) is newer than B.txt (3000).
        val times = listOf(1000L, 2000L, 9000L, 3000L)
        for (name in names) {
            val file = File(music, name)
            if (name.contains(".")) file.apply { parentFile.mkdirs() }.writeText(name) else file.mkdirs()
        }
        names.forEachIndexed { i, name -> File(music, name).setLastModified(times[i] * 1000) }
        val controller = Robolectric.buildActivity(LocalFileActivity::class.java).setup()
        val a = controller.get()
        a.findViewById<View>(R.id.folder_music).performClick()
        // Folders come first in every order. Sort 0 orders names ascending, ignoring case (a.txt
        // before B.txt); sort 1 descending; sort 2 newest first; sort 3 oldest first.
        val expected = listOf(
                listOf("y", "z", "a.txt", "B.txt"),
                listOf("z", "y", "B.txt", "a.txt"),
                listOf("z", "y", "a.txt", "B.txt"),
                listOf("y", "z", "B.txt", "a.txt"))
        for (sort in 0..3) {
            SPUtils().setSort(sort)
            a.onOptionsItemSelected(RoboMenuItem(R.id.action_refresh))
            // The wait's result is not asserted; the next line's assertion names the failing sort.
            Host.waitFor(10) { rows(a) == expected[sort] }
            assertEquals("sort $sort", expected[sort], rows(a))
        }
        controller.destroy()
    }

    private fun rows(a: LocalFileActivity): List<String> {
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // childCount counts only the row views attached to the list.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.atom_name).text.toString() }
    }
}
