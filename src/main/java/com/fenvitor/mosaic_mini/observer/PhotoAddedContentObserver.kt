/*
 * Runs on each media-store change and finds the most recently added file across the external image
 * and video tables. It sends that file's path to the handler as message 0 unless the path equals
 * the last one sent. Because the handler is passed to ContentObserver, onChange runs on that
 * handler's thread.
 */
package com.fenvitor.mosaic_mini.observer

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.MediaStore

/**
 * 描述: 监听媒体库新增的照片和视频，把最新文件的路径作为msg.obj发给handler，每个新文件只发一次
 */
class PhotoAddedContentObserver(private val context: Context, private val handler: Handler) : ContentObserver(handler) {

    /**
     * Stops a second send when change callbacks repeat but no newer file has appeared.
     */
    private var lastPath: String? = null

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        var newestPath: String? = null
        var newestDate = -1L
        // The newest row of the image and video tables, by the time it was added.
        for (uri in arrayOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            val cursor = context.contentResolver.query(uri,
                    arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED),
                    null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC") ?: continue
            // Only the first row is read, and the DATE_ADDED DESC order makes it the newest. The
            // strict > keeps the image when the newest image and video share a timestamp.
            if (cursor.moveToFirst() && cursor.getLong(1) > newestDate) {
                newestPath = cursor.getString(0)
                newestDate = cursor.getLong(1)
            }
            cursor.close()
        }

        // If both queries return null or empty results, newestPath stays null and nothing is sent.
        if (newestPath != null && newestPath != lastPath) {
            lastPath = newestPath
            handler.obtainMessage(0, newestPath).sendToTarget()
        }
    }
}
