package live.wedisplay.player

/**
 * One cached item, sized in size units, with lastAccessMs as a millisecond timestamp.
 */
data class CacheEntry(val key: String, val size: Long, val lastAccessMs: Long)
