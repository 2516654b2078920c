package live.wedisplay.player

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A versioned media cache for the player WebView.
 * GET requests are served from disk where the strategy allows it (with HTTP range support so
 * <video> can seek/scrub cached files); misses are fetched into the cache atomically
 * (`<key>.tmp` → rename). A periodic manifest sync pre-fetches the listed assets and evicts
 * least-recently-used files once the cache exceeds its cap.
 */
class OfflineCache(private val dir: File, private val serverOrigin: String) {
    private val io = Executors.newFixedThreadPool(2)
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val inflight = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var screenId: String? = null
    @Volatile var lastContentSyncMs: Long = 0
        private set
    @Volatile private var lastManifestVersion: String? = null

    init { if (!dir.exists()) dir.mkdirs() }

    private fun fileFor(url: String) = File(dir, cacheKeyFor(url))

    /** Returns a cache-backed response, or null to pass through. */
    fun intercept(method: String, url: String, rangeHeader: String?): android.webkit.WebResourceResponse? {
        if (!method.equals("GET", ignoreCase = true)) return null
        screenIdFromContentUrl(url)?.let { screenId = it }   // learn our screenId for the manifest URL
        return when (cacheStrategyFor(url, serverOrigin)) {
            CacheStrategy.PASS_THROUGH -> null
            CacheStrategy.CACHE_FIRST -> {
                val f = fileFor(url)
                // A zero-length file counts as a miss.
                if (f.exists() && f.length() > 0) responseFromFile(url, f, rangeHeader)
                else { prefetchAsync(url); null }
            }
            CacheStrategy.NETWORK_FIRST -> {
                // Revalidate synchronously, then serve whatever is cached. If the fetch fails
                // (e.g. offline), the last cached copy is served instead.
                fetchToCache(url)
                val f = fileFor(url)
                if (f.exists() && f.length() > 0) responseFromFile(url, f, rangeHeader) else null
            }
        }
    }

    private fun prefetchAsync(url: String) {
        // A URL already being prefetched is skipped; removal in finally lets a failed fetch be
        // retried on the next miss.
        if (!inflight.add(url)) return
        io.execute { try { fetchToCache(url) } finally { inflight.remove(url) } }
    }

    /** Fetch `url` from the network into the cache atomically. Blocks the calling thread. */
    private fun fetchToCache(url: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = true
            }
            // This return still runs the finally block, so the connection is disconnected.
            if (conn.responseCode != 200) return false
            // The download goes to a separate .tmp name so a partial file never appears under the
            // real key; eviction and size totals skip .tmp files.
            val tmp = File(dir, cacheKeyFor(url) + ".tmp")
            conn.inputStream.use { inp -> tmp.outputStream().use { out -> inp.copyTo(out) } }
            tmp.renameTo(fileFor(url))   // rename only on a full, successful download
        } catch (e: Exception) { false } finally { conn?.disconnect() }
    }

    private fun responseFromFile(url: String, f: File, rangeHeader: String?): android.webkit.WebResourceResponse {
        // Eviction reads lastModified as recency, so each serve moves this file to the back of the
        // eviction order.
        f.setLastModified(System.currentTimeMillis())   // LRU touch
        val mime = mimeForUrl(url)
        val enc = encodingForMime(mime)
        val total = f.length()
        val range = parseRange(rangeHeader, total)
        return if (range != null) {
            // For a 1000-byte file and range 100-199 this sends Content-Range "bytes 100-199/1000"
            // with status 206.
            val headers = linkedMapOf(
                "Accept-Ranges" to "bytes",
                "Content-Range" to "bytes ${range.start}-${range.end}/$total",
                "Content-Length" to "${range.length}",
                "Cache-Control" to "public, max-age=31536000, immutable")
            android.webkit.WebResourceResponse(mime, enc, 206, "Partial Content", headers, rangedStream(f, range))
        } else {
            val headers = linkedMapOf(
                "Accept-Ranges" to "bytes",
                "Content-Length" to "$total",
                "Cache-Control" to "public, max-age=31536000, immutable")
            android.webkit.WebResourceResponse(mime, enc, 200, "OK", headers, f.inputStream())
        }
    }

    /** A stream over [f] starting at [range.start], bounded to [range.length] bytes. */
    private fun rangedStream(f: File, range: ByteRange): InputStream {
        val fis = f.inputStream()
        // Seek once before wrapping; all reads then start at the range start.
        fis.channel.position(range.start)
        return object : InputStream() {
            private var remaining = range.length
            override fun read(): Int {
                if (remaining <= 0) return -1
                val b = fis.read(); if (b >= 0) remaining--; return b
            }
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (remaining <= 0) return -1
                // The read is capped at the bytes left so it never passes the range end, even
                // though the file continues.
                val n = fis.read(b, off, minOf(len.toLong(), remaining).toInt())
                if (n > 0) remaining -= n
                return n
            }
            override fun close() = fis.close()
        }
    }

    /** GET a small text resource (the manifest) synchronously; null unless the response is 200. */
    private fun httpGetText(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = true
            }
            if (conn.responseCode != 200) null else conn.inputStream.use { it.bufferedReader().readText() }
        } catch (e: Exception) { null } finally { conn?.disconnect() }
    }

    fun syncManifest() {
        // Until a content URL has revealed the screenId, a sync does nothing.
        val sid = screenId ?: return
        val body = httpGetText("$serverOrigin/api/player/manifest?screenId=$sid") ?: return
        val obj = try { org.json.JSONObject(body) } catch (e: Exception) { return }
        val version = obj.optString("version", "")
        val assets = obj.optJSONArray("assets")
        // An empty version never matches, so a manifest without one always runs the asset pass.
        if (version.isNotEmpty() && version == lastManifestVersion) {   // unchanged → only record the sync
            lastContentSyncMs = System.currentTimeMillis(); return
        }
        // The version is kept only when every listed asset is cached, so a later sync of the same
        // version still fetches what failed this time.
        var complete = true
        if (assets != null) for (i in 0 until assets.length()) {
            val a = assets.optJSONObject(i) ?: continue
            var url = a.optString("url", ""); if (url.isEmpty()) continue
            // Relative URLs get the origin so they map to the same key as the absolute URL seen in
            // intercept.
            if (!url.startsWith("http")) url = "$serverOrigin$url"
            val f = fileFor(url)
            // Only missing or empty files are fetched; files already cached are not revalidated
            // here.
            if ((!f.exists() || f.length() == 0L) && !fetchToCache(url)) complete = false
        }
        if (version.isNotEmpty() && complete) lastManifestVersion = version
        lastContentSyncMs = System.currentTimeMillis()
        evictIfNeeded()
    }

    private fun evictIfNeeded() {
        val files = dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".tmp") } ?: return
        val entries = files.map { CacheEntry(it.name, it.length(), it.lastModified()) }
        val cap = cacheCapBytes(freeBytes())
        for (name in filesToEvict(entries, cap)) File(dir, name).delete()
    }

    /** Periodic manifest sync: first run after 20 s, then every 180 s. */
    fun startManifestSync() {
        // Exceptions are swallowed because a task that throws stops all later scheduled runs.
        scheduler.scheduleWithFixedDelay({ try { syncManifest() } catch (e: Exception) {} }, 20, 180, TimeUnit.SECONDS)
    }

    fun stopManifestSync() { scheduler.shutdownNow() }

    fun cacheSizeBytes(): Long = dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".tmp") }?.sumOf { it.length() } ?: 0L
    fun freeBytes(): Long = try { dir.usableSpace } catch (e: Exception) { 0L }
}
