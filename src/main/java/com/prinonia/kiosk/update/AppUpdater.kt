/*
 * Downloads an APK over HTTP into a fixed file in the app cache and passes it to the platform
 * PackageInstaller as a full-install session. downloadAndInstall runs the two steps in order on
 * the IO dispatcher. A failure in either step is returned inside the Result as an IOException, not
 * thrown. Success only means the session was committed. The install outcome arrives later as a
 * broadcast with ACTION_INSTALL_STATUS.
 */
package com.prinonia.kiosk.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Self-update: downloads the published APK into the app's cache, then hands it to the system
 * installer through a PackageInstaller session.
 */
object AppUpdater {
    /**
     * This is the action of the status broadcast. The intent is limited to this app's package.
     */
    private const val ACTION_INSTALL_STATUS = "com.prinonia.kiosk.INSTALL_STATUS"

    /** [onProgress] gets the bytes read so far and the total, which is -1 when the server does not say. */
    suspend fun downloadAndInstall(
        context: Context,
        url: String,
        onProgress: (read: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // The file name is fixed, so each download overwrites the previous APK in the cache.
        runCatching {
            val apk = File(context.cacheDir, "update.apk")
            download(url, apk, onProgress)
            // Install runs only after the download has finished without throwing.
            install(context, apk)
        }.recoverCatching { throw IOException("Update failed: ${it.message ?: it::class.simpleName}", it) }
    }

    private fun download(url: String, target: File, onProgress: (Long, Long) -> Unit) {
        // Reading responseCode sends the request. Any code other than 200 fails before anything is
        // written to the file.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("download returned HTTP ${connection.responseCode}")
            }
            // The total is -1 when the server sends no length, and it is passed to onProgress
            // unchanged.
            val total = connection.contentLengthLong
            var read = 0L
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // The loop copies 64 KiB chunks until read returns -1. After each chunk it
                    // reports the running total on the IO thread, so onProgress must be safe to
                    // call off the main thread.
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        onProgress(read, total)
                    }
                }
            }
        } finally {
            // The connection is released whether or not the download succeeds.
            connection.disconnect()
        }
    }

    private fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Each update creates a new session, so its id also keys the PendingIntent below.
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { output ->
                apk.inputStream().use { it.copyTo(output) }
                // fsync makes sure the written bytes reach storage before the session is
                // committed.
                session.fsync(output)
            }
            // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
            val status = PendingIntent.getBroadcast(
                context, sessionId, Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // The commit is asynchronous. The session is closed by use right after it.
            session.commit(status.intentSender)
        }
    }
}
