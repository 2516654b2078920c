/*
 * Runs the app in Robolectric against a real server process started from stubs/SignageServer.java.
 * The main loop reports the network up on each step, creates each service and follows each
 * activity intent the app queues, and watches the player's WebView. watchPage calls loadPage
 * whenever the loaded URL or the reload count changes, and asks again for the page's src URLs
 * every 30 seconds. It also prints each new script evaluated in the page. The fields carry this
 * state between loop steps.
 */
package live.wedisplay.player

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.Socket
import java.net.URI

/**
 * The start: runs the app in its host, Robolectric, against the signage-server stand-in
 * (stubs/SignageServer.java, started here on the server's port), as a person starts it on a device.
 * Kept out of the default test run by its name:
 *
 *     mvn -B test -Dtest=KioskStart -Dserver=localhost:8443 -Dseconds=90
 *
 * It does only the host's part (providers, network, activities, services, the WebView engine's page
 * loads) and the person's part (typing the server address on the setup screen), and prints what
 * the app does.
 */
@RunWith(RobolectricTestRunner::class)
class KioskStart {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Only the port part starts and probes the server; the whole text is what gets typed on the
     * setup screen.
     */
    private val server = System.getProperty("server", "localhost:8443")
    /**
     * Keyed by class name, so a service started again gets another startCommand rather than a new
     * instance.
     */
    private val services = mutableMapOf<String, ServiceController<*>>()
    /**
     * player, loadedUrl and reloads decide when watchPage loads the page again. javascript holds
     * the last script printed, and pageUrls and nextReplayMs drive the replays.
     */
    private var player: WebView? = null
    private var loadedUrl: String? = null
    private var reloads = 0
    private var javascript: String? = null
    private var pageUrls = listOf<String>()
    private var nextReplayMs = 0L

    @Test
    fun start() {
        val port = server.substringAfterLast(":")
        val standIn = ProcessBuilder("java", "stubs/SignageServer.java", "port=$port").redirectErrorStream(true).start()
        Thread { standIn.inputStream.bufferedReader().forEachLine(::println) }.apply { isDaemon = true }.start()
        try {
            // Waits up to 60 seconds while a connection to the port still fails.
            Host.runMainLooper(60) { runCatching { Socket("localhost", port.toInt()).close() }.isFailure }
            Host.startProcess(app)
            follow(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            // The step always returns true, so the loop runs for the full number of seconds.
            Host.runMainLooper(System.getProperty("seconds", "45").toLong()) {
                Host.reportNetworkUp(app)
                // Each generateSequence drains its queue until the shadow returns null.
                generateSequence { shadowOf(app).nextStartedService }.forEach { startService(it) }
                generateSequence { shadowOf(app).nextStartedActivity }.forEach { follow(it) }
                player?.let { watchPage(it) }
                true
            }
        } finally {
            standIn.destroy()
        }
    }

    private fun say(text: String) = println("app: $text")

    @Suppress("UNCHECKED_CAST")
    private fun follow(intent: Intent) {
        val component = intent.component
        // Intents for other packages are only printed.
        if (component?.packageName != app.packageName) return say("starts $intent")
        say("screen ${component.shortClassName}")
        val controller = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).create()
        val activity = controller.get()
        // An activity that finishes in onCreate, such as the player with no server set, is taken
        // no further.
        if (activity.isFinishing) return
        // Same lifecycle order as setup(), run only after the isFinishing check.
        controller.start().postCreate(null).resume().visible()
        if (activity is SetupActivity) {
            activity.findViewById<EditText>(R.id.server_url).setText(server)
            say("typed $server on the setup screen and pressed Save")
            activity.findViewById<Button>(R.id.save).performClick()
        } else if (activity is PlayerActivity) {
            player = Host.webViewOf(activity)
            // Clearing loadedUrl makes the next step load the new player's page.
            loadedUrl = null
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun startService(intent: Intent) {
        val name = intent.component!!.className
        say("service started ${intent.component!!.shortClassName}")
        // The start id passed is the number of services held so far.
        services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            .startCommand(0, services.size)
    }

    private fun watchPage(web: WebView) {
        val shadow = shadowOf(web)
        // A changed URL and an extra reload both count as a new page load.
        if (shadow.lastLoadedUrl != loadedUrl || shadow.reloadInvocations != reloads) {
            loadedUrl = shadow.lastLoadedUrl
            reloads = shadow.reloadInvocations
            say("loads $loadedUrl")
            loadPage(web, loadedUrl!!)
        }
        if (System.currentTimeMillis() >= nextReplayMs) {
            // The page shows its media again, as a slideshow or a looping video asks for them anew.
            pageUrls.forEach { request(web, it) }
            nextReplayMs = System.currentTimeMillis() + 30_000
        }
        if (shadow.lastEvaluatedJavascript != javascript) {
            javascript = shadow.lastEvaluatedJavascript
            say("javascript to the page: $javascript")
        }
    }

    /** The WebView engine's part: the page through the client, its start, then the URLs it names. */
    private fun loadPage(web: WebView, url: String) {
        val page = request(web, url)
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        // When the page is not answered from the cache, there is no HTML to scan and the method
        // returns here.
        val html = page?.data?.readBytes()?.decodeToString() ?: return
        // Only double-quoted src attributes are found. Each one is resolved against the page URL,
        // so "/media/a.png" becomes an absolute URL on the server.
        pageUrls = Regex("src=\"([^\"]+)\"").findAll(html).map { URI(url).resolve(it.groupValues[1]).toString() }.toList()
        pageUrls.forEach { request(web, it) }
        nextReplayMs = System.currentTimeMillis() + 30_000
    }

    private fun request(web: WebView, url: String): WebResourceResponse? {
        val response = shadowOf(web).webViewClient.shouldInterceptRequest(web, Host.webRequest(url))
        say(if (response == null) "passes to the network $url"
            else "answers from the cache $url: ${response.statusCode} ${response.mimeType}, " +
                "${response.responseHeaders["Content-Length"]} bytes")
        return response
    }
}
