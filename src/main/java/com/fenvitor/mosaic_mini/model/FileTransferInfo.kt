package com.fenvitor.mosaic_mini.model

import java.io.File

/**
 * One local file to copy and the local folder it goes into.
 */
class FileTransferInfo {
    var orgFile: File? = null
    var tarFolder: File? = null
}
