/*
 * Exercises ServerFile's FTP paths, listing, filter and delete, some in memory and some against
 * the box on this machine through an FTPUtil connection. Tests that use the box open the
 * connection first and close it in finally. The listing test also removes the folders it created.
 * One query uses SMB with a wrong password to check how exists answers a refusal.
 */
package com.fenvitor.mosaic_mini.model

import com.fenvitor.mosaic_mini.Constant
import com.fenvitor.mosaic_mini.Host
import com.fenvitor.mosaic_mini.ftp.FTPUtil
import jcifs.smb.NtlmPasswordAuthentication
import org.apache.commons.net.ftp.FTPFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The FTP side of ServerFile that the FTP file screen (and the FTP backups) rest on. */
@RunWith(RobolectricTestRunner::class)
class ServerFileTest {

    @Test
    fun childPathsAndParents() {
        val root = ServerFile(null, "/", null, FTPUtil())
        assertNull(root.getParentFile())
        // The two-argument form joins the parent's path and the name; under "/" this gives
        // "/drive1", with a single slash.
        val drive = ServerFile(root, "drive1")
        assertEquals("/drive1", drive.path)
        assertSame(root, drive.getParentFile())
        // The trailing slash of "docs/" is dropped from both path and name.
        val folder = ServerFile(drive, "docs/")
        assertEquals("/drive1/docs", folder.path)
        assertSame(drive, folder.getParentFile())

        // A file made from its path alone builds its parents from that path, up to the root.
        val backup = ServerFile(null, "/drive1/Backups/2024-01-01", null, FTPUtil())
        // Walks getParentFile until it returns null: three parents, the last being "/".
        assertEquals(listOf("/drive1/Backups", "/drive1", "/"),
                generateSequence(backup.getParentFile()) { it.getParentFile() }.map { it.path }.toList())
        // name is the last path segment in each case.
        assertEquals(listOf("drive1", "docs", "2024-01-01"), listOf(drive.name, folder.name, backup.name))
    }

    /** A file made from a folder and a name is deleted; an SMB query that the box refuses answers "missing". */
    @Test
    fun deleteByNameAndARefusedQuery() {
        Host.box("smb")
        // Written straight into the box's directory, so the delete is checked on disk.
        val old = File(Host.boxDir, "ftp/drive1/old.txt")
        old.writeText("old")
        val util = FTPUtil()
        try {
            util.openConnect()
            // Only the parent is given util, whose connection is open here; the child is made from
            // the parent and a name.
            ServerFile(ServerFile(null, "/drive1", null, util), "old.txt").delete()
            assertFalse(old.exists())
        } finally {
            util.closeConnect()
        }
        val wrong = NtlmPasswordAuthentication(Constant.DEFAULT_IP, Constant.DEFAULT_USERNAME, "wrong")
        assertFalse(ServerFile("smb://${Constant.DEFAULT_IP}/${Constant.SERVER_INNERSTORAGE}", wrong).exists())
    }

    @Test
    fun ftpFileFilter() {
        fun entry(name: String, type: Int, size: Long) = FTPFile().apply { this.name = name; this.type = type; this.size = size }
        val entries = listOf(entry("a.txt", FTPFile.FILE_TYPE, 0), entry(".profile", FTPFile.FILE_TYPE, 10),
                entry("docs", FTPFile.DIRECTORY_TYPE, 4096), entry(".", FTPFile.DIRECTORY_TYPE, 4096),
                entry("..", FTPFile.DIRECTORY_TYPE, 4096), entry("gone", FTPFile.DIRECTORY_TYPE, 0),
                entry("link", FTPFile.SYMBOLIC_LINK_TYPE, 10))
        // Of the seven entries, only a.txt, .profile and docs pass: the filter drops "." and "..",
        // a folder of size 0 and the link, yet keeps a hidden file and an empty file.
        assertEquals(listOf("a.txt", ".profile", "docs"), entries.filter { ServerFile.mFTPFileFilter.accept(it) }.map { it.name })
    }

    @Test
    fun listingKeepsDrivesAtRootAndDropsHiddenFolders() {
        Host.box("ftp")
        val other = File(Host.boxDir, "ftp/other")
        val hidden = File(Host.boxDir, "ftp/drive1/System Volume Information")
        val kept = File(Host.boxDir, "ftp/drive1/kept")
        // Each folder gets a file, so it exists and is not empty.
        for (dir in listOf(other, hidden, kept)) File(dir, "x.txt").apply { parentFile.mkdirs() }.writeText("x")
        val util = FTPUtil()
        try {
            util.openConnect()
            val root = ServerFile(null, "/", null, util)
            val drives = root.listServerFiles()
            // At the root only drive1 is listed; "other", made beside it, is left out.
            assertEquals(listOf("/drive1"), drives.map { it.path })
            // Listed drives keep the very root object as their parent.
            assertSame(root, drives[0].getParentFile())
            val names = drives[0].listServerFiles().map { it.name }
            // Inside drive1, kept appears and System Volume Information does not.
            assertEquals(listOf(true, false), listOf(names.contains("kept"), names.contains(hidden.name)))
        } finally {
            util.closeConnect()
            // The folders are removed even when an assertion fails.
            listOf(other, hidden, kept).forEach { it.deleteRecursively() }
        }
    }
}
