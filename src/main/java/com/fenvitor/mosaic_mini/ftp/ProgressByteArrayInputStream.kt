/*
 * Wraps an in-memory byte array as an input stream and reports the upload percentage to the
 * listener while it is read, taking the total from the FTPFile's size. Each read passes its count
 * through incrementCounterAndUpdateDisplay. That method adds only positive counts and sends
 * callbacks no more often than every 500 ms.
 */
package com.fenvitor.mosaic_mini.ftp

import com.fenvitor.mosaic_mini.activity.MainActivity
import java.io.ByteArrayInputStream
import java.io.IOException
import org.apache.commons.net.ftp.FTPFile

class ProgressByteArrayInputStream(buf: ByteArray, private val listener: MainActivity.UploadToFTPListener, ftpFile: FTPFile) : ByteArrayInputStream(buf) {

    private var timestamp: Long = 0

    private var progress: Long = 0

    private val fileSize: Long = ftpFile.size

    private var closed: Boolean = false


    override fun read(): Int {
        return incrementCounterAndUpdateDisplay(super.read())
    }


    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return incrementCounterAndUpdateDisplay(super.read(b, off, len))
    }

    @Throws(IOException::class)
    override fun close() {
        super.close()
        // super.close runs before the check, so a second call still reaches it and then throws.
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
            // For example, 512 of 2048 bytes read gives 25, while a size of 0 or less reports 100
            // and avoids dividing by zero.
            val i = if (fileSize > 0) (progress * 100 / fileSize).toInt() else 100

            listener.onUploadProgress(i.toLong())
        }

        return count
    }
}
