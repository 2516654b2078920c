/*
 * Holds the version-comparison, APK-URL host check and WorkManager scheduling helpers that
 * UpdaterWorker relies on, along with the file-name, timeout and authority constants the two
 * share. Dotted version strings go through parse and compare, and isUpdateAvailable and
 * isBelowMinimum wrap compare with a blank-input guard. scheduleUpdateCheck registers a periodic
 * job and a one-shot job, both running UpdaterWorker and both needing a connected network.
 */
package live.wedisplay.player

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Every download goes to this one cache path, so a new download replaces the previous file instead
 * of adding another.
 */
internal const val APK_SUBDIR = "apk_updates"
internal const val APK_FILENAME = "update.apk"
/**
 * Timeouts are in milliseconds, as HttpURLConnection expects; the download read timeout is larger
 * because it covers each read of the APK body.
 */
internal const val CONNECT_TIMEOUT_MS = 10_000
internal const val READ_TIMEOUT_MS = 30_000
internal const val DOWNLOAD_READ_TIMEOUT_MS = 120_000

/**
 * Appended to the package name to form the FileProvider authority, which has to match the app's
 * declared provider for getUriForFile to succeed.
 */
internal const val FILEPROVIDER_AUTHORITY_SUFFIX = ".fileprovider"

private const val UPDATE_WORK_TAG = "apk_update_check"
private const val CHECK_INTERVAL_HOURS = 4L

/** The version name of the app as installed on this device. */
fun installedVersion(ctx: Context): String = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName

/** Returns true if [latest] is a newer version than [current]. Empty [latest] → false. */
fun isUpdateAvailable(current: String, latest: String): Boolean =
    latest.isNotBlank() && compare(current, latest) < 0

/** Returns true if [current] is strictly below [min] (mandatory-update path). */
fun isBelowMinimum(current: String, min: String): Boolean =
    min.isNotBlank() && compare(current, min) < 0

/**
 * Returns true if [apkUrl] is safe to download: must be HTTPS and must share its host
 * with [serverUrl]. False on any parse failure or host mismatch.
 */
fun isSafeApkUrl(apkUrl: String, serverUrl: String): Boolean {
    // Returning early here skips URL parsing, which would throw on blank input.
    if (apkUrl.isBlank() || serverUrl.isBlank()) return false
    return try {
        val url = URL(apkUrl)
        val base = URL(serverUrl)
        // The hosts are compared as exact strings, so an APK on a subdomain of the server host is
        // rejected, and so is any plain-http URL.
        url.protocol == "https" && url.host == base.host
    } catch (_: Exception) { false }
}

/**
 * Enqueues a WorkManager periodic job that polls /api/player/app-version every
 * [CHECK_INTERVAL_HOURS] hours. Requires no constraints beyond an active network.
 *
 * Also enqueues an immediate one-shot check.
 */
fun scheduleUpdateCheck(ctx: Context) {
    // Both requests share this constraint, so neither runs without a connected network.
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    val workManager = WorkManager.getInstance(ctx)

    val periodicRequest = PeriodicWorkRequestBuilder<UpdaterWorker>(
        CHECK_INTERVAL_HOURS, TimeUnit.HOURS
    )
        .setConstraints(constraints)
        .build()
    // KEEP means that if work under this name already exists, the new request is dropped, so
    // calling this on every start does not reset the four-hour cadence.
    workManager.enqueueUniquePeriodicWork(
        UPDATE_WORK_TAG,
        ExistingPeriodicWorkPolicy.KEEP,
        periodicRequest
    )

    // Immediate check — will not downgrade because the isUpdateAvailable /
    // isBelowMinimum guards live in UpdaterWorker.checkForUpdate().
    val immediateRequest = OneTimeWorkRequestBuilder<UpdaterWorker>()
        .setConstraints(constraints)
        .build()
    // REPLACE cancels any queued immediate check under this name, so at most one immediate check
    // is pending at a time.
    workManager.enqueueUniqueWork(
        "apk_update_check_now",
        ExistingWorkPolicy.REPLACE,
        immediateRequest
    )
}

/** Parse a dotted version string into its numeric parts. Non-numeric parts = 0. */
private fun parse(v: String): List<Int> =
    v.split(".").map { it.toIntOrNull() ?: 0 }

/** Returns -1 if a < b, 0 if equal, 1 if a > b. Missing parts count as 0. */
private fun compare(a: String, b: String): Int {
    // Each part is parsed as an integer, so "1.2.x" becomes [1, 2, 0], and "1.10" ranks above
    // "1.9" because 10 > 9.
    val pa = parse(a); val pb = parse(b)
    for (i in 0 until maxOf(pa.size, pb.size)) {
        // For compare("1.2", "1.2.1"), index 2 gives 0 - 1 = -1, so the result is -1.
        val diff = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
        if (diff != 0) return if (diff > 0) 1 else -1
    }
    return 0
}
