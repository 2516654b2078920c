/*
 * Decides, without side effects, whether the watchdog should relaunch the player.
 * shouldWatchdogRelaunch rules out a live activity and a relaunch less than 10 s ago, then hands
 * off to shouldRelaunch for the 60-s crash-window rule. Callers pass in all the counts and
 * timestamps.
 */
package live.wedisplay.player

/**
 * Pure-logic decision: should the watchdog relaunch the PlayerActivity?
 *
 * Rules:
 * - No relaunch if the activity is alive
 * - No relaunch if the relaunch happened within the last 10 s
 * - Otherwise, apply the crash-storm rule in [shouldRelaunch]
 *
 * @param activityAlive  Whether the PlayerActivity is currently running.
 * @param crashCount     Number of crashes in the current 60-s window.
 * @param firstCrashMs   Epoch-ms of the start of the current 60-s window.
 * @param lastRelaunchMs Epoch-ms of the most recent watchdog relaunch (0L = never).
 * @param now            Current epoch-ms (injected for testability).
 */
fun shouldWatchdogRelaunch(
    activityAlive: Boolean,
    crashCount: Int,
    firstCrashMs: Long,
    lastRelaunchMs: Long,
    now: Long,
): Boolean {
    if (activityAlive) return false
    // With lastRelaunchMs = 0 the difference is huge, so this check never blocks. A relaunch at
    // 100_000 with now = 105_000 gives 5_000 < 10_000, so the result is false.
    if (now - lastRelaunchMs < 10_000) return false
    return shouldRelaunch(crashCount, firstCrashMs, now)
}

/**
 * Returns true if the app should be relaunched given the crash count and the
 * timestamp of the first crash in the current window.
 *
 * Rules:
 * - Window expired (> 60 s since first crash): always relaunch.
 * - Window active AND crashCount >= 5: stay idle (crash storm detected).
 * - Window active AND crashCount < 5: relaunch.
 *
 * @param crashCount  Number of crashes recorded in the current 60-s window.
 * @param firstCrashMs Epoch-ms of the start of the current crash window.
 * @param now          Current epoch-ms (injected for testability).
 */
fun shouldRelaunch(crashCount: Int, firstCrashMs: Long, now: Long): Boolean {
    // The comparison is strict, so exactly 60_000 ms still counts as inside the window. With
    // firstCrashMs = 0 and crashCount = 5, now = 30_000 gives false and now = 61_000 gives true.
    if (now - firstCrashMs > 60_000) return true
    // Four crashes in the window still allow a relaunch; a fifth stops it until the window
    // expires.
    return crashCount < 5
}
