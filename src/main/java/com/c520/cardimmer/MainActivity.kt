/*
 * Builds the settings screen in code as one scrolling column and keeps its widgets in step with
 * the stored preferences. Each widget's listener hands a change to store(). store() writes the
 * preference, has DimService.refresh act on it and calls show() to set every widget from the
 * stored values. show() raises the showing flag while it sets the widgets, so the listeners it
 * fires return without writing. Without the flag, setting the bar or a switch would call store(),
 * which calls show() again. onCreate only builds the widgets and starts the service; the values
 * first appear in onResume.
 */
package com.c520.cardimmer

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

/** The settings screen, built in code from framework widgets. */
class MainActivity : Activity() {
    private lateinit var permText: TextView
    private lateinit var permButton: Button
    private lateinit var enabled: Switch
    private lateinit var levelText: TextView
    private lateinit var level: SeekBar
    private lateinit var schedule: Switch
    private lateinit var start: Button
    private lateinit var end: Button
    /** True while show() sets the widgets, so their listeners don't store what it just read. */
    private var showing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        // Adds a view to the column and returns it with its own type, so the fields below get a
        // Switch or SeekBar rather than a View.
        fun <V : View> add(v: V): V = v.also { col.addView(it) }
        fun label(s: String, color: Int = R.color.ink) =
            add(TextView(this).apply { text = s; setTextColor(getColor(color)) })
        fun button(s: String, onClick: () -> Unit) =
            add(Button(this).apply { text = s; setOnClickListener { onClick() } })
        fun switch(s: String, key: String) = add(Switch(this).apply {
            text = s
            setTextColor(getColor(R.color.ink))
            // Each switch writes only its own boolean key; a change made by show() reaches store()
            // and is dropped there.
            setOnCheckedChangeListener { _, on -> store { it.putBoolean(key, on) } }
        })

        permText = label(L.t("需要「顯示在其他應用程式上層」權限才能調暗螢幕。", "Dimming needs the permission to display over other apps."))
        permButton = button(L.t("開啟設定", "Open settings")) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        enabled = switch(L.t("調暗螢幕", "Dim the screen"), Prefs.ENABLED)
        levelText = label("")
        level = add(SeekBar(this).apply {
            max = 100
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Stores on every change, not only when fromUser is true; the showing flag is what
                // keeps show() from writing back.
                override fun onProgressChanged(s: SeekBar, value: Int, fromUser: Boolean) =
                    store { it.putInt(Prefs.LEVEL, value) }
                override fun onStartTrackingTouch(s: SeekBar) {}
                override fun onStopTrackingTouch(s: SeekBar) {}
            })
        })
        schedule = switch(L.t("定時開關", "Schedule"), Prefs.SCHEDULE)
        // The stored time is read on each click, so the picker opens at the current value: 1080
        // opens at 18:00 through min / 60 and min % 60, and picking 19:30 stores 19 * 60 + 30 =
        // 1170.
        start = button("") { pick(Prefs.START, Prefs.start(Prefs.of(this))) }
        end = button("") { pick(Prefs.END, Prefs.end(Prefs.of(this))) }
        label(About.CONTACT_TEXT, R.color.ink_subtle)
        button(L.t("寄信給我", "Send feedback")) { About.mail(this, getString(R.string.app_name)) }
        label(About.MORE_TEXT, R.color.ink_subtle)
        button(L.t("更多 App", "More apps")) { About.more(this) }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.canvas))
            addView(col)
        })

        // Sends the service's start intent so it acts on the stored state as the screen opens.
        DimService.refresh(this)
        // Without this permission the service's notification and its toggle don't show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }

    override fun onResume() {
        super.onResume()
        // The notification's action and the schedule change ENABLED while the screen is away.
        show()
    }

    private fun show() {
        val p = Prefs.of(this)
        showing = true
        // GONE once overlays are allowed, so the prompt and its button vanish together; onResume
        // rereads this after a return from settings.
        val asks = if (Settings.canDrawOverlays(this)) View.GONE else View.VISIBLE
        permText.visibility = asks
        permButton.visibility = asks
        enabled.isChecked = Prefs.enabled(p)
        level.progress = Prefs.level(p)
        levelText.text = L.t("調暗程度 ${Prefs.level(p)}%", "Dim level ${Prefs.level(p)}%")
        schedule.isChecked = Prefs.schedule(p)
        start.text = L.t("開始 ", "Start ") + Prefs.hhmm(Prefs.start(p))
        end.text = L.t("結束 ", "End ") + Prefs.hhmm(Prefs.end(p))
        showing = false
    }

    /** Opens the time picker; the picked time is stored as minutes from midnight under [key]. */
    private fun pick(key: String, min: Int) = TimePickerDialog(
        this, R.style.TimeDialog, { _, h, m -> store { it.putInt(key, h * 60 + m) } }, min / 60, min % 60, true,
    ).show()

    /** Stores a change, lets the service apply it and shows the result. */
    private fun store(put: (SharedPreferences.Editor) -> Unit) {
        // Returning here also ends what would otherwise be a loop of store() and show().
        if (showing) return
        // apply() updates the in-memory values at once, so the refresh and show() below already
        // read the new value.
        Prefs.of(this).edit().also(put).apply()
        DimService.refresh(this)
        show()
    }
}
