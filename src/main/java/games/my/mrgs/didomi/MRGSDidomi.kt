/*
 * An abstract facade over the consent SDK. getInstance lazily creates the one MRGSDidomiImpl with
 * double-checked locking on the companion, and the volatile field makes the created instance
 * visible to other threads. setup takes either an API key or the SDK's full initialize parameters.
 */
package games.my.mrgs.didomi

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import games.my.mrgs.didomi.internal.MRGSDidomiImpl
import io.didomi.sdk.DidomiInitializeParameters
import io.didomi.sdk.functionalinterfaces.DidomiEventListener
import io.didomi.sdk.models.UserStatus

/**
 * The consent platform: collects the user's consent and hands it on to the analytics SDKs.
 */
abstract class MRGSDidomi {

    /** The screens of the preferences. */
    enum class Views(val originalView: String?) {
        /**
         * originalView holds the SDK's screen name string for each entry.
         */
        PURPOSES("purposes"),
        VENDORS("vendors"),
    }

    abstract val userStatus: UserStatus?

    abstract val isConsentRequired: Boolean

    abstract fun setup(context: Context, apiKey: String)

    abstract fun setup(context: Context, params: DidomiInitializeParameters)

    abstract fun setAutoReInitialize(isEnabled: Boolean)

    abstract fun enableFirebaseConsentSetting(isEnabled: Boolean)

    abstract fun setOnDidomiListener(listener: MRGSDidomiListener?)

    abstract fun addEventListener(listener: DidomiEventListener)

    abstract fun removeEventListener(listener: DidomiEventListener)

    abstract fun hasAcceptedAgreement(): Boolean

    abstract fun hasAcceptedAdvertising(): Boolean

    abstract fun hasAcceptedPersonalizedAdvertising(): Boolean

    abstract fun shouldUserStatusBeCollected(): Boolean

    abstract fun showNotice(activity: Activity)

    /**
     * showNotice and showPreferences come in Activity and FragmentActivity forms; the proxy
     * activities in this module start from a plain Activity and are FragmentActivity themselves.
     */
    abstract fun showNotice(activity: FragmentActivity)

    abstract fun showPreferences(activity: Activity)

    abstract fun showPreferences(activity: Activity, type: Views?)

    abstract fun showPreferences(activity: FragmentActivity)

    abstract fun showPreferences(activity: FragmentActivity, view: Views?)

    abstract fun reset()

    companion object {
        @Volatile
        private var instance: MRGSDidomi? = null

        @JvmStatic
        fun getInstance(): MRGSDidomi = instance ?: synchronized(this) {
            instance ?: MRGSDidomiImpl().also { instance = it }
        }
    }
}
