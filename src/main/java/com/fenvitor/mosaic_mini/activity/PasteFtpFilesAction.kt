/*
 * Copies one server file into another server folder on the FTP connection that MainActivity
 * shares. The whole source is first downloaded into memory, then uploaded from that buffer into
 * the target folder while progress is sent out. The connection's working directory is changed for
 * the upload and set back to "/" afterwards. The single pInfo instance is updated and published
 * again on each progress callback.
 */
package com.fenvitor.mosaic_mini.activity

import com.fenvitor.mosaic_mini.event.ProgressEvent
import com.fenvitor.mosaic_mini.ftp.ProgressByteArrayInputStream
import com.fenvitor.mosaic_mini.model.ServerFileTransferInfo
import com.fenvitor.mosaic_mini.util.LogUtil

import java.io.ByteArrayOutputStream
import java.io.IOException

import rx.functions.Func1

/**
 * Copies one server file into another server folder over the shared FTP client and reports
 * progress through MainActivity.subscriber. When isCut is true, the source is deleted once both the
 * download and the upload have succeeded. Returns null; a failed transfer throws its IOException.
 */
internal class PasteFtpFilesAction(private val activity: MainActivity, private val pInfo: ProgressEvent, private val isCut: Boolean) : Func1<ServerFileTransferInfo, ProgressEvent?> {


    override fun call(info: ServerFileTransferInfo): ProgressEvent? {

        LogUtil.i(activity.tag, "*****--->$info")

        val orgServerFile = info.orgServerFile
        val tarServerFolder = info.tarServerFolder
        // Both paths are stored on pInfo before the transfer, so every progress event published
        // later carries this source/target pair.
        pInfo.orgPath = orgServerFile.path
        pInfo.targetPath = tarServerFolder.path

        val listener = object : MainActivity.UploadToFTPListener {
            override fun onUploadProgress(uploadSize: Long) {
                // uploadSize is narrowed from Long to Int, so counts above Int.MAX_VALUE wrap
                // around.
                pInfo.process = uploadSize.toInt()
                MainActivity.subscriber.onNext(pInfo)
            }

        }

        try {
            val baos = ByteArrayOutputStream()
            // The full file is held in memory before any upload starts. A false result here does
            // not stop the next steps.
            val retrieved = activity.mFTPUtil!!.ftpClient!!.retrieveFile(orgServerFile.path, baos)
            val bytes = baos.toByteArray()
            val pbis = ProgressByteArrayInputStream(bytes, listener, orgServerFile.ftpFile!!)
            activity.mFTPUtil!!.ftpClient!!.changeWorkingDirectory(tarServerFolder.path)
            // Because of the short-circuit, a failed download skips storeFile, so stored stays
            // false and a cut never deletes the source. The bare name works because the working
            // directory is now the target folder.
            val stored = retrieved && activity.mFTPUtil!!.ftpClient!!.storeFile(orgServerFile.name, pbis)
            // 如果是剪切操作，将文件移动完成后，删除原文件
            if (isCut && stored) {
                LogUtil.w(activity.tag, "剪切完毕，删除源文件:\n" + orgServerFile.path)
                orgServerFile.delete()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        } finally {
            // Resetting to root lets the next user of the shared client start from a known
            // directory. runCatching keeps a failure here from replacing an IOException already
            // being thrown.
            runCatching { activity.mFTPUtil!!.ftpClient!!.changeWorkingDirectory("/") }
            if (MainActivity.subscriber.isUnsubscribed) {
                LogUtil.d(activity.tag, "任务被取消，删除未完成目标文件")
                MainActivity.subscriber.onCompleted()
            }
        }
        return null
    }
}
