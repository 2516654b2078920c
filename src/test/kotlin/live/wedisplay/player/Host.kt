/*
 * Plays the Android host's part for the Robolectric tests and for KioskStart. It provides a fresh
 * process, a network that comes up, a main looper kept turning, a way to launch the player and
 * WebView requests built by hand. startProcess must run before anything uses WorkManager or a
 * provider. The other helpers read and set state through Robolectric shadows.
 */
package live.wedisplay.player

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** The host's part that Robolectric leaves out, for the tests and the start alike. */
object Host {
    /** A new app process: no WorkManager yet, and the manifest's providers created as Android does. */
    @Suppress("UNCHECKED_CAST")
    fun startProcess(app: Application) {
        // Reflection clears these static singletons, so WorkManager and androidx.startup
        // initialize again instead of keeping an instance from an earlier test.
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDelegatedInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        // Each provider listed in the manifest is built and created, so initializers that run
        // through providers do so here too.
        for (provider in app.packageManager.getPackageInfo(app.packageName, flags).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
    }

    /** The device's network is up: validated internet, told to every callback registered so far. */
    fun reportNetworkUp(app: Application) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The shadow must report an active network, or the !! throws.
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // Only callbacks registered by now are told, which is why KioskStart calls this on every
        // loop step.
        for (callback in shadowOf(cm).networkCallbacks) {
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, caps)
        }
    }

    /** Keeps the main looper running, as Android's main thread would, while [step] says to go on. */
    fun runMainLooper(seconds: Long, step: () -> Boolean) {
        // The loop is bounded by wall-clock time, not looper time. Each turn moves looper time on
        // by 50 ms and sleeps 50 ms, so other threads and real sockets can make progress.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end && step()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /** Starts the player as Android starts an activity, and finds its WebView. */
    fun launchPlayer(): Pair<PlayerActivity, WebView> {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        return activity to webViewOf(activity)
    }

    /** The WebView that the player sets as its content view. */
    fun webViewOf(player: PlayerActivity) =
        player.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /** A request as the WebView engine hands it to the WebViewClient. */
    fun webRequest(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            // Every request looks like a subresource request that is never a main frame or a
            // redirect.
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = headers
        }
}
