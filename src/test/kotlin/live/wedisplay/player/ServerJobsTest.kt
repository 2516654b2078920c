/*
 * Robolectric tests against TestServer over real HTTPS on localhost. They cover manifest sync into
 * the offline cache, crash reports from uncaught exceptions and renderer loss, and the APK update
 * check run through WorkManager. Each test starts a fresh process and points Prefs at the server.
 * The work runs on other threads, so awaitRequest turns the main looper until the server logs a
 * matching request.
 */
package live.wedisplay.player

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server = TestServer()

    @Before
    fun startProcess() {
        // Clears the default handler, so one set by an earlier test's player does not carry over.
        Thread.setDefaultUncaughtExceptionHandler(null)
        Host.startProcess(app)
        Prefs(app).serverUrl = server.origin
    }

    @After
    fun stopServer() = server.close()

    private fun awaitRequest(prefix: String): String {
        // Turns the looper for up to 20 seconds of wall time while no request with the prefix has
        // arrived.
        Host.runMainLooper(20) { server.requests.none { it.startsWith(prefix) } }
        // Fails with the whole request log, showing what did arrive.
        return server.requests.firstOrNull { it.startsWith(prefix) } ?: throw AssertionError("no $prefix in ${server.requests}")
    }

    @Test
    fun manifestSyncFetchesListedAssetsUntilAVersionIsWhollyCached() {
        val a = "${server.origin}/media/a.png?screenId=s1"
        val b = "${server.origin}/media/b.mp4"
        // One asset URL is relative and carries a screenId, the other is absolute. Only a is
        // answered at first, so fetching b gets a 404.
        server.answer("/api/player/manifest", """{"version":"v1","assets":[{"url":"/media/a.png?screenId=s1"},{"url":"$b"}]}""")
        server.answer("/media/a.png", "AAA")
        val dir = File(app.filesDir, "wd-cache")
        val cache = OfflineCache(dir, server.origin)

        // A URL listed in no manifest is not answered from the cache.
        assertNull(cache.intercept("GET", "${server.origin}/media/other.png?screenId=s1", null))
        cache.syncManifest()
        // The manifest request carries screenId=s1 and an empty body, as the server logs it.
        assertTrue(server.requests.contains("GET /api/player/manifest?screenId=s1 "))
        assertEquals("AAA", File(dir, cacheKeyFor(a)).readText())
        assertFalse(File(dir, cacheKeyFor(b)).exists())
        // A sync time is recorded even though b failed.
        assertTrue(cache.lastContentSyncMs > 0)

        server.answer("/media/b.mp4", "BBBB")
        // v1 was not wholly cached, so the next sync fetches again and now stores b.
        cache.syncManifest()
        assertEquals("BBBB", File(dir, cacheKeyFor(b)).readText())

        File(dir, cacheKeyFor(a)).delete()
        // Once v1 is wholly cached, a sync of the same version fetches nothing. The deleted file
        // stays missing, and a.png has been asked for only once.
        cache.syncManifest()
        assertFalse(File(dir, cacheKeyFor(a)).exists())
        assertEquals(1, server.requests.count { it.startsWith("GET /media/a.png") })
    }

    @Test
    fun uncaughtExceptionLeavesAReportThatTheNextLaunchPosts() {
        Host.launchPlayer()
        // Calls the handler the launch installed, as the runtime would for an uncaught exception.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val report = JSONObject(Prefs(app).pendingCrashJson!!)
        assertEquals("uncaught_exception", report.getString("type"))
        assertEquals(1, report.getJSONObject("context").getInt("crashCount"))
        val restart = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The restart alarm is set 2 seconds after the crash, in elapsed-realtime time.
        assertEquals(SystemClock.elapsedRealtime() + 2_000L, restart.triggerAtMs)

        Host.launchPlayer()
        // The next launch takes the report out of Prefs and posts it to the server.
        assertNull(Prefs(app).pendingCrashJson)
        assertTrue(awaitRequest("POST /api/player/crash").contains("\"message\":\"boom\""))
    }

    @Test
    fun rendererCrashIsReportedAndRecreatesThePlayerUntilACrashStorm() {
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        fun rendererGone(): WebView {
            val web = Host.webViewOf(player.get())
            // Returning true tells the WebView the app handled the loss, so Android does not kill
            // the app process.
            assertTrue(shadowOf(web).webViewClient.onRenderProcessGone(web, detail))
            shadowOf(Looper.getMainLooper()).idle()
            return web
        }
        val gone = rendererGone()
        assertTrue(awaitRequest("POST /api/player/crash").contains("\"type\":\"render_process_gone\""))
        assertTrue(shadowOf(gone).wasDestroyCalled())
        // A new WebView replaces the destroyed one.
        assertNotSame(gone, Host.webViewOf(player.get()))

        repeat(3) { rendererGone() }
        val last = rendererGone()
        // The fifth loss in a row leaves the same WebView in place: a crash storm stops
        // recreation.
        assertSame(last, Host.webViewOf(player.get()))
    }

    @Test
    fun updateCheckDownloadsANewerApkFromTheServerOnlyAndOffersItForInstall() {
        val apk = "apk bytes".toByteArray()
        server.answer("/u.apk", apk)
        val port = server.origin.substringAfterLast(":")
        server.answer("/api/player/app-version", """{"latest":"1.2.4","apkUrl":"https://127.0.0.1:$port/u.apk"}""")
        val work = WorkManager.getInstance(app)
        fun checkNow() {
            Host.launchPlayer()
            Host.runMainLooper(30) {
                // The network is reported on every turn, so callbacks registered after the launch
                // hear it.
                Host.reportNetworkUp(app)
                val runs = work.getWorkInfosForUniqueWork("apk_update_check_now").get()
                // Keeps looping until the unique work exists and all of its runs have finished.
                runs.isEmpty() || !runs.all { it.state.isFinished }
            }
        }
        checkNow()
        assertTrue(server.requests.any { it.startsWith("GET /api/player/app-version") })
        assertFalse(server.requests.any { it.startsWith("GET /u.apk") })

        server.answer("/api/player/app-version", """{"latest":"1.2.4","apkUrl":"${server.origin}/u.apk"}""")
        checkNow()
        // Drains the started activities to find the install intent.
        val install = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
        assertArrayEquals(apk, File(app.cacheDir, "apk_updates/update.apk").readBytes())
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The APK is offered through the app's FileProvider authority and can be read back through
        // the content resolver.
        assertEquals("live.wedisplay.player.fileprovider", install!!.data!!.authority)
        assertArrayEquals(apk, app.contentResolver.openInputStream(install!!.data!!)!!.use { it.readBytes() })

        // With the installed version equal to latest, no update is taken, so u.apk has still been
        // requested only once.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2.4"
        checkNow()
        assertEquals(1, server.requests.count { it.startsWith("GET /u.apk") })
    }
}
