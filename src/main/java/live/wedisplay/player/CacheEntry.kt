package live.wedisplay.player

/**
 * One cached file: its key, its size in bytes and lastAccessMs, a millisecond timestamp.
 */
data class CacheEntry(val key: String, val size: Long, val lastAccessMs: Long)
