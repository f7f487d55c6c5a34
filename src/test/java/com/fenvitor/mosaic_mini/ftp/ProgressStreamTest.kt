/*
 * Checks ProgressInputStream and ProgressByteArrayInputStream through the UploadToFTPListener that
 * they call, which here only records each value in reported. The file stream measures progress
 * against the local File and the byte-array stream against the remote FTPFile's size. The tests
 * read from and close the streams directly, with no FTP connection.
 */
package com.fenvitor.mosaic_mini.ftp

import com.fenvitor.mosaic_mini.activity.MainActivity
import org.apache.commons.net.ftp.FTPFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/** The progress the FTP uploads and FTP pastes report while the box reads the stream. */
@RunWith(RobolectricTestRunner::class)
class ProgressStreamTest {
    /**
     * Filled in call order, so tests compare the exact sequence of reports.
     */
    private val reported = ArrayList<Long>()
    private val listener = object : MainActivity.UploadToFTPListener {
        override fun onUploadProgress(uploadSize: Long) {
            reported.add(uploadSize)
        }
    }
    /**
     * A new temp file per test instance; tearDown deletes it.
     */
    private val file = File.createTempFile("progress", ".bin")

    @After
    fun tearDown() {
        file.delete()
    }

    private fun remote(size: Long) = FTPFile().apply { this.size = size }

    @Test
    fun percentOfTheFileSize() {
        file.writeBytes(ByteArray(2048))
        // Reading 512 of the file's 2048 bytes reports 25.
        FileInputStream(file).use { ProgressInputStream(it, listener, file).read(ByteArray(512)) }
        // The paste measures against the box's size of the file, not the buffer it was given.
        ProgressByteArrayInputStream(ByteArray(512), listener, remote(2048)).read(ByteArray(1024))
        // Both report 25: 512 of 2048 bytes each, though the paste's read was given a buffer of
        // 1024.
        assertEquals(listOf(25L, 25L), reported)
    }

    @Test
    fun emptyFileReportsHundred() {
        // A size of zero still reports 100 when the stream reaches its end.
        FileInputStream(file).use { assertEquals(-1, ProgressInputStream(it, listener, file).read()) }
        assertEquals(-1, ProgressByteArrayInputStream(ByteArray(0), listener, remote(0)).read())
        assertEquals(listOf(100L, 100L), reported)
    }

    @Test
    fun secondCloseThrows() {
        // Each stream is closed twice, and only the second close must throw IOException.
        FileInputStream(file).use { input ->
            for (stream in listOf<InputStream>(ProgressInputStream(input, listener, file),
                    ProgressByteArrayInputStream(ByteArray(1), listener, remote(1)))) {
                stream.close()
                try {
                    stream.close()
                    fail("second close of ${stream.javaClass.simpleName}")
                } catch (expected: IOException) {
                }
            }
        }
    }
}
