/*
 * Keeps one FTPClient as a member and manages its session with the fixed address, port and
 * credentials from Constant. openConnect connects and checks the reply code, then logs in and
 * checks it again. It then configures the client from the server's system type. getFtpClient calls
 * openConnect whenever the client is disconnected or unavailable, so callers should fetch the
 * client through it. closeConnect logs out and disconnects.
 */
package com.fenvitor.mosaic_mini.ftp

import com.fenvitor.mosaic_mini.Constant
import com.fenvitor.mosaic_mini.util.LogUtil
import java.io.IOException
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPClientConfig
import org.apache.commons.net.ftp.FTPReply

class FTPUtil {

    /**
     * FTPClient客户端
     */
    internal var ftpClient: FTPClient? = FTPClient()


    /**
     * Reconnects when the client is not both connected and available. A failed reconnect is logged
     * and its IOException passed on to the caller.
     */
    fun getFtpClient(): FTPClient {
        if (!ftpClient!!.isConnected || !ftpClient!!.isAvailable) {
            try {
                LogUtil.w("FTPUtil.getFtpClient---->", "重新连接！")
                openConnect()
            } catch (e: IOException) {
                e.printStackTrace()
                LogUtil.e("FTPUtil.getFtpClient---->", "获取FTPClient时出错！")
                throw e
            }
        }

        return ftpClient!!
    }

    /**
     * 描述：以成员变量的方式打开FTP并保持连接
     * @throws IOException
     */
    @Throws(IOException::class)
    fun openConnect() {
        if (ftpClient == null) {
            ftpClient = FTPClient()
        }

        // The encoding is set before connecting so that it applies to every command on the control
        // channel, including the login.
        ftpClient!!.controlEncoding = "UTF-8"
        ftpClient!!.connect(Constant.DEFAULT_IP, Constant.DEFAULT_FTP_PORT)
        val replyCode = ftpClient!!.replyCode
        if (!FTPReply.isPositiveCompletion(replyCode)) {//未连接成功
            ftpClient!!.disconnect()
            throw IOException("connect fail: $replyCode")
        } else {
            //登录到FTP服务器
            ftpClient!!.login(Constant.DEFAULT_USERNAME, Constant.DEFAULT_PASSWORD)
            val replyCode2 = ftpClient!!.replyCode

            if (!FTPReply.isPositiveCompletion(replyCode2)) {
                ftpClient!!.disconnect()
                throw IOException("connect fail: $replyCode2")
            }
            val systemType = ftpClient!!.systemType
            // Takes the first space-separated word of the system reply as the parser key; for
            // example, "UNIX Type: L8" gives "UNIX".
            val languageCode = systemType.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            val config = FTPClientConfig(languageCode)
            config.serverLanguageCode = "zh"

            ftpClient!!.configure(config)
            // Passive mode is set here, after connecting, because connecting resets the data
            // connection mode.
            ftpClient!!.enterLocalPassiveMode()
            ftpClient!!.setFileType(FTP.BINARY_FILE_TYPE)
            // This is the socket read timeout in milliseconds; 3600000 ms is one hour.
            ftpClient!!.soTimeout =  3600000
            ftpClient!!.setListHiddenFiles(true)
        }
    }

    /**
     * 描述：以成员变量的方式关闭FTP连接
     * @throws IOException
     */
    @Throws(IOException::class)
    fun closeConnect() {
        // logout needs a live connection and may throw; disconnect runs all the same.
        if (ftpClient != null) {
            try {
                ftpClient!!.logout()
            } finally {
                ftpClient!!.disconnect()
            }
        }
    }
}
