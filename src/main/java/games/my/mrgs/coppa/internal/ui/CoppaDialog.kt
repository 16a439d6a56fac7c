package games.my.mrgs.coppa.internal.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.util.Patterns
import android.webkit.JavascriptInterface
import android.webkit.WebView
import games.my.mrgs.MRGSError
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.coppa.MRGSCOPPAShowResult
import games.my.mrgs.coppa.internal.CoppaImpl
import games.my.mrgs.coppa.internal.OnResponseCallback
import games.my.mrgs.coppa.internal.ResultHandler
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult
import games.my.mrgs.utils.MRGSStreamUtils
import games.my.mrgs.utils.MRGSThreadUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The COPPA flow's pages in one dialog: birthday, then for a child the parent's e-mail, then the
 * check of the parent's consent (and the restrict page while it is missing, when enabled). The
 * pages talk through the "MRGSCOPPA" script interface; `$KEY$` marks take the localized texts and
 * `$MESSAGE$` the flow's messages.
 */
internal class CoppaDialog private constructor(
    private val activity: Activity,
    private val options: CoppaOptions,
    private val resultHandler: ResultHandler,
) {
    private val coppa = MRGSCOPPA.getInstance() as CoppaImpl
    private val storage = checkNotNull(coppa.emailStorage)
    private val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
    private val webView = WebView(activity)
    private var birthday = ""
    private var page = options.birthdayFile

    /** What the pages call. */
    inner class Bridge {
        @JavascriptInterface
        fun birthday(date: String) = ui {
            // an empty or unreadable date keeps the player on the birthday page
            val parsed = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date) }.getOrNull()
                ?: return@ui show(options.birthdayFile)
            val born = Calendar.getInstance().apply { time = parsed }
            birthday = date
            if (ageInYears(born) >= ADULT_AGE) {
                storage.setAcceptedAdultUser()
                finish(MRGSCOPPAShowResult.Reason.USER_OVERAGED)
            } else {
                show(options.emailFile)
            }
        }

        @JavascriptInterface
        fun email(address: String) = ui { sendEmail(address.trim()) }

        @JavascriptInterface
        fun sendAgain() = ui { storage.pendingEmails.firstOrNull()?.let { sendEmail(it) } ?: show(options.emailFile) }

        @JavascriptInterface
        fun changeEmail() = ui { show(options.emailFile) }

        @JavascriptInterface
        fun check() = ui { checkEmails() }

        @JavascriptInterface
        fun back() = ui { show(if (page == options.restrictFile) options.checkFile else options.birthdayFile) }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun open() {
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(Bridge(), JS_INTERFACE)
        dialog.setContentView(webView)
        dialog.setCancelable(false)
        dialog.show()
        show(if (storage.hasSavedPendingEmails()) options.checkFile else options.birthdayFile)
    }

    private fun show(file: String, message: String = "") {
        page = file
        val localization = options.htmlLocalization
        var html = MRGSStreamUtils.streamToString(activity.assets.open(file))
        val texts = mapOf(
            "DESCRIPTION" to localization?.description,
            "BIRTHDAY_TITLE" to localization?.birthdayTitle,
            "BIRTHDAY_BODY" to localization?.birthdayBody,
            "BIRTHDAY_BTN_POSITIVE" to localization?.birthdayBtnPositive,
            "BIRTHDAY_BTN_NEGATIVE" to localization?.birthdayBtnNegative,
            "CHECK_TITLE" to localization?.checkTitle,
            "CHECK_BODY" to localization?.checkBody,
            "CHECK_CHANGE_EMAIL" to localization?.checkChangeEmail,
            "CHECK_SEND_EMAIL_AGAIN" to localization?.checkSendEmailAgain,
            "CHECK_BTN" to localization?.checkBtn,
            "EMAIL_TITLE" to localization?.emailTitle,
            "EMAIL_BODY" to localization?.emailBody,
            "EMAIL_INPUT_HINT" to localization?.emailInputHint,
            "EMAIL_BTN_SUBMIT" to localization?.emailBtnSubmit,
            "EMAIL_BTN_BACK" to localization?.emailBtnBack,
            "RESTRICT_TITLE" to localization?.restrictTitle,
            "RESTRICT_BODY" to localization?.restrictBody,
            "RESTRICT_BTN_BACK" to localization?.restrictBtnBack,
            "MESSAGE" to message,
        )
        for ((key, text) in texts) {
            html = html.replace("\$$key\$", text.orEmpty())
        }
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
    }

    private fun sendEmail(address: String) {
        val ui = options.uiLocalization
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            show(options.emailFile, ui.invalidEmail)
            return
        }
        show(options.emailFile, ui.sending)
        coppa.sendEmail(address, birthday, object : OnResponseCallback<MRGSSendEmailResult> {
            override fun onSuccess(result: MRGSSendEmailResult) {
                if (result.isSent) {
                    storage.addPendingEmail(address)
                    show(options.checkFile)
                } else {
                    val minutes = when (result.cooldownMinutes) {
                        0 -> ui.lessThanMinute
                        1 -> ui.oneMinute
                        else -> "${result.cooldownMinutes} ${ui.minutes}"
                    }
                    show(options.emailFile, "${ui.cooldownExceeded} $minutes")
                }
            }

            override fun onFailure(error: MRGSError) = show(options.emailFile, ui.emailSendError)
        })
    }

    private fun checkEmails() {
        val ui = options.uiLocalization
        show(options.checkFile, ui.checking)
        coppa.checkEmails(storage.pendingEmails, object : OnResponseCallback<MRGSCheckEmailResult> {
            override fun onSuccess(result: MRGSCheckEmailResult) {
                result.expiredEmails.forEach { storage.removePendingEmail(it) }
                if (result.acceptedEmails.isNotEmpty()) {
                    result.acceptedEmails.forEach { storage.acceptEmail(it) }
                    finish(MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED)
                } else if (!storage.hasSavedPendingEmails()) {
                    show(options.emailFile, ui.allEmailsExpired)
                } else if (options.restrictEnabled) {
                    show(options.restrictFile)
                } else {
                    show(options.checkFile)
                }
            }

            override fun onFailure(error: MRGSError) = show(options.checkFile, ui.emailCheckError)
        })
    }

    private fun finish(reason: MRGSCOPPAShowResult.Reason) {
        dialog.dismiss()
        ResultHandler.sendResult(resultHandler, reason)
    }

    private fun ui(block: () -> Unit) = MRGSThreadUtil.runOnUiThread(block)

    private fun ageInYears(born: Calendar): Int {
        val now = Calendar.getInstance()
        var age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR)
        if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) age--
        return age
    }

    companion object {
        const val JS_INTERFACE = "MRGSCOPPA"
        private const val ADULT_AGE = 13

        @JvmStatic
        fun show(activity: Activity, options: CoppaOptions, resultHandler: ResultHandler) {
            CoppaDialog(activity, options, resultHandler).open()
        }
    }
}
