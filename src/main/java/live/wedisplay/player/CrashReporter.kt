/*
 * Assembles a crash report as a JSON string and sends it by HTTP POST to the server's crash
 * endpoint. Callers pass the string from buildCrashPayload to postCrash, and the object keeps no
 * state between calls. Sending blocks, bounded by the two timeouts, and ordinary exceptions end it
 * quietly.
 */
package live.wedisplay.player

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * Connect and read limits for the crash POST, in milliseconds.
 */
private const val CRASH_CONNECT_TIMEOUT_MS = 10_000

private const val CRASH_READ_TIMEOUT_MS = 15_000

/** Builds native crash reports and posts them to /api/player/crash. */
object CrashReporter {

    fun buildCrashPayload(
        type: String,
        deviceId: String,
        appVersion: String,
        didCrash: Boolean?,
        rendererPriority: Int?,
        crashCount: Int,
        streamStateJson: String?,
        message: String?,
        stack: String?,
    ): String {
        // Null optional values are left out of context entirely, while crashCount is always
        // written.
        val context = JSONObject().apply {
            didCrash?.let { put("didCrash", it) }
            rendererPriority?.let { put("rendererPriority", it) }
            put("crashCount", crashCount)
            streamStateJson?.let {
                // A streaming state that is not a valid JSON object is dropped, so a bad state
                // string never stops the report.
                try {
                    put("streaming", JSONObject(it))
                } catch (_: Exception) { }
            }
        }
        return JSONObject().apply {
            put("deviceId", deviceId)
            put("source", "android_native")
            put("type", type)
            message?.let { put("message", it) }
            stack?.let { put("stack", it) }
            put("appVersion", appVersion)
            put("playerKind", "android")
            put("occurredAt", isoNow())
            put("context", context)
        }.toString()
    }

    fun postCrash(serverUrl: String, payload: String) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL("$serverUrl/api/player/crash")
            if (url.protocol != "https") return
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CRASH_CONNECT_TIMEOUT_MS
                readTimeout = CRASH_READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            // Reading the response code makes the request complete; the code itself is ignored.
            connection.responseCode
            connection.disconnect()
        } catch (e: Exception) {
            connection?.disconnect()
        } catch (e: Throwable) {
            connection?.disconnect()
            throw e
        }
    }

    private fun isoNow(): String {
        // Second precision, formatted in UTC so the literal trailing Z matches the zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return sdf.format(Date())
    }
}
