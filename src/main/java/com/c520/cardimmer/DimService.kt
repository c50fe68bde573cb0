/*
 * Runs a foreground service that draws a translucent full-screen view over other apps and shows
 * the current state in an ongoing notification. Each start command, including the notification's
 * toggle, may flip ENABLED, re-enters the foreground and runs tick. tick calls apply and, while
 * the schedule is on, reschedules itself for each new minute. apply writes ENABLED only when the
 * schedule window is entered or left, then adds, updates or removes the overlay and reposts the
 * notification when its text changed.
 */
package com.c520.cardimmer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager

/** Owns the overlay and keeps the foreground notification up to date. */
class DimService : Service() {
    private lateinit var wm: WindowManager
    private var overlay: View? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null means the schedule is off or has not been evaluated yet. Any non-null result then
     * differs from it, so switching the schedule on writes ENABLED at once.
     */
    private var lastInWindow: Boolean? = null
    /** The last line shown in the notification; it is reposted only when this changes. */
    private var lastNotifText: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(WindowManager::class.java)
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(CHANNEL, L.t("調暗開關", "Dimmer switch"), NotificationManager.IMPORTANCE_LOW)
        ch.setShowBadge(false)
        nm.createNotificationChannel(ch)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = Prefs.of(this)
        if (intent?.action == ACTION_TOGGLE)
            prefs.edit().putBoolean(Prefs.ENABLED, !Prefs.enabled(prefs)).apply()
        lastNotifText = null
        // Runs on every start command, because the service is launched with
        // startForegroundService. From API 34 the special-use service type must also be passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(NOTIF_ID, buildNotification())
        // Removing pending ticks first keeps repeated starts from stacking several minute loops.
        handler.removeCallbacks(tick)
        tick.run()
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        removeOverlay()
        super.onDestroy()
    }

    private val tick = object : Runnable {
        override fun run() {
            apply()
            // While the schedule is on, run again just after the next minute starts.
            if (Prefs.schedule(Prefs.of(this@DimService)))
                // At 12:34:20.300 the remainder is 20,300 ms, so the delay is 60,000 − 20,300 +
                // 500 = 40,200 ms, landing at 12:35:00.500. The extra half second puts the run
                // past the boundary, so nowMinutes already reads the new minute.
                handler.postDelayed(this, 60_000 - System.currentTimeMillis() % 60_000 + 500)
        }
    }

    private fun apply() {
        val p = Prefs.of(this)
        if (Prefs.schedule(p)) {
            val inWin = Prefs.inWindow(Prefs.start(p), Prefs.end(p), Prefs.nowMinutes())
            // Writing only on transitions lets the notification toggle override the schedule until
            // the window is next entered or left, while this service instance lives.
            if (inWin != lastInWindow) p.edit().putBoolean(Prefs.ENABLED, inWin).apply()
            lastInWindow = inWin
        } else {
            lastInWindow = null
        }
        if (Settings.canDrawOverlays(this) && Prefs.shouldDim(p)) {
            // The level is capped at maxPercent so touches still pass through. For example, level
            // 90 with a cap of 80 gives alpha 0.8.
            showOverlay(minOf(Prefs.level(p), Prefs.maxPercent(this)) / 100f)
        } else {
            removeOverlay()
        }
        // Repost the notification only when its text changed.
        val prev = lastNotifText
        // buildNotification stores its text in lastNotifText, so comparing that with the value
        // saved before the call shows whether the text changed.
        val notif = buildNotification()
        if (lastNotifText != prev) getSystemService(NotificationManager::class.java).notify(NOTIF_ID, notif)
    }

    /** Adds the full-screen dimming view, or updates its alpha if it is already shown. */
    private fun showOverlay(alpha: Float) {
        // The not-touchable and not-focusable flags let input reach the apps underneath. The
        // layout flags let the view extend over the system bars.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // Dimming is set through the window alpha rather than the view colour, so
            // updateViewLayout can change it without recreating the view.
            this.alpha = alpha
            // Cover the display cutout area too.
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            title = "CarDimmerOverlay"
        }
        try {
            var v = overlay
            if (v == null) {
                v = View(this).apply {
                    setBackgroundColor(getColor(R.color.overlay))
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
                wm.addView(v, params)
                overlay = v
            } else {
                wm.updateViewLayout(v, params)
            }
        } catch (e: Exception) {
            // The user can revoke the overlay permission at any time.
            Log.w("DimService", "overlay failed", e)
            // Dropping the reference makes the next apply try addView again instead of updating a
            // view the window manager may no longer hold.
            overlay = null
        }
    }

    private fun removeOverlay() {
        // Failures from removeView are ignored, so onDestroy and apply can call this even after
        // the view was lost.
        overlay?.let { runCatching { wm.removeView(it) } }
        overlay = null
    }

    private fun buildNotification(): Notification {
        val p = Prefs.of(this)
        val on = Prefs.enabled(p)
        val text = when {
            // Branches are checked in order. A missing overlay permission outranks every other
            // state, and the scheduled variants show the next switch time taken from start or end.
            !Settings.canDrawOverlays(this) -> L.t("尚未授權，點這裡開啟設定", "Permission needed. Tap to open settings")
            !on && Prefs.schedule(p) -> L.t("已關閉，${Prefs.hhmm(Prefs.start(p))} 自動開啟", "Off. Turns on at ${Prefs.hhmm(Prefs.start(p))}")
            !on -> L.t("已關閉", "Off")
            Prefs.schedule(p) -> L.t("調暗中 ${minOf(Prefs.level(p), Prefs.maxPercent(this))}%（${Prefs.hhmm(Prefs.end(p))} 自動關閉）", "Dimming ${minOf(Prefs.level(p), Prefs.maxPercent(this))}% (turns off at ${Prefs.hhmm(Prefs.end(p))})")
            else -> L.t("調暗中 ${minOf(Prefs.level(p), Prefs.maxPercent(this))}%", "Dimming ${minOf(Prefs.level(p), Prefs.maxPercent(this))}%")
        }
        lastNotifText = text
        val tap = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Request codes 0 and 1 keep the two PendingIntents distinct. The toggle returns through
        // onStartCommand with ACTION_TOGGLE.
        val toggle = PendingIntent.getForegroundService(
            this, 1, Intent(this, DimService::class.java).setAction(ACTION_TOGGLE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_moon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(tap)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_moon),
                    if (on) L.t("關閉", "Turn off") else L.t("開啟", "Turn on"), toggle,
                ).build(),
            )
            .build()
    }

    companion object {
        private const val CHANNEL = "dim"
        private const val NOTIF_ID = 1
        private const val ACTION_TOGGLE = "com.c520.cardimmer.TOGGLE"

        /** Start or update the service from anywhere. Safe to call repeatedly. */
        fun refresh(c: Context) {
            try {
                // Each call reaches onStartCommand, which re-evaluates the schedule, the overlay
                // and the notification. Any exception is logged and dropped, so callers never see
                // a start failure.
                c.startForegroundService(Intent(c, DimService::class.java))
            } catch (e: Exception) {
                Log.w("DimService", "start failed", e)
            }
        }
    }
}
