/*
 * On create it registers a listener that finishes the activity on any consent change. It then
 * shows the SDK's notice in itself only when status must still be collected, and otherwise
 * finishes at once. The listener is removed in onDestroy, so it lives exactly as long as the
 * activity.
 */
package games.my.mrgs.didomi.internal.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener

/**
 * Shows Didomi's notice for a game activity that is not a FragmentActivity; closes once the
 * user decided.
 */
class ProxyNoticeActivity : FragmentActivity() {
    private val closer = object : EventListener() {
        override fun consentChanged(event: ConsentChangedEvent) = finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val didomi = Didomi.getInstance()
        didomi.addEventListener(closer)
        if (didomi.shouldUserStatusBeCollected()) didomi.setupUI(this) else finish()
    }

    override fun onDestroy() {
        Didomi.getInstance().removeEventListener(closer)
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity) {
            // Launched from the caller's activity with no extras; the decision whether to show the
            // notice is made in onCreate.
            activity.startActivity(Intent(activity, ProxyNoticeActivity::class.java))
        }
    }
}
