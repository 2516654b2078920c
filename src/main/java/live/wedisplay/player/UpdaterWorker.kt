/*
 * Runs one update check as a WorkManager coroutine job. It reads the configured server URL,
 * fetches the version JSON over HTTPS and applies isUpdateAvailable and isBelowMinimum. If an
 * update is needed and the APK URL passes the host check, it downloads the APK into the cache and
 * opens the system installer on it. Network work runs on Dispatchers.IO, and any exception ends
 * the run quietly.
 */
package live.wedisplay.player

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Worker that polls /api/player/app-version and downloads + prompts the
 * user to install a new APK when one is available.
 *
 * Scheduled by [scheduleUpdateCheck] via WorkManager.
 */
class UpdaterWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Every path returns success, so WorkManager never retries or backs off after a failed
        // check.
        return try {
            checkForUpdate()
            Result.success()
        } catch (_: Exception) {
            // Non-fatal: the periodic job checks again on its next interval.
            Result.success()
        }
    }

    private suspend fun checkForUpdate() {
        val rawServerUrl = Prefs(applicationContext).serverUrl
        val serverUrl = resolveServerUrl(rawServerUrl)
        // URL(endpoint) throws on an unparseable server URL, and doWork absorbs that exception.
        val endpoint = "$serverUrl/api/player/app-version"

        // Only poll over HTTPS
        if (URL(endpoint).protocol != "https") return

        val json = withContext(Dispatchers.IO) {
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout    = READ_TIMEOUT_MS
            // On an error HTTP status, inputStream throws an IOException, which ends the run, and
            // disconnect still runs in finally.
            try { conn.inputStream.bufferedReader().readText() }
            finally { conn.disconnect() }
        }

        // A malformed body makes JSONObject throw; missing fields default to "", which both
        // version checks treat as meaning no update.
        val obj = JSONObject(json)
        val latest       = obj.optString("latest", "")
        val apkUrl       = obj.optString("apkUrl", "")
        val minSupported = obj.optString("minSupported", "")
        val current      = installedVersion(applicationContext)

        // Either condition alone is enough to continue. For example, with current "2.0", latest ""
        // and minSupported "2.1", only isBelowMinimum is true, and the download still goes ahead.
        if (!isUpdateAvailable(current, latest) && !isBelowMinimum(current, minSupported)) return

        // SSRF guard: downloaded APK URL must match the configured server host
        if (!isSafeApkUrl(apkUrl, serverUrl)) return

        // The prompt is reached only after the whole body has been copied; a download exception
        // skips it.
        val apkFile = downloadApk(apkUrl)
        launchInstallPrompt(apkFile)
    }

    private suspend fun downloadApk(apkUrl: String): File {
        val cacheDir = File(applicationContext.cacheDir, APK_SUBDIR)
        // The return value of mkdirs is ignored; an existing directory is fine.
        cacheDir.mkdirs()
        val apkFile = File(cacheDir, APK_FILENAME)

        withContext(Dispatchers.IO) {
            val conn = URL(apkUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout    = DOWNLOAD_READ_TIMEOUT_MS
            try {
                // outputStream truncates any earlier file at this path, and use closes both
                // streams even if the copy throws.
                conn.inputStream.use { inp -> apkFile.outputStream().use { out -> inp.copyTo(out) } }
            } finally {
                conn.disconnect()
            }
        }
        return apkFile
    }

    private fun launchInstallPrompt(apkFile: File) {
        val authority = applicationContext.packageName + FILEPROVIDER_AUTHORITY_SUFFIX
        // getUriForFile throws if this directory is not covered by the provider's configured
        // paths.
        val uri = FileProvider.getUriForFile(applicationContext, authority, apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed to start an activity from the application context, and the read
            // grant lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        applicationContext.startActivity(intent)
    }
}
