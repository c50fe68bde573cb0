package com.c520.cardimmer

import java.util.Locale

/** Two languages, chosen by the phone's locale: a Chinese phone reads
 *  Chinese, anything else reads English. */
object L {
    /**
     * Only the language code is compared, so every Chinese region reads Chinese.
     */
    val zh get() = Locale.getDefault().language == "zh"

    /** Picks the Chinese or the English text for the current locale. */
    fun t(zh: String, en: String): String = if (L.zh) zh else en
}
