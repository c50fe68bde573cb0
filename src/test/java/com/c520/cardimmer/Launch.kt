/*
 * Starts MainActivity with Robolectric, runs DimService from the intent the activity sent, then
 * prints each visible text on the screen and each notification's text. It asserts nothing; its
 * output is there to read.
 */
package com.c520.cardimmer

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as the launcher does and prints what the screen and the notification show. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Robolectric.buildService(DimService::class.java, shadowOf(a).nextStartedService).create().startCommand(0, 1)
        fun texts(v: View): List<CharSequence> = when {
            // A hidden view hides its whole subtree, so a permission prompt set to GONE isn't
            // printed.
            v.visibility != View.VISIBLE -> emptyList()
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            v is TextView -> listOf(v.text)
            else -> emptyList()
        }
        texts(a.window.decorView).forEach(::println)
        shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications
            .forEach { println(it.extras.getCharSequence(Notification.EXTRA_TEXT)) }
    }
}
