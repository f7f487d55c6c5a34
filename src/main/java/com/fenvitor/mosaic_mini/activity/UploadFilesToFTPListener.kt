package com.fenvitor.mosaic_mini.activity

import com.fenvitor.mosaic_mini.event.ProgressEvent

/**
 * 用于计算上传数量，更新进度。
 */
class UploadFilesToFTPListener(private val pInfo: ProgressEvent) : MainActivity.UploadToFTPListener {

    /**
     * Publishes the same ProgressEvent instance on every call, with process set to uploadSize,
     * until the transfer is cancelled.
     */
    override fun onUploadProgress(uploadSize: Long) {
        if (MainActivity.subscriber.isUnsubscribed) return
        pInfo.process = uploadSize.toInt()
        MainActivity.subscriber.onNext(pInfo)
    }
}
