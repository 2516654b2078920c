package live.wedisplay.player

import android.content.Context

fun resolveServerUrl(stored: String?): String {
    val raw = (stored ?: "").trim()
    val resolved = if (raw.isEmpty()) {
        "https://signage.example"
    } else {
        when {
            raw.startsWith("https://") -> raw
            // An http:// scheme is upgraded to https.
            raw.startsWith("http://") -> "https://" + raw.removePrefix("http://")
            // If scheme is missing entirely, default to https.
            else -> "https://$raw"
        }
    }
    // Removes every trailing slash, so playerUrlFor can append "/player" without doubling it.
    return resolved.trimEnd('/')
}

fun playerUrlFor(serverUrl: String): String = "$serverUrl/player?kiosk=1"

fun playerUrl(ctx: Context): String = playerUrlFor(resolveServerUrl(Prefs(ctx).serverUrl))
