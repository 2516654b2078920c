/*
 * Keeps one device id across launches: a stored id that is not blank comes back trimmed, and gen
 * runs only when none is stored.
 */
package live.wedisplay.player

/** Returns the trimmed stored id, or a newly generated one; the flag tells whether it was generated. */
internal fun resolveOrCreateDeviceId(stored: String?, gen: () -> String): Pair<String, Boolean> {
    // Whitespace-only or null counts as absent; " ab " gives "ab" to false.
    val existing = stored?.trim().orEmpty()
    return if (existing.isNotEmpty()) {
        existing to false
    } else {
        gen() to true
    }
}
