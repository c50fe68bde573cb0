/*
 * Robolectric tests for DimService and the Prefs helpers it reads. Each service test writes
 * preferences first. start() then runs DimService.refresh and builds the service from the intent
 * that refresh queued, so the service sees what the system would hand it. Results are read from
 * the views added to the shadow window manager and from the text of notification 1. toggle()
 * replays the notification's first action, and minuteTick() lets delayed main-looper work run.
 */
package com.c520.cardimmer

import android.app.Notification
import android.app.NotificationManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DimServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the preferences again.
     */
    private val prefs get() = Prefs.of(app)

    /** Starts the service from the intent that DimService.refresh sends, as the system would. */
    private fun start(canDraw: Boolean = true): ServiceController<DimService> {
        ShadowSettings.setCanDrawOverlays(canDraw)
        DimService.refresh(app)
        // Flags 0 and start id 1; later commands in a test use id 2.
        return Robolectric.buildService(DimService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    private fun notification(): Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
    private fun text() = notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Runs the notification's action the way the system delivers its intent. */
    private fun toggle(s: ServiceController<DimService>) =
        s.withIntent(shadowOf(notification().actions[0].actionIntent).savedIntent).startCommand(0, 2)

    /**
     * 61 seconds, one past a minute, so work delayed by up to a minute runs whatever second the
     * test starts at.
     */
    private fun minuteTick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))

    @Test
    fun dimsWithOverlayCappedAtMaximumAndRemovesIt() {
        prefs.edit().putBoolean(Prefs.ENABLED, true).putInt(Prefs.LEVEL, 90).apply()
        val s = start()
        val v = overlays().single()
        val lp = v.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type)
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.width)
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.height)
        // Level 90 is stored, yet the test expects alpha 0.8: the overlay's strength stops there.
        assertEquals(0.8f, lp.alpha, 0.001f)
        assertEquals(app.getColor(R.color.overlay), (v.background as ColorDrawable).color)
        prefs.edit().putBoolean(Prefs.ENABLED, false).apply()
        // A new start command, read with ENABLED now false, has to remove the overlay.
        s.startCommand(0, 2)
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun notificationFollowsStateAndItsActionToggles() {
        prefs.edit().putBoolean(Prefs.ENABLED, true).apply()
        val s = start()
        // No LEVEL was stored, so 60 is the level expected by default.
        assertEquals("Dimming 60%", text())
        assertEquals(MainActivity::class.java.name, shadowOf(notification().contentIntent).savedIntent.component!!.className)
        toggle(s)
        assertFalse(Prefs.enabled(prefs))
        assertEquals("Off", text())
        assertTrue(overlays().isEmpty())
        toggle(s)
        assertEquals(1, overlays().size)
    }

    @Test
    fun scheduleWritesEnabledOnlyWhenTheWindowAnswerChanges() {
        val now = Prefs.nowMinutes()
        // Both bounds lie ahead of now and wrap with % 1440: at now = 1380 the window is 60 to
        // 120, so now is outside it.
        val away = (now + 120) % 1440
        val awayEnd = (now + 180) % 1440
        prefs.edit().putBoolean(Prefs.SCHEDULE, true).putInt(Prefs.START, away).putInt(Prefs.END, awayEnd).apply()
        prefs.edit().putBoolean(Prefs.ENABLED, true).apply()
        val s = start()
        // Starting writes ENABLED false because now lies outside the window, even though true was
        // stored.
        assertFalse(Prefs.enabled(prefs))
        assertEquals("Off. Turns on at ${Prefs.hhmm(away)}", text())
        // A toggle outside the window lasts over the next ticks.
        toggle(s)
        minuteTick()
        assertTrue(Prefs.enabled(prefs))
        assertEquals("Dimming 60% (turns off at ${Prefs.hhmm(awayEnd)})", text())
        // Equal bounds mean all day: the answer changes, so the next tick writes it.
        prefs.edit().putInt(Prefs.START, now).putInt(Prefs.END, now).putBoolean(Prefs.ENABLED, false).apply()
        minuteTick()
        assertTrue(Prefs.enabled(prefs))
        assertEquals(1, overlays().size)
    }

    @Test
    fun withoutPermissionNoOverlayAndNotificationAsks() {
        prefs.edit().putBoolean(Prefs.ENABLED, true).apply()
        start(canDraw = false)
        assertTrue(overlays().isEmpty())
        assertEquals("Permission needed. Tap to open settings", text())
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    fun chinesePhoneReadsChinese() {
        prefs.edit().putBoolean(Prefs.ENABLED, true).apply()
        start()
        assertEquals("調暗中 60%", text())
    }

    @Test
    fun windowWrapsPastMidnightAndEqualBoundsMeanAllDay() {
        // Start is inclusive and end exclusive; with start 1080 and end 360 the window wraps, so
        // 1439 and 359 are in while 360 and 1079 are out.
        assertTrue(Prefs.inWindow(1080, 360, 1439))
        assertTrue(Prefs.inWindow(1080, 360, 359))
        assertFalse(Prefs.inWindow(1080, 360, 360))
        assertFalse(Prefs.inWindow(1080, 360, 1079))
        assertTrue(Prefs.inWindow(360, 1080, 360))
        assertFalse(Prefs.inWindow(360, 1080, 1080))
        assertTrue(Prefs.inWindow(500, 500, 0))
    }

    @Test
    fun storedValuesAreClampedAndShownAsHhmm() {
        // Out-of-range values are read back clamped: LEVEL to 0..100, START and END to 0..1439.
        prefs.edit().putInt(Prefs.LEVEL, 150).putInt(Prefs.START, -5).putInt(Prefs.END, 2000).apply()
        assertEquals(100, Prefs.level(prefs))
        assertEquals(0, Prefs.start(prefs))
        assertEquals(1439, Prefs.end(prefs))
        prefs.edit().putInt(Prefs.LEVEL, -1).apply()
        assertEquals(0, Prefs.level(prefs))
        // hhmm pads hours and minutes to two digits.
        assertEquals("18:00", Prefs.hhmm(1080))
        assertEquals("00:05", Prefs.hhmm(5))
    }
}
