/*
 * Wraps a remote file reached over SMB (jcifs) or FTP (Apache Commons Net) behind one object, and
 * the type field picks the branch each operation takes. SMB objects hold an SmbFile and hand their
 * work to it. FTP objects hold a normalized absolute path, an optional FTPFile listing entry, a
 * parent chain and the FTPUtil whose client makes every network call. Listing builds child objects
 * that share the parent's FTPUtil, while mkdirs walks up through parents and delete walks down
 * through children. Metadata is read once at construction and is not refreshed later.
 */
package com.fenvitor.mosaic_mini.model

import android.text.TextUtils
import com.fenvitor.mosaic_mini.App
import com.fenvitor.mosaic_mini.Constant
import com.fenvitor.mosaic_mini.ftp.FTPUtil
import com.fenvitor.mosaic_mini.util.LogUtil
import java.io.IOException
import java.net.MalformedURLException
import java.net.UnknownHostException
import java.util.ArrayList
import jcifs.smb.NtlmPasswordAuthentication
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import jcifs.smb.SmbFileFilter
import org.apache.commons.net.ftp.FTPFile
import org.apache.commons.net.ftp.FTPFileFilter

class ServerFile {
    private val TAG = "ServerFile"

    var isDirectory = false
        private set
    var size: Long = 0
        private set
    private var lastModify: Long = 0
    /**
     * Only used for FTP objects; SMB parents are rebuilt from the SmbFile URL on each
     * getParentFile call.
     */
    private var mParentFile: ServerFile? = null
    var path = ""
        private set
    var name = ""
        private set
    var type = 0
        private set
    var smbFile: SmbFile? = null
        private set
    var ftpFile: FTPFile? = null
        private set
    var ftpUtil: FTPUtil? = null
        private set
    /**
     * Applied in listSmbFiles, so hidden SMB entries never become child objects.
     */
    var mSmbFileFilter = SmbFileFilter { file -> !file.isHidden }


    companion object {
        var TYPE_SMB = 1
            private set
        var TYPE_FTP = 2
            private set

        /**
         * Keeps only plain files and directories, and rejects the "." and ".." entries and any
         * directory whose reported size is 0, before the name checks in listFTPFiles run.
         */
        var mFTPFileFilter = FTPFileFilter { pFTPFile ->
            (pFTPFile.type == FTPFile.FILE_TYPE || pFTPFile.type == FTPFile.DIRECTORY_TYPE)
                    && !(pFTPFile.isDirectory && (TextUtils.equals(pFTPFile.name, ".") || TextUtils.equals(pFTPFile.name, "..")))
                    && !(pFTPFile.isDirectory && pFTPFile.size == 0L)
        }
    }

    // 按父文件夹的类型创建 SMB 或 FTP 文件
    @Throws(MalformedURLException::class, UnknownHostException::class)
    constructor(currentFolder: ServerFile?, fileName: String) {
        // The new child takes the parent's type. A null folder, or one of neither type, matches no
        // branch and leaves type at 0, for which listing returns an empty list and exists returns
        // false.
        if (currentFolder?.type == TYPE_SMB) {
            val smbFile = SmbFile(currentFolder?.smbFile, fileName)
            initSmbFile(smbFile)
        } else if (currentFolder?.type == TYPE_FTP) {
            // The join avoids a doubled slash: folder "/" with "x" gives "/x", while folder "/a"
            // gives "/a/x".
            var currentFolderPath = currentFolder?.path
            if (!TextUtils.equals("/", currentFolderPath)) {
                currentFolderPath += "/"
            }
            initFTPFile(null, "$currentFolderPath$fileName", currentFolder, currentFolder?.ftpUtil)
        }
    }


    constructor(smbFile: SmbFile) {
        initSmbFile(smbFile)
    }

    // 若有 FTPUtil =》FTP
    constructor(ftpFile: FTPFile?, absolutePath: String, parent: ServerFile?, ftpUtil: FTPUtil?) {
        initFTPFile(ftpFile, absolutePath, parent, ftpUtil)
    }

    @Throws(MalformedURLException::class)
    constructor(parent: String, authentication: NtlmPasswordAuthentication) : this(SmbFile(parent, authentication))


    fun getParentFile(): ServerFile? {
        if (type == TYPE_SMB) {
            try {
                // Each call builds a fresh SmbFile from the parent URL with the app-wide
                // authentication, so the result is a new object rather than a stored one.
                val smbFile = SmbFile(this.smbFile!!.parent, App.instance.authentication)
                return ServerFile(smbFile)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                return null
            }
        } else if (type == TYPE_FTP) {
            return mParentFile
        } else return null
    }

    private fun initSmbFile(smbFile: SmbFile) {
        this.type = TYPE_SMB
        this.smbFile = smbFile
        this.lastModify = smbFile.lastModified
        this.path = smbFile.path
        // jcifs reports directory names with a trailing slash, which is stripped here so the name
        // has no slashes.
        this.name = smbFile.name.replace("/", "")
        // If the directory or length query fails, isDirectory and size keep false and 0, while
        // type, path and name are already set.
        try {
            this.isDirectory = smbFile.isDirectory
            this.size = smbFile.length()
        } catch (e: SmbException) {
            LogUtil.e(TAG, "initSmbFile(SmbFile smbFile)")
        }
    }

    private fun initFTPFile(ftpFile: FTPFile?, path: String, parent: ServerFile?, ftpUtil: FTPUtil?) {
        // For example "dir/sub/" becomes "/dir/sub", and a bare "/" keeps its slash because of the
        // length check.
        var pathN = path
        this.type = TYPE_FTP
        // 路径开头没有 /，补上
        if (!pathN.startsWith("/")) pathN = "/$pathN"
        // 去除最后多余的 /
        if (pathN.length > 1 && pathN.endsWith("/")) pathN = pathN.substring(0, pathN.length - 1)
        this.ftpFile = ftpFile
        this.ftpUtil = ftpUtil
        this.path = pathN

        LogUtil.v(TAG, pathN)

        // Without a given parent, the chain is built recursively from the path. "/dir/sub" creates
        // parent "/dir", whose parent is "/" because lastIndexOf gives 0 and the empty substring
        // is normalized to "/". "/" then ends the chain with a null parent.
        if (parent == null) {
            if (TextUtils.equals("/", pathN) || TextUtils.isEmpty(pathN)) {
                mParentFile = parent
            } else {
                val path = pathN.substring(0, pathN.lastIndexOf("/"))
                mParentFile = ServerFile(null, path, null, ftpUtil!!)
            }
        } else {
            mParentFile = parent
        }

        if (ftpFile != null) {
            this.lastModify = ftpFile.timestamp.timeInMillis
            this.isDirectory = ftpFile.isDirectory
            this.size = ftpFile.size
            this.name = ftpFile.name
        } else {
            this.lastModify = 0
            this.isDirectory = false// 无法判断是文件夹，还是文件
            this.size = 0
            this.name = pathN.substring(pathN.lastIndexOf("/") + 1)
        }
    }

    // 无缓存
    fun listServerFiles(): List<ServerFile> {
        if (type == TYPE_SMB) return listSmbFiles();
        else if (type == TYPE_FTP) return listFTPFiles()
        else return ArrayList()
    }

    private fun listSmbFiles(): List<ServerFile> {
        val localFiles = ArrayList<ServerFile>()
        var files: Array<SmbFile>? = null
        try {
            files = smbFile!!.listFiles(mSmbFileFilter)
        } catch (e: SmbException) {
            e.printStackTrace()
            return localFiles
        }
        if (files == null || files.size < 1) {
            return localFiles
        }

        for (file in files) {
            localFiles.add(ServerFile(file))
        }
        return localFiles
    }

    private fun listFTPFiles(): List<ServerFile> {
        val localFiles = ArrayList<ServerFile>()
        var files: Array<FTPFile>? = null
        try {
            // Every child built below shares this object's FTPUtil and gets this object as its
            // parent, so its parent chain needs no path parsing.
            files = ftpUtil!!.getFtpClient().listFiles(path, mFTPFileFilter)
            LogUtil.d(TAG, "遍历文件夹：$path")
        } catch (e: IOException) {
            e.printStackTrace()
            return localFiles
        }
        if (files == null || files.size < 1) {
            return localFiles
        }

        for (file in files) {
            var path = this.path
            if (!TextUtils.equals("/", path)) {
                path += "/"
            }
            val absolutePath = path + file.name

            // 如果包含在 FOLDERS_HIDDEN 里，则去除
            if (Constant.FOLDERS_HIDDEN.contains(file.name)) {
                LogUtil.w(TAG, "剔除默认隐藏文件：" + file.name)
                continue
            }
            // 如果当前文件夹是 '/'，判断首字母是否是 Drive
            if (TextUtils.equals(this.path, "/")
                    && !file.name.startsWith(Constant.FOLDER_FTP_DRIVE_PREFIX, true)) {
                // The prefix match ignores case, and this check only applies when the folder being
                // listed is the root itself.
                LogUtil.w(TAG, "剔除根目录下非Drive开头文件：" + file.name)
                continue
            }

            localFiles.add(ServerFile(file, absolutePath, this, ftpUtil))
        }
        return localFiles
    }

    fun lastModified(): Long {
        return lastModify
    }

    fun exists(): Boolean {
        if (type == TYPE_SMB) {
            try {
                return smbFile!!.exists()
            } catch (e: SmbException) {
                e.printStackTrace()
                try {
                    // An SMB file has no FTP client, so a failed query reports the file as missing.
                    return (ftpUtil?.ftpClient?.listFiles(path)?.size ?: 0) > 0
                } catch (e: IOException) {
                    e.printStackTrace()
                    return false
                }
            }
        } else if (type == TYPE_FTP) {
            try {
                // A path counts as existing when listing it on the server returns at least one
                // entry.
                return ftpUtil?.ftpClient?.listFiles(path)?.size!! > 0
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
        } else {
            return false
        }
    }

    @Throws(IOException::class)
    fun mkdirs() {
        if (type == TYPE_SMB) {
            smbFile!!.mkdirs()
        } else if (type == TYPE_FTP) {
            val parentFile = getParentFile()
            // FTP directory creation does not make intermediate folders, so missing ancestors are
            // created first, recursively, up to the first one that exists or the root, which has none.
            if (parentFile != null && !parentFile.exists()) {
                LogUtil.w(TAG, "父文件夹不存在，先创建：" + parentFile.path)
                parentFile.mkdirs()
            }
            // For "/a/b/c" where only "/a" exists, the recursive call first creates "/a/b" and
            // then this line creates "/a/b/c".
            ftpUtil!!.getFtpClient().makeDirectory(path)
        }
    }

    fun length(): Long {
        return size
    }

    @Throws(IOException::class)
    fun delete() {
        if (type == TYPE_SMB) {
            smbFile!!.delete()
        } else if (type == TYPE_FTP) {
            // isDirectory comes from the FTPFile given at construction, so an object built from a
            // path alone takes the file branch.
            if (isDirectory) {
                deleteFTPDir(this)
            } else {
                ftpUtil!!.getFtpClient().deleteFile(path)
            }
        }
    }

    @Throws(IOException::class)
    private fun deleteFTPDir(dir: ServerFile) {
        // Only children that pass the filters in listFTPFiles are visited. Each directory's
        // contents are deleted depth-first before removeDirectory is called on that directory.
        val files = dir.listServerFiles()
        for (file in files) {
            if (file.isDirectory) {
                deleteFTPDir(file)
            } else if (file.isFile()) {
                LogUtil.d(TAG, "删除文件：${file.path}")
                file.ftpUtil!!.getFtpClient().deleteFile(file.path)
            }
        }
        LogUtil.d(TAG, "子文件已删除，删除文件夹：${dir.path}")
        dir.ftpUtil!!.getFtpClient().removeDirectory(dir.path)
    }

    @Throws(IOException::class)
    fun renameTo(destination: ServerFile) {
        if (type == TYPE_SMB) {
            // The destination is expected to be of the same kind: the SMB branch reads its smbFile
            // and the FTP branch reads its path.
            smbFile!!.renameTo(destination.smbFile)
        } else if (type == TYPE_FTP) {
            ftpUtil!!.getFtpClient().rename(path, destination.path)
        }
    }

    fun isFile(): Boolean {
        return !isDirectory
    }
}
