/*
 * Wraps another input stream, forwarding each read to it and reporting to the listener what
 * percentage of the local file's length has been read. The length is read once at construction and
 * stays fixed for the life of the stream.
 */
package com.fenvitor.mosaic_mini.ftp

import com.fenvitor.mosaic_mini.activity.MainActivity
import java.io.File
import java.io.IOException
import java.io.InputStream

class ProgressInputStream(private val inputStream: InputStream, private val listener: MainActivity.UploadToFTPListener, private val localFile: File) : InputStream() {

    private var timestamp: Long = 0

    private var progress: Long = 0

    private val fileSize: Long = localFile.length()

    private var closed: Boolean = false


    @Throws(IOException::class)
    override fun read(): Int {
        return incrementCounterAndUpdateDisplay(inputStream.read())
    }


    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return incrementCounterAndUpdateDisplay(inputStream.read(b, off, len))
    }

    @Throws(IOException::class)
    override fun close() {
        super.close()
        if (closed) {
            throw IOException("already closed")
        }
        closed = true
    }

    private fun incrementCounterAndUpdateDisplay(count: Int): Int {
        if (count > 0) {
            progress += count
        }
        // 最多每500毫秒通知一次进度
        if (System.currentTimeMillis() - timestamp > 500) {
            timestamp = System.currentTimeMillis()
            // This is the integer percentage of bytes read over the file length; an empty file
            // reports 100.
            val i = if (fileSize > 0) (progress * 100 / fileSize).toInt() else 100
            listener.onUploadProgress(i.toLong())
        }

        return count
    }
}
