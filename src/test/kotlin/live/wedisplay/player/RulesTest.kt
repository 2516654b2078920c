/*
 * Plain JUnit checks of the pure rule functions, with no Android runtime. Each assertion pairs an
 * input with its expected result, covering server URL resolution, device ids, relaunch throttling,
 * update and APK URL checks, the crash payload shape, Range parsing, eviction and the cap, and
 * cache strategy.
 */
package live.wedisplay.player

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun serverUrlIsResolvedToHttpsWithoutTrailingSlash() {
        // null falls back to the default server. http becomes https, a bare host:port gains https,
        // and surrounding blanks and trailing slashes are dropped.
        assertEquals("https://signage.example", resolveServerUrl(null))
        assertEquals("https://host.test", resolveServerUrl("http://host.test//"))
        assertEquals("https://host.test:8443", resolveServerUrl("host.test:8443/"))
        assertEquals("https://host.test", resolveServerUrl(" https://host.test "))
    }

    @Test
    fun storedDeviceIdIsKeptTrimmedElseGenerated() {
        assertEquals("ab" to false, resolveOrCreateDeviceId(" ab ") { "new" })
        assertEquals("new" to true, resolveOrCreateDeviceId("   ") { "new" })
    }

    @Test
    fun relaunchIsHeldBackWhileAliveRecentOrInACrashStorm() {
        val now = 1_000_000L
        // Last crash 1 second ago: 4 crashes still relaunch but 5 do not. Nine crashes with the
        // last more than 60 seconds ago relaunch.
        assertTrue(shouldRelaunch(4, now - 1_000, now))
        assertFalse(shouldRelaunch(5, now - 1_000, now))
        assertTrue(shouldRelaunch(9, now - 60_001, now))
        // A live player blocks a relaunch. A last launch 9 999 ms ago blocks it while 10 000 ms
        // allows it, and 5 crashes 1 second ago also block it.
        assertFalse(shouldWatchdogRelaunch(true, 0, 0, 0, now))
        assertFalse(shouldWatchdogRelaunch(false, 0, 0, now - 9_999, now))
        assertTrue(shouldWatchdogRelaunch(false, 0, 0, now - 10_000, now))
        assertFalse(shouldWatchdogRelaunch(false, 5, now - 1_000, 0, now))
    }

    @Test
    fun updateIsTakenWhenNewerOrBelowMinimumAndOnlyFromTheServerOverHttps() {
        // Parts compare as numbers, so 10 beats 3. A trailing ".0" is not newer, and an empty
        // latest never counts.
        assertTrue(isUpdateAvailable("1.2.3", "1.2.10"))
        assertFalse(isUpdateAvailable("1.2.3", "1.2.3.0"))
        assertFalse(isUpdateAvailable("1.2.3", ""))
        assertTrue(isBelowMinimum("1.2.3", "1.3"))
        // An empty minimum never holds the app below it.
        assertFalse(isBelowMinimum("1.2.3", ""))
        assertTrue(isSafeApkUrl("https://host.test/app.apk", "https://host.test"))
        // Only https URLs on the server's own host pass. Plain http, another host and text that is
        // not a URL are all refused.
        assertFalse(isSafeApkUrl("http://host.test/app.apk", "https://host.test"))
        assertFalse(isSafeApkUrl("https://evil.test/app.apk", "https://host.test"))
        assertFalse(isSafeApkUrl("not a url", "https://host.test"))
    }

    @Test
    fun crashPayloadLeavesOutMissingFieldsAndDropsMalformedStreamState() {
        // A null message and stack leave those keys out. The malformed stream state "{oops" is
        // dropped, so context keeps only crashCount.
        val bare = JSONObject(CrashReporter.buildCrashPayload("t", "d", "1.2.3", null, null, 2, "{oops", null, null))
        assertFalse(bare.has("message") || bare.has("stack"))
        assertEquals("""{"crashCount":2}""", bare.getJSONObject("context").toString())
        assertEquals("android_native", bare.getString("source"))

        val full = JSONObject(CrashReporter.buildCrashPayload("t", "d", "1.2.3", true, 1, 3, """{"s":1}""", "m", "st"))
        val context = full.getJSONObject("context")
        assertTrue(context.getBoolean("didCrash"))
        assertEquals(1, context.getInt("rendererPriority"))
        // A valid stream state is nested as an object under "streaming", not kept as a string.
        assertEquals(1, context.getJSONObject("streaming").getInt("s"))
        assertEquals("m", full.getString("message"))
    }

    @Test
    fun rangeHeaderIsParsedWithinTheFile() {
        assertEquals(ByteRange(100, 199), parseRange("bytes=100-199", 1000))
        assertEquals(ByteRange(900, 999), parseRange("bytes=900-", 1000))
        assertEquals(ByteRange(990, 999), parseRange("bytes=-10", 1000))
        assertEquals(ByteRange(0, 999), parseRange("bytes=0-5000", 1000))
        assertNull(parseRange(null, 1000))
        assertNull(parseRange("bytes=1000-", 1000))
        // A comma means several ranges, which are answered whole.
        assertNull(parseRange("bytes=0-1,5-6", 1000))
        assertNull(parseRange("items=0-1", 1000))
        assertNull(parseRange("bytes=x-1", 1000))
        assertNull(parseRange("bytes=5-2", 1000))
    }

    @Test
    fun leastRecentlyUsedFilesAreEvictedDownToTheCap() {
        val entries = listOf(CacheEntry("new", 40, 3), CacheEntry("old", 30, 1), CacheEntry("mid", 30, 2))
        // old (30) and mid (30) go, leaving new at 40, which meets the cap of 40.
        assertEquals(listOf("old", "mid"), filesToEvict(entries, 40))
        assertEquals(emptyList<String>(), filesToEvict(entries, 100))
        // 10 GiB free halves to 5 GiB, which the cap cuts to 2 GiB. 100 bytes free gives 50.
        assertEquals(2L * 1024 * 1024 * 1024, cacheCapBytes(10L * 1024 * 1024 * 1024))
        assertEquals(50L, cacheCapBytes(100))
    }

    @Test
    fun strategyFollowsOriginApiAndMediaType() {
        val origin = "https://host.test"
        assertEquals(CacheStrategy.PASS_THROUGH, cacheStrategyFor("https://cdn.test/a.mp4", origin))
        // Only shares the origin's text as a prefix, so it passes through.
        assertEquals(CacheStrategy.PASS_THROUGH, cacheStrategyFor("https://host.test.evil/a.mp4", origin))
        assertEquals(CacheStrategy.PASS_THROUGH, cacheStrategyFor("$origin/api/player/manifest?screenId=1", origin))
        assertEquals(CacheStrategy.CACHE_FIRST, cacheStrategyFor("$origin/media/a.webm?screenId=1", origin))
        assertEquals(CacheStrategy.NETWORK_FIRST, cacheStrategyFor("$origin/player?kiosk=1", origin))
        assertEquals("1", screenIdFromContentUrl("$origin/media/a.webm?x=2&screenId=1"))
        // An empty screenId value gives null.
        assertNull(screenIdFromContentUrl("$origin/media/a.webm?screenId="))
    }
}
