/*
 * Robolectric tests that drive MainActivity through its widgets and check the stored preferences,
 * the intents it starts and the text it shows. launch() sets the overlay permission before setup()
 * runs create, start and resume, since show() reads that permission. Widgets are found by walking
 * the decor view's leaves: switches by their order of addition, buttons by the start of their
 * label.
 */
package com.c520.cardimmer

import android.Manifest
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val a: MainActivity get() = controller.get()

    private fun launch(canDraw: Boolean = true) {
        ShadowSettings.setCanDrawOverlays(canDraw)
        controller.setup()
    }

    private fun all(v: View): List<View> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    private inline fun <reified T : View> views() = all(a.window.decorView).filterIsInstance<T>()

    /**
     * Matches by prefix, so "Start" finds the button whatever time it shows; first throws when
     * nothing matches, which fails the test.
     */
    private fun button(label: String) = views<Button>().first { it.text.startsWith(label) }

    @Test
    fun startRunsServiceAsksForNotificationsAndShowsSettingsAgainOnResume() {
        launch()
        assertEquals(DimService::class.java.name, shadowOf(a).nextStartedService.component!!.className)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertTrue(views<TextView>().any { it.text == "Dim level 60%" })
        Prefs.of(a).edit().putBoolean(Prefs.ENABLED, true).apply()
        // Pausing and resuming reruns show(), which picks up the ENABLED written behind the
        // screen's back.
        controller.pause().resume()
        assertTrue(views<Switch>()[0].isChecked)
    }

    @Test
    fun missingOverlayPermissionOffersSettings() {
        launch(canDraw = false)
        button("Open settings").performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.action)
        assertEquals(Uri.parse("package:com.c520.cardimmer"), i.data)
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        assertEquals(View.GONE, button("Open settings").visibility)
    }

    @Test
    fun dimmingSwitchTurnsOverlayOn() {
        launch()
        // Clears the start from launch so the next started service is the one the switch sent.
        shadowOf(a).clearStartedServices()
        views<Switch>()[0].isChecked = true
        assertTrue(Prefs.enabled(Prefs.of(a)))
        // The service runs from the intent that the change sent, as the system would run it.
        Robolectric.buildService(DimService::class.java, shadowOf(a).nextStartedService!!).create().startCommand(0, 1)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(a.getSystemService(WindowManager::class.java))
        assertTrue(wm.views.any { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY })
    }

    @Test
    fun levelBarStoresAndShowsPercent() {
        launch()
        // Setting progress in code fires the listener as a drag would, so store() runs.
        views<SeekBar>().single().progress = 30
        assertEquals(30, Prefs.level(Prefs.of(a)))
        assertTrue(views<TextView>().any { it.text == "Dim level 30%" })
    }

    @Test
    fun scheduleSwitchAndPickedStartTimeAreStoredAndShown() {
        launch()
        views<Switch>()[1].isChecked = true
        button("Start 18:00").performClick()
        val d = ShadowDialog.getLatestDialog() as TimePickerDialog
        d.updateTime(19, 30)
        // Pressing the positive button sends 19:30 to the listener, stored as 19 * 60 + 30 = 1170.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val p = Prefs.of(a)
        assertTrue(Prefs.schedule(p))
        assertEquals(19 * 60 + 30, Prefs.start(p))
        // No assertion needed: button() throws if the label wasn't redrawn.
        button("Start 19:30")
    }

    @Test
    fun feedbackAndMoreOpenMailAndBrowser() {
        launch()
        button("Send feedback").performClick()
        val mail = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        // The subject carries the app name and 1.0 and is checked in encoded form.
        assertTrue(mail.data.toString().contains("subject=" + Uri.encode("Car Dimmer feedback (1.0)")))
        button("More apps").performClick()
        assertEquals(Uri.parse(About.HOME), shadowOf(a).nextStartedActivity.data)
    }

    @Test
    fun withoutMailAppOrBrowserToastShowsAddress() {
        launch()
        // With this on, starting an activity that nothing resolves throws, and the test expects a
        // toast with the address or link instead.
        shadowOf(a.application).checkActivities(true)
        button("Send feedback").performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().contains(About.EMAIL))
        button("More apps").performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().contains(About.HOME))
    }
}
