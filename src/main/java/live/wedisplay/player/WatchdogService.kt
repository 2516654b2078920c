/*
 * Runs a foreground service that checks every five seconds whether to restart PlayerActivity, and
 * starts it when it should. onCreate sets up Prefs, posts a minimum-priority notification, then
 * starts the loop. Each check reads PlayerActivity.isAlive and the crash and relaunch times from
 * Prefs and passes them to shouldWatchdogRelaunch.
 */
package live.wedisplay.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

class WatchdogService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 9999
        private const val CHECK_INTERVAL_MS = 5000L
    }

    private lateinit var prefs: Prefs
    /**
     * Bound to the main looper, so checks run one at a time on the main thread and never overlap.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)

        // Notification channels exist only from API 26; older versions ignore the channel id given
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel("crash_watchdog", "Watchdog", NotificationManager.IMPORTANCE_MIN)
            getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        }

        val notification = NotificationCompat.Builder(this, "crash_watchdog")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("WeDisplay Player")
            .setContentText("Running")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()

        startForeground(NOTIFICATION_ID, notification)
        scheduleCheck()
    }

    // Runs the relaunch check, then reschedules itself.
    private fun scheduleCheck() {
        handler.postDelayed({
            checkAndRelaunch()
            scheduleCheck()
        }, CHECK_INTERVAL_MS)
    }

    private fun checkAndRelaunch() {
        val now = System.currentTimeMillis()
        val alive = PlayerActivity.isAlive
        val crashCount = prefs.crashCount
        val firstCrash = prefs.firstCrashMs
        val lastRelaunch = prefs.lastRelaunchMs
        if (!shouldWatchdogRelaunch(alive, crashCount, firstCrash, lastRelaunch, now)) return
        // Stored before starting the activity, so the next check, five seconds later, sees this
        // relaunch time.
        prefs.lastRelaunchMs = now
        val i = Intent(this, PlayerActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(i)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which restarts the
     * check loop from onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
}
