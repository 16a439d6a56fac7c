/*
 * Registers a listener that finishes the activity on consent change, then opens the SDK
 * preferences screen named by the "view" extra in itself. The listener is removed again in
 * onDestroy. Unlike the notice proxy, it shows the preferences without checking whether status
 * must be collected.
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
 * Shows Didomi's preferences for a game activity that is not a FragmentActivity; closes once the
 * user saved them.
 */
class ProxyPreferenceActivity : FragmentActivity() {
    private val closer = object : EventListener() {
        override fun consentChanged(event: ConsentChangedEvent) = finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val didomi = Didomi.getInstance()
        didomi.addEventListener(closer)
        // A missing extra gives null, which is passed on as the view name.
        didomi.showPreferences(this, intent.getStringExtra(EXTRA_VIEW))
    }

    override fun onDestroy() {
        Didomi.getInstance().removeEventListener(closer)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_VIEW = "view"

        @JvmStatic
        fun start(activity: Activity, view: String?) {
            // view may be null and travels in the intent under EXTRA_VIEW.
            activity.startActivity(Intent(activity, ProxyPreferenceActivity::class.java).putExtra(EXTRA_VIEW, view))
        }
    }
}
