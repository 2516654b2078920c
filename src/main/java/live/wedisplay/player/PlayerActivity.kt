package live.wedisplay.player

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class PlayerActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var cache: OfflineCache

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Install crash handler first — before any other work that could crash.
        setupCrashHandler()

        // Start the watchdog service.
        startWatchdog()

        val prefs = Prefs(this)
        // Only a null URL leads to setup. Setup always saves a resolved, non-null URL, so after
        // the first save this branch is skipped. The early return keeps the rest of onCreate from
        // touching web and cache, which are never assigned on this path.
        if (prefs.serverUrl == null) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }

        // Schedule background auto-update checks.
        scheduleUpdateCheck(this)

        // Keep screen on permanently.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        web = WebView(this)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        web.setBackgroundColor(Color.BLACK)

        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // New ids come from the Android ID, or a random UUID when it is blank or the known shared value.
        val (deviceId, isNewId) = resolveOrCreateDeviceId(prefs.deviceId) {
            if (androidId != null && androidId.isNotBlank() && androidId != "9774d56d682e549c") androidId
            else UUID.randomUUID().toString()
        }
        // Written only for a newly created id. Otherwise Prefs already holds the id that
        // resolveOrCreateDeviceId returned.
        if (isNewId) {
            prefs.deviceId = deviceId
        }

        // JS globals — injected before any page script via
        // DOCUMENT_START_SCRIPT where supported.
        val jsGlobals =
            "window.__WD_DEVICE_ID__=${JSONObject.quote(deviceId)};" +
            "window.__WD_PLAYER_KIND__='android';" +
            "window.__WD_APP_VERSION__=${JSONObject.quote(installedVersion(this))};"

        // jsGlobals embeds the id through JSONObject.quote, so quotes or backslashes in it stay
        // inside one JS string literal.
        val serverUrl = resolveServerUrl(prefs.serverUrl)
        // Allow-list is the exact server origin (scheme + host + port), not a wildcard.
        val allowedOrigin = try {
            val uri = URI(serverUrl)
            val port = if (uri.port != -1) ":${uri.port}" else ""
            "${uri.scheme}://${uri.host}$port"
        } catch (_: Exception) { serverUrl }

        // Post any crash report left pending by the previous session.
        val pendingJson = prefs.pendingCrashJson
        // The report is cleared before posting, so it is sent at most once, even if the post fails
        // or this launch crashes. Posting runs on its own thread to keep network work off the main
        // thread.
        if (pendingJson != null) {
            prefs.pendingCrashJson = null
            Thread { CrashReporter.postCrash(serverUrl, pendingJson) }.start()
        }

        // The cache is given the same origin that the script allow-list uses.
        cache = OfflineCache(File(filesDir, "wd-cache"), allowedOrigin)
        // This must run before loadUrl so the very first page load already gets the globals and
        // request interception.
        setupWebViewClient(web, jsGlobals, setOf(allowedOrigin))

        // Registered before loadUrl so the first page can call WDNative.
        web.addJavascriptInterface(WdNativeBridge(), "WDNative")

        setContentView(web)
        enterImmersive()
        web.loadUrl(playerUrl(this))
        // The first telemetry tick fires 10 s later, and cache is assigned by then.
        startCacheTelemetry()
        cache.startManifestSync()
    }

    inner class WdNativeBridge {
        /**
         * JavascriptInterface methods run on a WebView background thread. That is why LockTask and
         * reload work is moved to the UI thread.
         */
        @JavascriptInterface
        fun restart() {
            runOnUiThread {
                // Suppress re-entering LockTask for 90s so kiosk pinning can be left
                // for the update check.
                suppressKioskUntilMs = System.currentTimeMillis() + 90_000L
                // Best-effort early unpin so update install flow is not blocked by LockTask.
                try { stopLockTask() } catch (_: Exception) {}
                // onResume will not re-pin until 90 000 ms after this call.
                scheduleUpdateCheck(applicationContext)
                // Also reload the WebView immediately so the player comes back quickly.
                try { web.reload() } catch (_: Exception) {}
            }
        }

        @JavascriptInterface
        fun setStreamState(json: String) {
            // Only persists the string, so no UI thread is needed. It is later attached to crash
            // payloads.
            Prefs(applicationContext).lastStreamStateJson = json
        }
    }

    // Injects JS globals into every top-level frame load. Uses
    // DOCUMENT_START_SCRIPT so globals are present before any
    // page script runs — avoids the race where page JS accesses
    // __WD_DEVICE_ID__ inside an onPageStarted handler.
    private fun setupWebViewClient(web: WebView, jsGlobals: String, allowedOrigins: Set<String>) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(web, jsGlobals, allowedOrigins)
            web.webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? = intercept(request)

                override fun onRenderProcessGone(
                    view: WebView?,
                    detail: RenderProcessGoneDetail?
                ): Boolean = handleRenderProcessGone(detail)
            }
        } else {
            // Fallback: inject on onPageStarted (best-effort).
            web.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // Page scripts may already have run by the time this executes, so the globals
                    // can arrive late.
                    web.evaluateJavascript(jsGlobals, null)
                }
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? = intercept(request)

                override fun onRenderProcessGone(
                    view: WebView?,
                    detail: RenderProcessGoneDetail?
                ): Boolean = handleRenderProcessGone(detail)
            }
        }
    }

    /**
     * Every 60 s, evaluate a snippet that updates the window globals:
     *
     *   window.__WD_CACHE_BYTES__ = <bytes>
     *   window.__WD_FREE_BYTES__  = <freeBytes>
     *   window.__WD_LAST_SYNC__   = '<UTC ISO time>'  (only after a content sync)
     */
    private fun startCacheTelemetry() {
        // Each run reschedules itself on the view, so the loop lasts as long as web does.
        val tick = object : Runnable {
            override fun run() {
                try {
                    val js = StringBuilder(
                        "window.__WD_CACHE_BYTES__=${cache.cacheSizeBytes()};" +
                            "window.__WD_FREE_BYTES__=${cache.freeBytes()};"
                    )
                    val lastSyncMs = cache.lastContentSyncMs
                    // A value of 0 means no content sync yet, and __WD_LAST_SYNC__ is then left
                    // unset.
                    if (lastSyncMs > 0L) {
                        // A new formatter is made per tick because SimpleDateFormat is not
                        // thread-safe. Output is UTC with a literal Z suffix.
                        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                        format.timeZone = TimeZone.getTimeZone("UTC")
                        js.append("window.__WD_LAST_SYNC__='").append(format.format(Date(lastSyncMs))).append("';")
                    }
                    web.evaluateJavascript(js.toString(), null)
                } catch (_: Exception) {
                    // Cache stats unavailable — skip this tick.
                }
                // This sits outside the try, so a failed tick still schedules the next one.
                web.postDelayed(this, 60_000L)
            }
        }
        web.postDelayed(tick, 10_000L)  // first tick after 10 s
    }

    /**
     * Handles WebView renderer-process death. Returns `true` to keep the
     * app alive (avoids the default behaviour of killing the host
     * process, which on a single-activity kiosk would leave a black
     * screen). Reports the crash and recreates the activity, with a new
     * WebView, while the relaunch limit allows it.
     */
    private fun handleRenderProcessGone(detail: RenderProcessGoneDetail?): Boolean {
        val prefs = Prefs(this)
        // rendererPriorityAtExit needs API 26, so it is null on older devices.
        val rendererPriority = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            detail?.rendererPriorityAtExit()
        } else {
            null
        }
        // Computed from the stored count before recordCrash() updates it.
        val crashCount = prefs.crashCount + 1
        // Posted off the UI thread, because this callback runs on it.
        Thread {
            val url = resolveServerUrl(prefs.serverUrl)
            val json = CrashReporter.buildCrashPayload(
                "render_process_gone",
                prefs.deviceId ?: "",
                installedVersion(this),
                detail?.didCrash(),
                rendererPriority,
                crashCount,
                prefs.lastStreamStateJson,
                "render process gone",
                null
            )
            CrashReporter.postCrash(url, json)
        }.start()
        recordCrash()
        // Read after recordCrash(), so the updated count and window start are seen.
        val now = System.currentTimeMillis()
        if (shouldRelaunch(prefs.crashCount, prefs.firstCrashMs, now)) {
            // A WebView whose renderer is gone can't be used again, so the activity is recreated
            // with a new one.
            recreate()
        }
        // Always return `true` — the process is still intact (only the
        // renderer died). Returning `false` tells the OS to kill the
        // host, which on a kiosk is worse than recreating.
        return true
    }

    /** Installs a default uncaught-exception handler that records the crash and schedules a restart. */
    private fun setupCrashHandler() {
        // The handler from before any player replaced it, so the chain can hand off and let the
        // process terminate without passing through the handler of an earlier player.
        val previous = systemCrashHandler
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Record crash within the process and persist a pending report
            // that the next launch posts.
            recordCrash()
            val prefs = Prefs(this)
            val now = System.currentTimeMillis()
            try {
                // Stored rather than posted because the process is about to die. The next onCreate
                // posts it.
                prefs.pendingCrashJson = CrashReporter.buildCrashPayload(
                    "uncaught_exception",
                    prefs.deviceId ?: "",
                    installedVersion(this),
                    null,
                    null,
                    prefs.crashCount,
                    prefs.lastStreamStateJson,
                    throwable.message,
                    throwable.stackTraceToString()
                )
            } catch (_: Exception) {}
            if (shouldRelaunch(prefs.crashCount, prefs.firstCrashMs, now)) {
                scheduleRestart()
            }
            // Hand off to the system handler so the process dies cleanly.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Increments the windowed crash counter. Resets it if the 60 s window has expired. */
    private fun recordCrash() {
        val prefs = Prefs(this)
        val now = System.currentTimeMillis()
        // A count of 0, or more than 60 000 ms since firstCrashMs, starts a new window at 1.
        // Example: crashes at 0 s, 30 s and 50 s give 3; one at 70 s resets the count to 1.
        if (prefs.crashCount == 0 || (now - prefs.firstCrashMs) > 60_000L) {
            prefs.firstCrashMs = now
            prefs.crashCount = 1
        } else {
            prefs.crashCount = prefs.crashCount + 1
        }
    }

    /** Schedules a relaunch of PlayerActivity via AlarmManager. */
    private fun scheduleRestart() {
        val alarm = getSystemService(ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, PlayerActivity::class.java).apply {
            // CLEAR_TOP brings an existing PlayerActivity to the top instead of stacking another
            // one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // A fixed request code with FLAG_UPDATE_CURRENT means repeated calls replace one pending
        // restart rather than adding more.
        val pending = PendingIntent.getActivity(
            this,
            RESTART_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val triggerMs = SystemClock.elapsedRealtime() + 2_000L
        // Scheduling failures are swallowed, so the restart is best-effort.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, triggerMs, pending)
            } else {
                alarm.set(AlarmManager.ELAPSED_REALTIME, triggerMs, pending)
            }
        } catch (_: Exception) {}
    }

    private fun startWatchdog() {
        val svc = Intent(this, WatchdogService::class.java)
        try {
            // From API 26, startForegroundService is used for this start instead of startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc)
            else @Suppress("DEPRECATION") startService(svc)
        } catch (_: Exception) {}
    }

    private fun enterImmersive() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        )
    }

    override fun onResume() {
        super.onResume()
        isAlive = true
        // While the restart() window is active, pinning is skipped. The first onResume after it
        // expires pins again.
        if (System.currentTimeMillis() >= suppressKioskUntilMs) {
            try {
                startLockTask()
            } catch (_: Exception) {}
        }
        enterImmersive()
    }

    override fun onPause() {
        super.onPause()
        isAlive = false
        // Do NOT call stopLockTask() on pause — that would exit kiosk mode whenever the Activity
        // visibly backgrounds (Home tap, notification bar, recent apps).
    }

    override fun onDestroy() {
        super.onDestroy()
        // A replaced instance (recreate, configuration change) releases its WebView and sync.
        if (::web.isInitialized) web.destroy()
        if (::cache.isInitialized) cache.stopManifestSync()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus re-applies the immersive flags, since system bars can reappear while
        // focus is elsewhere.
        if (hasFocus) enterImmersive()
    }

    /**
     * Without this override, Back would finish the activity and leave the kiosk.
     */
    override fun onBackPressed() { /* suppress back */ }

    @Volatile
    private var suppressKioskUntilMs: Long = 0L

    /**
     * Called on a WebView background thread. Returning null lets the WebView load from the
     * network. That happens for a request with no URL and for any exception from the cache. A
     * missing method defaults to GET.
     */
    fun intercept(request: WebResourceRequest?): WebResourceResponse? = try {
        // Pass through the Range header verbatim — required for HTML5
        // video seek/scrub.
        val rangeHeader = request?.requestHeaders?.get("Range")
        cache.intercept(
            request?.method ?: "GET",
            request?.url?.toString() ?: return null,
            rangeHeader
        )
    } catch (_: Exception) { null }

    companion object {
        private const val RESTART_REQUEST_CODE = 9998
        private val systemCrashHandler = Thread.getDefaultUncaughtExceptionHandler()

        /** True while PlayerActivity is in the foreground (between onResume and onPause). */
        @Volatile var isAlive: Boolean = false
    }
}
