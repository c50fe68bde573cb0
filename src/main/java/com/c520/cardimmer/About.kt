/*
 * Opens a prefilled feedback email or the author's app page in a browser, with every text picked
 * by locale through L.t. Both paths build an Intent and pass it to open, which shows a long Toast
 * with the address when no app can handle it. The two-argument mail reads the app version before
 * it delegates.
 */
package com.c520.cardimmer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast

/** Feedback mail and a link to the author's other apps. */
object About {
    const val EMAIL = "feedback@appshelf.example"
    private const val SITE = "https://appshelf.example"

    /** The author's app page, in the phone's language. */
    val HOME: String get() = L.t("$SITE/", "$SITE/en/")

    val CONTACT_TEXT: String get() = L.t(
        "有建議、想要的功能，或遇到問題（bug），都歡迎寫信告訴我。",
        "Suggestions, feature requests or bugs? Send me an email.",
    )

    val MORE_TEXT: String get() = L.t(
        "作者的其他 App 都放在 Appshelf，歡迎去看看。",
        "My other apps are on Appshelf. Come take a look.",
    )

    /** Opens an email client with `ACTION_SENDTO`, pre-filling subject and body. */
    fun mail(c: Context, app: String, version: String) {
        val body = L.t(
            "（請寫下你的建議；回報問題的話，請說明做了什麼、發生什麼事）",
            "(Write your suggestion here. For a bug, please say what you did and what happened.)",
        ) + "\n\n\n\n" +
            "——\n$app $version\n" + L.t("手機：", "Device: ") +
            "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\n"
        // Subject and body each go through Uri.encode, so spaces, newlines and non-ASCII text stay
        // intact in the mailto query. The address is left unencoded.
        val uri = Uri.parse(
            "mailto:$EMAIL?subject=" + Uri.encode(L.t("${app}意見回饋（$version）", "$app feedback ($version)")) +
                "&body=" + Uri.encode(body),
        )
        open(c, Intent(Intent.ACTION_SENDTO, uri), L.t(
            "找不到寄信的 App。請寄信到 $EMAIL。",
            "No email app found. Please write to $EMAIL.",
        ))
    }

    fun mail(c: Context, app: String) = mail(c, app, version(c))

    /**
     * When versionName is null the result is an empty string, so the subject and body show no
     * version.
     */
    fun version(c: Context): String =
        c.packageManager.getPackageInfo(c.packageName, 0).versionName.orEmpty()

    fun more(c: Context) = open(
        c, Intent(Intent.ACTION_VIEW, Uri.parse(HOME)), L.t(
        "找不到瀏覽器。網址：$HOME", "No browser found. Address: $HOME",
    ))

    private fun open(c: Context, i: Intent, fallback: String) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity Context, such as an
            // application context.
            c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(c, fallback, Toast.LENGTH_LONG).show()
        }
    }
}
