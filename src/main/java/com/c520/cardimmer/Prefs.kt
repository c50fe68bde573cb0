package com.c520.cardimmer

import android.content.Context
import android.content.SharedPreferences
import android.hardware.input.InputManager
import java.util.Calendar

/** Settings stored in plain SharedPreferences. */
object Prefs {
    const val ENABLED = "enabled"
    const val LEVEL = "level"
    const val SCHEDULE = "schedule"
    const val START = "start"      // minutes from midnight
    const val END = "end"

    fun of(c: Context): SharedPreferences =
        c.getSharedPreferences("cfg", Context.MODE_PRIVATE)

    fun enabled(p: SharedPreferences) = p.getBoolean(ENABLED, false)
    /**
     * Stored values outside 0..100 are clamped. The default is 60 percent.
     */
    fun level(p: SharedPreferences) = p.getInt(LEVEL, 60).coerceIn(0, 100)
    fun schedule(p: SharedPreferences) = p.getBoolean(SCHEDULE, false)
    /**
     * The defaults are 1080 (18:00) for start and 360 (06:00) for end. Both are clamped to
     * 0..1439.
     */
    fun start(p: SharedPreferences) = p.getInt(START, 1080).coerceIn(0, 23 * 60 + 59)
    fun end(p: SharedPreferences) = p.getInt(END, 6 * 60).coerceIn(0, 23 * 60 + 59)

    /** Highest overlay opacity, in percent, at which touches still pass through. */
    fun maxPercent(c: Context): Int =
        (c.getSystemService(InputManager::class.java).maximumObscuringOpacityForTouch * 100).toInt()

    fun nowMinutes(): Int {
        val cal = Calendar.getInstance()
        // Local time as minutes since midnight, 0..1439.
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    }

    /** Whether the overlay should show right now. */
    fun shouldDim(p: SharedPreferences): Boolean =
        enabled(p)

    /**
     * hhmm(1080) gives "18:00".
     */
    fun hhmm(min: Int) = String.format("%02d:%02d", min / 60, min % 60)

    /** true if now is inside [start, end), handling midnight wrap; equal bounds mean all day. */
    fun inWindow(start: Int, end: Int, now: Int): Boolean = when {
        start == end -> true
        // The window 1080..360 takes the wrap branch below: 1439 (23:59) and 359 (05:59) are
        // inside, 360 (06:00) is not.
        start < end -> now in start until end
        else -> now >= start || now < end
    }
}
