/*
 * Describes a transfer request with an action, a cut flag, and two kinds of file lists and
 * targets: one for server files and one for local files. The action is lateinit, so reading it
 * before it is assigned throws UninitializedPropertyAccessException, while the lists and targets
 * stay null unless set.
 */
package com.fenvitor.mosaic_mini.event

import com.fenvitor.mosaic_mini.model.ServerFile
import java.io.File

/**
 * 描述: 处理事件
 */
class TransferTaskEvent {

    /** 动作 */
    lateinit var action: String

    /** 目标Smb文件路径 */
    var targetServerFolder: ServerFile? = null

    /** 服务文件列表 */
    var serverFileList: List<ServerFile>? = null

    /** 目标文件路径 */
    var targetFolder: File? = null

    /** 文件列表 */
    var fileList: List<File>? = null

    /** 标识是否剪切 */
    var isCut: Boolean = false


    companion object {

        /** 上传 */
        val ACTION_UPLOAD: String = "action_upload"

        /** 粘贴文件到文件 */
        val ACTION_PASTEFILE2FILE: String = "action_pastefile2file"

        /** 粘贴SMB文件到SMB文件 */
        val ACTION_PASTESMBFILE2SMBFILE: String = "action_pastesmbfile2smbfile"

        /** 粘贴FTP文件到FTP文件 */
        val ACTION_PASTEFTPFILES2FTPFILES: String = "action_pasteftpfiles2ftpfiles"

        /** 完成 */
        val ACTION_COMPLETED = "action_completed"

    }
}
