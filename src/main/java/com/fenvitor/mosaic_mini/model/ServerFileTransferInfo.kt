package com.fenvitor.mosaic_mini.model

/**
 * One server file to copy and the server folder it goes into.
 */
class ServerFileTransferInfo {
    lateinit var orgServerFile: ServerFile
    lateinit var tarServerFolder: ServerFile
}
