package com.fenvitor.mosaic_mini.service

import com.fenvitor.mosaic_mini.App
import com.fenvitor.mosaic_mini.Constant
import com.fenvitor.mosaic_mini.model.ServerFile
import com.fenvitor.mosaic_mini.util.FileUtils
import com.fenvitor.mosaic_mini.util.LogUtil
import com.fenvitor.mosaic_mini.util.SPUtils
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import jcifs.smb.SmbFile
import org.cybergarage.http.HTTPRequest
import org.cybergarage.http.HTTPRequestListener
import org.cybergarage.http.HTTPResponse
import org.cybergarage.http.HTTPServerList
import org.cybergarage.http.HTTPStatus

class FileServer: Thread(), HTTPRequestListener {
    var bindIP: String? = null
    var httpPort = 2222
    var httpServerList = HTTPServerList()

    override fun run() {
        super.run()
        var bound = httpServerList.open(httpPort)
        var port = httpPort
        // Tries the next port up to 100 times: if 2222 is taken and 2223 is free, the loop binds
        // 2223 and breaks on the next pass. If nothing binds, the server never starts and
        // FileUtils is left unchanged.
        for (i in 1..100) {
            if (bound) {
                break
            }
            port++
            httpPort = port
            bound = httpServerList.open(httpPort)
        }
        if (bound) {
            httpServerList.addRequestListener(this)
            httpServerList.start()
            FileUtils.setIp(httpServerList.getHTTPServer(0).bindAddress)
            FileUtils.setPort(httpServerList.getHTTPServer(0).bindPort)
        }
    }

    override fun httpRequestRecieved(httpReq: HTTPRequest) {
        var uri = httpReq.uri
        LogUtil.v("FileServer", "encoded uri->" + uri)
        try {
            if (!uri.startsWith(CONTENT_EXPORT_URI)) {
                httpReq.returnBadRequest()
                return
            }
            // A raw "&" ends the path; it is cut before decoding, so an encoded "&" in a name stays.
            val i = uri.indexOf("&")
            if (i != -1) {
                uri = uri.substring(0, i)
            }
            try {
                uri = URLDecoder.decode(uri, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            LogUtil.v("FileServer", "decoded uri->" + uri)
            // A URI shorter than "/smb/" plus one character gets no response at all.
            if (uri.length < 6) {
                return
            }
            val smb = "smb://" + uri.substring(5)
            LogUtil.v("FileServer", "real smb->" + smb)
            // Only files inside the box's shared folder are served, and the app's credentials go
            // to no other place.
            if (!SmbFile(smb).canonicalPath.startsWith("smb://${SPUtils().getServerIP()}/${Constant.SERVER_PUBLIC}")) {
                httpReq.returnBadRequest()
                return
            }

            // App.instance.authentication must be set before requests arrive; a null here throws
            // outside the IOException handler.
            val file = ServerFile(smb, App.instance.authentication!!)

            val contentsize = file.length()
            val contenttype = FileUtils.getMIMEType(file.name)
            val smbFile = file.smbFile
            var inputStream: InputStream? = null
            if (smbFile != null) {
                inputStream = smbFile.getInputStream()
            }
            // A zero-length file, an empty MIME type or a missing SmbFile all produce 400 Bad
            // Request.
            if (contentsize > 0 && contenttype.length > 0 && inputStream != null) {
                val httpRes = HTTPResponse()
                httpRes.setContentType(contenttype)
                httpRes.setStatusCode(HTTPStatus.OK)
                httpRes.setContentLength(contentsize)
                httpRes.setContentInputStream(inputStream)
                httpReq.post(httpRes)
                inputStream.close()
            } else {
                inputStream?.close()
                httpReq.returnBadRequest()
            }

        } catch (e: IOException) {
            e.printStackTrace()
            httpReq.returnResponse(HTTPStatus.INTERNAL_SERVER_ERROR)
        }

    }

    companion object {
        var CONTENT_EXPORT_URI = "/smb"
            private set
    }
}
