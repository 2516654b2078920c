package live.wedisplay.player

import android.content.Context
import android.content.SharedPreferences

/**
 * Every instance reads the same "wd_player" file, so short-lived instances share state. Setters
 * use apply(): the value is visible in memory at once and written to disk asynchronously.
 */
class Prefs(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("wd_player", Context.MODE_PRIVATE)
    var serverUrl: String?
        get() = prefs.getString("server_url", null)
        set(v) = prefs.edit().putString("server_url", v).apply()

    /** Stable per-device id. */
    var deviceId: String?
        get() = prefs.getString("device_id", null)
        set(v) = prefs.edit().putString("device_id", v).apply()

    /**
     * Together with firstCrashMs this forms the 60 s crash window. A count of 0 means no window is
     * open.
     */
    var crashCount: Int
        get() = prefs.getInt("crash_count", 0)
        set(v) = prefs.edit().putInt("crash_count", v).apply()

    var firstCrashMs: Long
        get() = prefs.getLong("first_crash_ms", 0L)
        set(v) = prefs.edit().putLong("first_crash_ms", v).apply()

    var lastRelaunchMs: Long
        get() = prefs.getLong("last_relaunch_ms", 0L)
        set(v) = prefs.edit().putLong("last_relaunch_ms", v).apply()

    /** JSON crash report waiting to be posted on the next app launch. */
    var pendingCrashJson: String?
        get() = prefs.getString("pending_crash_json", null)
        set(v) = prefs.edit().putString("pending_crash_json", v).apply()

    /** Last stream-state JSON reported by the page, for attaching to crash payloads. */
    var lastStreamStateJson: String?
        get() = prefs.getString("last_stream_state_json", null)
        set(v) = prefs.edit().putString("last_stream_state_json", v).apply()
}
