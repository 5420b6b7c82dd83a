/*
 * Stateless helpers for the gid storage code that move raw bytes between memory and a file path,
 * and that decide whether external storage may be used. The permission check also sends a
 * technical log and a debug log on each call that gets past its empty-input guard.
 */
package com.taptap.sdk.gid.internal

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Process

import com.taptap.sdk.gid.internal.util.TapOpenlogHelper
import com.taptap.sdk.kit.internal.TapLogger

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

internal object FileUtil {
    private const val TAG = "TapGidFileUtil"

    fun createFile(fileByte: ByteArray?, filePath: String?) {
        val file = File(filePath)
        try {
            // The streams are opened inside the try, so a path that cannot be opened is caught as
            // well. use closes the buffered stream, which also closes the file stream.
            val fos = FileOutputStream(file)
            val bos = BufferedOutputStream(fos)
            bos.use { it.write(fileByte) }
        } catch (e: IOException) {
            e.printStackTrace()
            // Removes a partly written file after a failed write.
            file.delete()
        }
    }

    fun deleteFile(filePath: String?): Boolean {
        val file = File(filePath)
        return if (file.exists()) {
            file.delete()
        } else {
            false
        }
    }

    /**
     * Reads the whole file into a buffer sized from the channel length and returns its backing
     * array. A missing file throws FileNotFoundException, which callers see as an IOException.
     */
    fun returnFileByte(filePath: String?): ByteArray {
        FileInputStream(File(filePath)).use { fis ->
            val fc = fis.channel
            val bb = ByteBuffer.allocate(fc.size().toInt())
            fc.read(bb)
            return bb.array()
        }
    }

    fun hasReadWritePermission(context: Context, readOrWritePermission: String?): Boolean {
        // This is true for both null and empty input, so either one returns false before any
        // logging.
        if (readOrWritePermission?.isEmpty() != false) return false
        TapOpenlogHelper.reportTechnicalLog(
            "check_has_read_write_permission",
            mapOf<String, String>("readOrWritePermission" to readOrWritePermission.toString(), "Build.VERSION.SDK" to Build.VERSION.SDK_INT.toString())
        )
        TapLogger.logd(
            TAG,
            "check hasReadWritePermission, readOrWritePermission = $readOrWritePermission, Build.VERSION.SDK = ${Build.VERSION.SDK_INT}"
        )
        return try {
            // Below Android R the named permission is checked for this process. From R on, the
            // name is ignored and only all-files access counts.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                context.checkPermission(
                    readOrWritePermission,
                    Process.myPid(),
                    Process.myUid()
                ) == PackageManager.PERMISSION_GRANTED
            } else {
                Environment.isExternalStorageManager()
            }
        } catch (throwable: Throwable) {
            TapLogger.logd(TAG, throwable)
            false
        }
    }
}
