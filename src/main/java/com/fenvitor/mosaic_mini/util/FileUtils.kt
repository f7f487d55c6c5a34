/*
 * Provides file helpers for storage folders, MIME and icon lookup by extension, name checks, size
 * text, recursive delete, unique names, opening files and downloading server files. Lookups read
 * maps that the object's init block fills on first access. SMB and FTP server files become HTTP
 * URLs, with SMB using the shared ip and port fields. downloadServerFile builds that URL, queues
 * it with DownloadManager and stores a DownloadRecord whose path matches the chosen destination.
 */
package com.fenvitor.mosaic_mini.util

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.support.v4.content.FileProvider
import android.text.TextUtils

import com.afap.utils.NetworkUtil
import com.afap.utils.ToastUtil
import com.fenvitor.mosaic_mini.App
import com.fenvitor.mosaic_mini.Constant
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.activity.DownloadManageActivity
import com.fenvitor.mosaic_mini.greendao.DownloadRecord
import com.fenvitor.mosaic_mini.model.ServerFile

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * 文件有关实用方法类
 *
 */
object FileUtils {
    /**
     * Host for SMB-to-HTTP URLs, set through setIp; getHttpUrlByServerFile may overwrite it with
     * the device's mobile IP.
     */
    private var ip = "127.0.0.1"
    /**
     * Port for SMB-to-HTTP URLs; it stays 0 until setPort is called, so set it before building
     * URLs.
     */
    private var port = 0

    /**
     * Holds the first extension registered for each MIME type, because add never replaces an
     * existing key.
     */
    private val mimeTypeToExtensionMap = HashMap<String, String>()
    /**
     * Holds the last MIME type registered for each lowercase extension; getMIMEType reads it.
     */
    private val extensionToMimeTypeMap = HashMap<String, String>()
    //文件扩展名对应文件Icon的映射
    private val extensisonToIconMap = HashMap<String, Int>()

    fun getIp(): String {
        return ip
    }

    fun setIp(ip: String) {
        this.ip = ip
    }

    fun getPort(): Int {
        return port
    }

    fun setPort(port: Int) {
        this.port = port
    }

    fun getSdSpace(): File {
        return Environment.getExternalStorageDirectory()
    }

    /**
     * Reads volume paths through reflection on StorageManager.getVolumePaths. Only when more than
     * one volume exists does it skip the primary storage path and any path containing "private",
     * returning the first path left. It returns null when nothing remains or when reflection
     * throws.
     */
    fun getExtSDSpace(): File? {
        var rootPath = getSdSpace().absolutePath

        var mStorageManager = App.instance.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        try {
            val paths = ArrayList<String>()
            val m = mStorageManager.javaClass.getMethod("getVolumePaths")
            val volumePaths = m.invoke(mStorageManager) as Array<String>
            if (volumePaths.size > 1) {
                for (item in volumePaths) {
                    if (!TextUtils.equals(item, rootPath) && !item.toLowerCase().contains("private")) {
                        paths.add(item)
                    }
                }
                if (paths.size > 0) {
                    return File(paths[0])
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Each folder getter builds a path under primary external storage and creates missing
     * directories; the mkdirs result is ignored, so the returned File may not exist.
     */
    fun getDcimFolder(): File {
        val sprootFolder = getSdSpace()
        val appFolder = File(sprootFolder, "DCIM")
        if (!appFolder.exists()) {
            appFolder.mkdirs()
        }
        return appFolder
    }

    fun getPhotoFolder(): File {
        val sprootFolder = getSdSpace()
        val photoFolder = File(sprootFolder, "DCIM/Camera")
        if (!photoFolder.exists()) {
            photoFolder.mkdirs()
        }
        return photoFolder
    }

    fun getMusicFolder(): File {
        val sprootFolder = getSdSpace()
        val musicFolder = File(sprootFolder, "Music")
        if (!musicFolder.exists()) {
            musicFolder.mkdirs()
        }
        return musicFolder
    }

    fun getVideoFolder(): File {
        val sprootFolder = getSdSpace()
        val videoFolder = File(sprootFolder, "Movies")
        if (!videoFolder.exists()) {
            videoFolder.mkdirs()
        }
        return videoFolder
    }

    /**
     * Resolves to the public Download folder plus Constant.FOLDER_DOWNLOAD, which is the same
     * place downloadServerFile tells DownloadManager to write.
     */
    fun getDownloadFolder(): File {
        val sprootFolder = getSdSpace()
        val downloadFolder = File(sprootFolder, Environment.DIRECTORY_DOWNLOADS + "/" + Constant.FOLDER_DOWNLOAD)
        if (!downloadFolder.exists()) {
            downloadFolder.mkdirs()
        }
        return downloadFolder
    }

    /**
     * The Ext getters place folders under the path from getExtSDSpace, which can be null.
     */
    fun getExtDCIMFolder(): File {
        val extSPFolder = getExtSDSpace()
        val appFolder = File(extSPFolder, "DCIM")
        if (!appFolder.exists()) {
            appFolder.mkdirs()
        }
        return appFolder
    }

    fun getExtPhotoFolder(): File {
        val extSPFolder = getExtSDSpace()
        val folder = File(extSPFolder, "DCIM/Camera")
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return folder
    }

    fun getExtVideoFolder(): File {
        val extSPFolder = getExtSDSpace()
        val folder = File(extSPFolder, "Movies")
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return folder
    }

    private fun add(mimeType: String, extension: String) {
        if (!mimeTypeToExtensionMap.containsKey(mimeType)) {
            mimeTypeToExtensionMap[mimeType] = extension
        }
        extensionToMimeTypeMap[extension] = mimeType
    }

    private fun getMIMEType(file: File): String {
        val name = file.name
        return getMIMEType(name)
    }

    fun getMIMEType(fileName: String): String {
        val dotPos = fileName.lastIndexOf(".")
        if (dotPos < 0) {
            return "*/*"
        }
        val fileType = fileName.substring(dotPos + 1, fileName.length)
        val type = extensionToMimeTypeMap[fileType.toLowerCase(Locale.getDefault())]
        if (type != null) {
            return type
        }
        return "*/*"
    }

    /**
     * 检查文件名是否有效
     *
     * @param fileName 文件名
     * @return true 合法，false 非法
     */
    fun checkFileName(fileName: String): Boolean {
        // Rejects empty names and names over 255 characters. The regex needs at least two
        // characters. The first character may not be whitespace or one of \ / : * ? " < >, nor a
        // pipe. Middle characters may be a plain space or any other allowed character. The last
        // character follows the same rule as the first and also may not be a dot. So "a b.txt"
        // passes, while "a", " abc" and "abc." fail.
        return if (TextUtils.isEmpty(fileName) || fileName.length > 255 || !fileName.matches(Regex("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$"))) {
            false
        } else true
    }

    /**
     * Uses the same extension parsing as getMIMEType but reads extensisonToIconMap, whose keys
     * differ from the MIME map. Names without a dot or with an unmapped extension get file_other.
     */
    fun getIconByFileName(fileName: String): Int {
        val dotPos = fileName.lastIndexOf(".")
        val default = R.mipmap.file_other
        if (dotPos < 0) {
            return default
        }
        val extension = fileName.substring(dotPos + 1, fileName.length)
        val result = extensisonToIconMap[extension.toLowerCase(Locale.getDefault())]
        return result ?: default
    }

    /**
     * Any exception, including no activity able to view the type, shows a toast and a log line
     * instead of propagating.
     */
    fun openFile(file: File, context: Context, defaultPlayer: Boolean) {
        try {
            val intent = Intent()
            // NEW_TASK is set because the context passed in may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            //设置intent的Action属性
            intent.action = Intent.ACTION_VIEW
            val dataUri: Uri
            //Android N之后需通过FileProvider获取uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //设置intent的Flag属性
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws and the catch path runs.
                dataUri = FileProvider.getUriForFile(context, "com.fenvitor.mosaic_mini.fileProvider", file)
            } else {
                dataUri = Uri.fromFile(file)
            }
            val type = getMIMEType(file)
            intent.setDataAndType(dataUri, type)
            context.startActivity(intent)
        } catch (e: Exception) {
            ToastUtil.showShort(context.getString(R.string.tip_no_activity_openfile))
            LogUtil.e("FileUtils", "打开文件失败")
        }

    }

    /**
     * Chooses the unit by thresholds of 1024 and formats with two decimals. For example 1023 gives
     * "1023.00B", 1536 gives "1.50K" and 5242880 gives "5.00M".
     */
    fun FormatFileSize(fileSize: Long): String {
        //设置保留位数
        val df = DecimalFormat("#0.00")
        val fileSizeString: String
        fileSizeString = if (fileSize < 1024) {
            df.format(fileSize.toDouble()) + "B"
        } else if (fileSize < 1024*1024) {
            df.format(fileSize / 1024.toDouble()) + "K"
        } else if (fileSize < 1024*1024*1024) {
            df.format(fileSize / (1024 * 1024).toDouble()) + "M"
        } else {
            df.format(fileSize / (1024 * 1024 * 1024).toDouble()) + "G"
        }
        return fileSizeString
    }

    /**
     * 删除文件（包括文件夹)
     *
     * @param file
     */
    fun delete(file: File) {
        // Deletes depth first, so children are removed before their directory. Results of each
        // delete call are ignored, and a path that is neither file nor directory is left alone.
        if (file.isFile) {
            file.delete()
            return
        }

        if (file.isDirectory) {
            val childFiles = file.listFiles()
            // listFiles returns null when the directory cannot be read, and that case is handled
            // the same as an empty directory.
            if (childFiles == null || childFiles.isEmpty()) {
                file.delete()
                return
            }
            for (childFile in childFiles) {
                delete(childFile)
            }
            file.delete()
        }
    }

    /**
     * Inserts "(index)" before the last dot, so "a.tar.gz" with index 1 gives "a.tar(1).gz". It
     * retries with index + 1 while the candidate exists. Every attempt starts again from the
     * original name, so suffixes never stack.
     */
    fun getUniqueFile(file: File, index: Int): File {
        val name = file.name
        val newName: String
        newName = if (name.indexOf(".") != -1) {
            val fileName = name.substring(0, name.lastIndexOf("."))
            val nameSuffix = name.substring(name.lastIndexOf("."))
            fileName + "(" + index + ")" + nameSuffix
        } else {
            name + "(" + index + ")"
        }

        val result = File(file.parentFile, newName)
        return if (result.exists()) {
            getUniqueFile(file, index + 1)
        } else result
    }

    /**
     * Directory names are taken to end with a separator, so their last character is dropped and
     * "(index)/" is added, for example "docs/" gives "docs(1)/". Files follow the same naming as
     * getUniqueFile. The candidate is created under dir, and the method returns null if any step
     * throws.
     */
    fun getUniqueServerFile(file: ServerFile, index: Int, dir: ServerFile): ServerFile? {
        val name = file.name
        var newName: String
        try {
            if (file.isFile()) {
                if (name.indexOf(".") != -1) {
                    val fileName = name.substring(0, name.lastIndexOf("."))
                    val nameSuffix = name.substring(name.lastIndexOf("."))
                    newName = fileName + "(" + index + ")" + nameSuffix
                } else {
                    newName = name + "(" + index + ")"
                }
            } else {
                newName = name.substring(0, name.length - 1) + "(" + index + ")" + "/"
            }

            val result = ServerFile(dir, newName)
            return if (result.exists()) {
                getUniqueServerFile(file, index + 1, dir)
            } else result
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Returns an empty string for server file types that are neither SMB nor FTP.
     */
    fun getHttpUrlByServerFile(serverFile: ServerFile): String {
        var httpUrl = ""
        var pathPrx: String
        if (serverFile.type == ServerFile.TYPE_SMB) {
            // When the stored ip lacks this prefix, the device's mobile IP replaces it, and the
            // replacement stays in the shared field for later calls.
            if (!ip.startsWith("192.168.10")) {
                ip = NetworkUtil.getMobileIp(App.instance)
            }
            pathPrx = "http://$ip:$port/smb/"
            var path = serverFile.path
            try {
                path = path.substring(6) // smb://
                path = URLEncoder.encode(path, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            httpUrl = pathPrx + path
            LogUtil.i("FileUtils", "Smb转Http文件地址:" + httpUrl)
        } else if (serverFile.type == ServerFile.TYPE_FTP) {
            // FTP URLs use the fixed Constant.DEFAULT_IP host and a fixed port, not the ip and
            // port fields.
            pathPrx = "http://" + Constant.DEFAULT_IP + ":" + 120
            val path = serverFile.path
            // Only spaces are escaped here. Other reserved characters in the path are left as they
            // are.
            httpUrl = pathPrx + path.replace(" ", "%20")
            LogUtil.i("FileUtils", "FTP文件地址:" + httpUrl)
        }

        return httpUrl
    }

    /**
     * Each call queues one DownloadManager request per file and inserts one DownloadRecord, so a
     * directory produces one record per file found beneath it.
     */
    fun downloadServerFile(serverFile: ServerFile, serverRootPath: String?) {
        if (serverFile.isDirectory) {
            val childFiles = serverFile.listServerFiles()
            // Directories are walked recursively and only files are queued.
            for (file in childFiles) {
                downloadServerFile(file, null)
            }
            return
        }

        val fileName = serverFile.name
        val url = getHttpUrlByServerFile(serverFile)
        // Since Android 10 DownloadManager takes only a standard public folder, so the app's folder
        // goes inside Download.
        val dirType = Environment.DIRECTORY_DOWNLOADS
        val mineType = FileUtils.getMIMEType(fileName)
        val subPath = Constant.FOLDER_DOWNLOAD + "/"
        LogUtil.i("Util", "dirType:$dirType")
        LogUtil.i("Util", "subPath:$subPath")


        val uri = Uri.parse(url)

        val downloadManager = App.instance.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(uri)
        //设置在手机的存放路径以及文件名
        request.setDestinationInExternalPublicDir(dirType + "", subPath + fileName)
        request.setTitle(fileName)
        request.setMimeType(mineType)

        //将下载请求加入下载队列
        val downloadId = downloadManager.enqueue(request)

        // Mirrors the destination given to DownloadManager, the public dirType folder plus subPath
        // and fileName, so the record points where the file is written.
        val savePath = getSdSpace().absolutePath + "/" + dirType + "/" + subPath + fileName

        //记录数据库
        val record = DownloadRecord()
        // The record's ID is the DownloadManager id returned by enqueue, which ties the database
        // row to the queued download.
        record.setID(downloadId)
        record.createTime = System.currentTimeMillis()
        record.url = url
        record.name = fileName
        record.path = savePath
        // New records start in the ready status defined in DownloadManageActivity.
        record.status = DownloadManageActivity.DOWNLOAD_STATUS_READY

        App.instance.daoSession.downloadRecordDao.insert(record)
    }

    /**
     * Runs once on first access to FileUtils, so the maps are filled before any lookup method
     * reads them.
     */
    init {
        add("video/*", "avi")
        add("video/*", "flv")
        add("video/*", "m4v")
        add("video/*", "mkv")
        add("video/*", "mov")
        add("video/*", "mp4")
        add("video/*", "mpg")
        add("video/*", "rm")
        add("video/*", "rmvb")
        add("video/*", "3gp")
        add("video/*", "vob")
        add("video/*", "wmv")

        add("audio/*", "aac")
        add("audio/*", "m4a")
        add("audio/*", "mp3")
        add("audio/*", "mpa")
        add("audio/*", "ogg")
        add("audio/*", "wav")
        add("audio/*", "wma")

        add("image/*", "bmp")
        add("image/*", "gif")
        add("image/*", "jpg")
        add("image/*", "jpeg")
        add("image/*", "png")
        add("image/*", "svg")
        add("image/*", "tiff")

        add("application/msword", "doc")
        add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx")
        add("application/pdf", "pdf")
        add("application/vnd.ms-powerpoint", "ppt")
        add("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx")
        add("text/plain", "txt")
        add("application/vnd.ms-excel", "xls")
        add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx")

        // The apk type lets openFile hand packages to the installer through ACTION_VIEW.
        add("application/vnd.android.package-archive", "apk")

        add("text/css", "css")
        add("text/html", "htm")
        add("text/html", "html")
        add("image/ico", "ico")
        add("application/vnd.ms-powerpoint", "pps")
        add("application/rar", "rar")
        add("application/x-shockwave-flash", "swf")
        add("application/xhtml+xml", "xhtml")
        add("text/xml", "xml")
        add("application/zip", "zip")

        // Icon keys are a separate list from the MIME registrations. Some extensions appear in
        // only one of them, such as "bak" or "log" here and "htm" only in the MIME map.
        extensisonToIconMap["aac"] = R.mipmap.file_other
        extensisonToIconMap["apk"] = R.mipmap.file_other
        extensisonToIconMap["avi"] = R.mipmap.file_video
        extensisonToIconMap["bak"] = R.mipmap.file_other
        extensisonToIconMap["bmp"] = R.mipmap.file_pic
        extensisonToIconMap["cad"] = R.mipmap.file_other
        extensisonToIconMap["cer"] = R.mipmap.file_other
        extensisonToIconMap["css"] = R.mipmap.file_other
        extensisonToIconMap["doc"] = R.mipmap.file_doc
        extensisonToIconMap["docx"] = R.mipmap.file_doc
        extensisonToIconMap["flash"] = R.mipmap.file_video
        extensisonToIconMap["flv"] = R.mipmap.file_video
        extensisonToIconMap["gif"] = R.mipmap.file_pic
        extensisonToIconMap["html"] = R.mipmap.file_other
        extensisonToIconMap["ico"] = R.mipmap.file_pic
        extensisonToIconMap["jpg"] = R.mipmap.file_pic
        extensisonToIconMap["jpeg"] = R.mipmap.file_pic
        extensisonToIconMap["log"] = R.mipmap.file_other
        extensisonToIconMap["m4a"] = R.mipmap.file_other
        extensisonToIconMap["m4v"] = R.mipmap.file_other
        extensisonToIconMap["mkv"] = R.mipmap.file_video
        extensisonToIconMap["mov"] = R.mipmap.file_video
        extensisonToIconMap["mp3"] = R.mipmap.file_music
        extensisonToIconMap["mp4"] = R.mipmap.file_video
        extensisonToIconMap["mpa"] = R.mipmap.file_other
        extensisonToIconMap["mpg"] = R.mipmap.file_other
        extensisonToIconMap["ogg"] = R.mipmap.file_other
        extensisonToIconMap["pdf"] = R.mipmap.file_doc
        extensisonToIconMap["png"] = R.mipmap.file_pic
        extensisonToIconMap["pps"] = R.mipmap.file_other
        extensisonToIconMap["ppt"] = R.mipmap.file_doc
        extensisonToIconMap["pptx"] = R.mipmap.file_doc
        extensisonToIconMap["rar"] = R.mipmap.file_other
        extensisonToIconMap["rm"] = R.mipmap.file_video
        extensisonToIconMap["rmvb"] = R.mipmap.file_video
        extensisonToIconMap["svg"] = R.mipmap.file_pic
        extensisonToIconMap["swf"] = R.mipmap.file_video
        extensisonToIconMap["3gp"] = R.mipmap.file_video
        extensisonToIconMap["tiff"] = R.mipmap.file_pic
        extensisonToIconMap["txt"] = R.mipmap.file_doc
        extensisonToIconMap["vob"] = R.mipmap.file_other
        extensisonToIconMap["wav"] = R.mipmap.file_video
        extensisonToIconMap["wmv"] = R.mipmap.file_video
        extensisonToIconMap["xhtml"] = R.mipmap.file_other
        extensisonToIconMap["xlr"] = R.mipmap.file_other
        extensisonToIconMap["xls"] = R.mipmap.file_doc
        extensisonToIconMap["xlsx"] = R.mipmap.file_doc
        extensisonToIconMap["xml"] = R.mipmap.file_other
        extensisonToIconMap["zip"] = R.mipmap.file_other
    }
}
