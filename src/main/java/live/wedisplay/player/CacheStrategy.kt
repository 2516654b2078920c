/*
 * Declares three cache strategy constants; no behavior is attached to them here.
 */
package live.wedisplay.player

enum class CacheStrategy {
    CACHE_FIRST, NETWORK_FIRST, PASS_THROUGH
}
