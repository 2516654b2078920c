/*
 * Robolectric tests of the app's Android-side flow. They cover setup leading to the player, the
 * page load with injected device globals, the JavaScript bridge and the kiosk lock, answers from
 * the offline cache, the telemetry tick and the watchdog service. Each test starts a fresh process
 * through Host.startProcess. It then drives activities, WebView shadows and the main looper by
 * hand, and reads results back from Prefs and the shadows.
 */
package live.wedisplay.player

import android.app.Application
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so WorkManager and the manifest's providers start anew as they would
     * in a new process.
     */
    @Before
    fun startProcess() {
        Host.startProcess(app)
    }

    @Test
    fun setupScreenStoresResolvedServerAndOpensPlayer() {
        // With no server stored, the player moves on at once, so the test reads the activity it
        // starts next and expects the setup screen.
        val player = Robolectric.buildActivity(PlayerActivity::class.java).create().get()
        val next = shadowOf(player).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, next.component!!.className)

        val setup = Robolectric.buildActivity(SetupActivity::class.java, next).setup().get()
        val field = setup.findViewById<EditText>(R.id.server_url)
        // The field opens with the same default that resolveServerUrl(null) returns.
        assertEquals("https://signage.example", field.text.toString())
        // Save stores what resolveServerUrl makes of this input: the scheme becomes https and the
        // trailing slashes go.
        field.setText("http://host.test//")
        setup.findViewById<Button>(R.id.save).performClick()

        assertEquals("https://host.test", Prefs(app).serverUrl)
        assertEquals(PlayerActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
    }

    @Test
    fun playerLoadsServerPageWithDeviceGlobals() {
        Prefs(app).serverUrl = "https://host.test"
        val (_, web) = Host.launchPlayer()
        assertEquals("https://host.test/player?kiosk=1", shadowOf(web).lastLoadedUrl)
        val deviceId = Prefs(app).deviceId!!
        // A second launch must reuse the stored id, not generate a new one.
        Host.launchPlayer()
        assertEquals(deviceId, Prefs(app).deviceId)

        // The globals are injected when the page starts, so the test calls onPageStarted itself,
        // as the WebView engine would.
        shadowOf(web).webViewClient.onPageStarted(web, shadowOf(web).lastLoadedUrl, null)
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.contains("window.__WD_DEVICE_ID__=\"$deviceId\""))
        assertTrue(js, js.contains("window.__WD_PLAYER_KIND__='android'"))
        assertTrue(js, js.contains("window.__WD_APP_VERSION__=\"1.2.3\""))
    }

    @Test
    fun bridgeKeepsStreamStateAndRestartReloadsWithKioskHeldOff() {
        Prefs(app).serverUrl = "https://host.test"
        val controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        val web = Host.webViewOf(controller.get())
        // setup() resumes the player, and a resumed player is in lock task mode.
        assertTrue(shadowOf(controller.get()).isLockTask)
        val bridge = shadowOf(web).getJavascriptInterface("WDNative") as PlayerActivity.WdNativeBridge

        // The bridge stores the JSON it receives as the same string.
        bridge.setStreamState("{\"state\":\"playing\"}")
        assertEquals("{\"state\":\"playing\"}", Prefs(app).lastStreamStateJson)

        bridge.restart()
        // restart posts its reload to the main looper, so the looper must run before the reload
        // count is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(web).reloadInvocations)
        // After a restart, a pause and resume leave lock task off.
        controller.pause().resume()
        assertFalse(shadowOf(controller.get()).isLockTask)
    }

    @Test
    fun cachedMediaIsAnsweredWholeOrRangedAndOthersPassThrough() {
        Prefs(app).serverUrl = "https://host.test"
        val (activity, web) = Host.launchPlayer()
        val url = "https://host.test/media/clip.mp4"
        // The interceptor serves the file in wd-cache named by cacheKeyFor(url), so writing that
        // file directly skips any download.
        File(activity.filesDir, "wd-cache/" + cacheKeyFor(url)).writeBytes("0123456789".toByteArray())
        val client = shadowOf(web).webViewClient

        val whole = client.shouldInterceptRequest(web, Host.webRequest(url))!!
        assertEquals(200, whole.statusCode)
        assertEquals("video/mp4", whole.mimeType)
        assertEquals("0123456789", whole.data.readBytes().decodeToString())

        // On a 10-byte file, bytes=2-4 parses to 2..4, a length of 3, with the header "bytes
        // 2-4/10".
        val ranged = client.shouldInterceptRequest(web, Host.webRequest(url, headers = mapOf("Range" to "bytes=2-4")))!!
        assertEquals(206, ranged.statusCode)
        assertEquals("bytes 2-4/10", ranged.responseHeaders["Content-Range"])
        assertEquals("234", ranged.data.readBytes().decodeToString())

        // A null result leaves the fetch to the WebView. POST requests and URLs on other origins
        // are never answered from the cache.
        assertNull(client.shouldInterceptRequest(web, Host.webRequest(url, method = "POST")))
        assertNull(client.shouldInterceptRequest(web, Host.webRequest("https://other.test/clip.mp4")))
    }

    @Test
    fun firstTelemetryTickGivesPageCacheAndFreeBytes() {
        Prefs(app).serverUrl = "https://host.test"
        val (_, web) = Host.launchPlayer()
        // Ten seconds of looper time covers the first telemetry tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.__WD_CACHE_BYTES__=0;window.__WD_FREE_BYTES__="))
        // No sync has happened yet, so the last-sync global is left out.
        assertFalse(js, js.contains("__WD_LAST_SYNC__"))
    }

    @Test
    fun watchdogRelaunchesDeadPlayerAtMostOnceIn10Seconds() {
        // Marks the player as not running, so the watchdog finds it dead.
        PlayerActivity.isAlive = false
        val service = Robolectric.buildService(WatchdogService::class.java).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val looper = shadowOf(Looper.getMainLooper())
        // The first check within 5 seconds relaunches the player. The next 5 seconds bring no
        // second launch, since a relaunch needs 10 seconds since the last one.
        looper.idleFor(Duration.ofSeconds(5))
        val launched = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, launched.component!!.className)
        looper.idleFor(Duration.ofSeconds(5))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
