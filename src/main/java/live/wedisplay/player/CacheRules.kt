/*
 * Decides how the player's offline cache treats each URL. cacheStrategyFor sorts a URL by its
 * origin, its path and the MIME type that mimeForUrl guesses from the extension, and cacheKeyFor
 * names the stored file. A served file takes its MIME type from mimeForUrl and its text encoding
 * from encodingForMime, and parseRange turns a Range header into the bytes to send. cacheCapBytes
 * and filesToEvict keep the stored total under a cap by removing the oldest-accessed files first.
 */
package live.wedisplay.player

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest

/**
 * Written as 2L so the product is a Long; 2 * 1024 * 1024 * 1024 in Int arithmetic is 2^31 and
 * overflows.
 */
private const val MAX_CACHE_BYTES = 2L * 1024 * 1024 * 1024

/**
 * Keys are lower case and mimeForUrl lowercases the extension before the lookup, so "CLIP.MP4"
 * still maps to video/mp4.
 */
private val MIME_BY_EXTENSION = mapOf(
    "mp4" to "video/mp4", "webm" to "video/webm", "mp3" to "audio/mpeg",
    "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
    "webp" to "image/webp", "svg" to "image/svg+xml", "woff2" to "font/woff2",
    "js" to "application/javascript", "css" to "text/css", "json" to "application/json",
    "html" to "text/html",
)

/** The cache file name for [url]: the hex SHA-256 of the whole URL. */
fun cacheKeyFor(url: String): String =
    MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/** The `screenId` query parameter of [url]; null when there is none or it is empty. */
fun screenIdFromContentUrl(url: String): String? {
    // A URL that URI cannot parse, or one with no query, gives null. The raw query stays encoded,
    // so an encoded & or = inside a value does not split it before decoding.
    val query = try { URI(url).rawQuery } catch (_: Exception) { null } ?: return null
    // Only the first screenId pair counts, and a bare "screenId" with no "=" gives "" and so null.
    // For example, "x=2&screenId=1" gives "1".
    return query.split("&")
        .firstOrNull { it.substringBefore("=") == "screenId" }
        ?.substringAfter("=", "")
        ?.let { URLDecoder.decode(it, "UTF-8") }
        ?.takeIf { it.isNotEmpty() }
}

/**
 * PASS_THROUGH outside [serverOrigin] and for its live `/api/` data; CACHE_FIRST for media;
 * NETWORK_FIRST for the rest of the origin, so the player page still loads offline.
 */
fun cacheStrategyFor(url: String, serverOrigin: String): CacheStrategy {
    if (!url.startsWith(serverOrigin)) return CacheStrategy.PASS_THROUGH
    val rest = url.substring(serverOrigin.length)
    if (rest.isNotEmpty() && rest[0] !in "/?#") return CacheStrategy.PASS_THROUGH
    if (rest.startsWith("/api/")) return CacheStrategy.PASS_THROUGH
    // A path without an extension becomes text/html, and an unknown extension becomes
    // application/octet-stream, so both fall to NETWORK_FIRST.
    val type = mimeForUrl(url).substringBefore("/")
    return if (type in setOf("video", "audio", "image", "font")) CacheStrategy.CACHE_FIRST
    else CacheStrategy.NETWORK_FIRST
}

/** The MIME type for the extension of [url]'s path; text/html without one. */
fun mimeForUrl(url: String): String {
    // URI.path leaves out the query and fragment, so "/media/a.webm?screenId=1" still ends in
    // "a.webm".
    val path = try { URI(url).path } catch (_: Exception) { null } ?: ""
    val name = path.substringAfterLast("/")
    // A last segment with no dot counts as a page. This includes the empty segment left by a
    // trailing slash.
    if (!name.contains(".")) return "text/html"
    return MIME_BY_EXTENSION[name.substringAfterLast(".").lowercase()] ?: "application/octet-stream"
}

/** "UTF-8" for text types, JavaScript, JSON and SVG; null for binary types. */
fun encodingForMime(mime: String): String? =
    if (mime.startsWith("text/") || mime == "application/javascript" ||
        mime == "application/json" || mime == "image/svg+xml") "UTF-8" else null

/** An inclusive byte range of a file. */
data class ByteRange(val start: Long, val end: Long) {
    /**
     * Both ends are inclusive, so the range 2..4 is 3 bytes.
     */
    val length: Long get() = end - start + 1
}

/**
 * Parses "bytes=a-b", "bytes=a-" and "bytes=-n" within a file of [total] bytes, the end clamped
 * to total - 1. Null (a whole answer) for no header, a malformed or multi-range header, or a
 * range with nothing inside the file.
 */
fun parseRange(rangeHeader: String?, total: Long): ByteRange? {
    val header = rangeHeader?.trim() ?: return null
    if (!header.startsWith("bytes=") || header.contains(",")) return null
    val spec = header.removePrefix("bytes=")
    if (!spec.contains("-")) return null
    val from = spec.substringBefore("-").trim()
    val to = spec.substringAfter("-").trim()
    // The suffix form gives the last n bytes, starting at 0 when n is larger than the file. With
    // total 1000, "-10" gives 990..999.
    val range = if (from.isEmpty()) {
        val n = to.toLongOrNull() ?: return null
        ByteRange(maxOf(total - n, 0), total - 1)
    } else {
        val start = from.toLongOrNull() ?: return null
        // An end past the file is clamped, so "0-5000" on 1000 bytes gives 0..999.
        val end = if (to.isEmpty()) total - 1 else to.toLongOrNull() ?: return null
        ByteRange(start, minOf(end, total - 1))
    }
    // Rejects a start at or past the end ("1000-" on 1000 bytes), a reversed range ("5-2") and a
    // negative start. "bytes=-0" starts at total and so also gives null.
    return if (range.start < 0 || range.start >= total || range.end < range.start) null else range
}

/** Half of the free space, and never more than 2 GiB. */
fun cacheCapBytes(freeBytes: Long): Long = minOf(freeBytes / 2, MAX_CACHE_BYTES)

/** Keys of the least recently used entries whose removal brings the total to [capBytes] or below. */
fun filesToEvict(entries: List<CacheEntry>, capBytes: Long): List<String> {
    // The total starts as the sum of every entry and shrinks as entries are chosen for removal.
    var total = entries.sumOf { it.size }
    val evicted = mutableListOf<String>()
    // Entries are taken in ascending lastAccessMs order, and the loop stops once the running total
    // fits. Example with the cap at 40: new is 40, old is 30, mid is 30, for a total of 100.
    // Dropping old leaves 70, dropping mid leaves 40, and the loop stops.
    for (entry in entries.sortedBy { it.lastAccessMs }) {
        if (total <= capBytes) break
        evicted += entry.key
        total -= entry.size
    }
    return evicted
}
