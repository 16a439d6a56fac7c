/*
 * Builds the agreement HTML from the chosen asset and the show options. It shows the page
 * full-screen in a web view with scripts on and reports the player's answer once through the
 * receiver. Acceptance comes from the page script through the bridge, and cancelling the dialog
 * reports a decline. Every link the page follows is taken out of the dialog's web view and opened
 * in the in-app web activity or in an outside app, as the options say.
 */
package games.my.mrgs.gdpr.internal.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import games.my.mrgs.gdpr.internal.GDPRDialogResultReceiver
import games.my.mrgs.gdpr.internal.HtmlPageBuilder
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import games.my.mrgs.utils.MRGSStreamUtils
import games.my.mrgs.utils.MRGSThreadUtil

/**
 * The agreement page in a dialog. The page accepts through the "MRGSGDPR" script interface:
 * `MRGSGDPR.accept(withAdvertising)`; closing the dialog declines.
 */
internal object MRGSGDPRDialog {
    /**
     * The page script calls the bridge by this name, so the page's calls must use it.
     */
    const val JS_INTERFACE = "MRGSGDPR"

    /** What the page calls; the first answer counts. */
    class Bridge(private val dialog: Dialog, private val receiver: GDPRDialogResultReceiver) {
        /**
         * The script call and the cancel listener both reach this flag on the UI thread, so it is
         * touched only there.
         */
        private var answered = false

        @JavascriptInterface
        fun accept(withAdvertising: Boolean) = MRGSThreadUtil.runOnUiThread {
            // Dismiss, unlike cancel, does not fire the cancel listener, so only the acceptance is
            // reported.
            dialog.dismiss()
            answer(true, withAdvertising)
        }

        internal fun answer(isAccepted: Boolean, withAdvertising: Boolean) {
            // Later calls, such as a second tap in the page, are ignored.
            if (!answered) {
                answered = true
                receiver.onAgreementAccepted(isAccepted, withAdvertising)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun show(activity: Activity, options: ShowOptions, receiver: GDPRDialogResultReceiver) {
        // The asset is read whole into a string on the calling thread; a missing file throws here,
        // before any dialog exists.
        val html = HtmlPageBuilder(
            options.projectId,
            options.publisher,
            MRGSStreamUtils.streamToString(activity.assets.open(options.fileName)),
            options.host,
            options.localization,
        ).buildHtml()

        val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
        val bridge = Bridge(dialog, receiver)
        val webView = WebView(activity)
        webView.setBackgroundColor(options.backgroundColor)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(bridge, JS_INTERFACE)
        webView.webViewClient = object : WebViewClient() {
            // Returning true keeps every navigation out of this web view, so the agreement page
            // stays loaded.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (options.isExternalLinksInWebViewAllowed) {
                    MRGSWebViewActivity.start(activity, null, url)
                } else {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                return true
            }
        }
        // The asset root as base URL lets the page's relative references load from the app's
        // assets.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
        dialog.setContentView(webView)
        // A cancel, such as the back key, reports not accepted and no advertising.
        dialog.setOnCancelListener { bridge.answer(false, false) }
        dialog.show()
    }
}
