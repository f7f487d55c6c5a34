/*
 * Fixed settings for talking to the box: device type codes, address and ports, default login,
 * share paths and local folder names. FOLDERS_HIDDEN is the only one that can be reassigned.
 */
package com.fenvitor.mosaic_mini

object Constant {
    val DEVICE_TYPE_UNKNOWN = 0
    val DEVICE_TYPE_SMB = 1
    val DEVICE_TYPE_HAME = 2

    /**
     * Read once, when Constant is first used, and falls back to the fixed default.
     */
    val DEFAULT_IP: String = System.getProperty("mosaic.box.ip", "192.168.10.1")
    val DEFAULT_FTP_PORT = 21
    val DEFAULT_PORT = 8660
    val UDP_PORT = 8662
    val DEFAULT_USERNAME = "admin"
    val DEFAULT_PASSWORD = "admin"

    val SERVER_PUBLIC = "Public/"
    val SERVER_INNERSTORAGE = SERVER_PUBLIC + "sda1/"
    val SERVER_USBSTORAGE = SERVER_PUBLIC + "sdb1/"
    val SERVER_BACKUPS = "Backups"

    val FOLDER_DOWNLOAD = "DownloadFromPocketCloud"//本地下载文件夹
    val FOLDER_FTP_DRIVE_PREFIX = "drive"


    var FOLDERS_HIDDEN = arrayOf("System Volume Information")
}
