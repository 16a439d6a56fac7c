/*
 * Implements the MRGSDidomi facade over the Didomi singleton. At construction it registers an auto
 * re-initializer, an event logger, the consent manager and an adapter that forwards readiness and
 * consent changes to that consent manager. setup stores the Application and parameters before
 * initializing Didomi, and AutoReInitializer calls onReInitialize to re-run initialization with
 * the stored values. Status queries wrap Didomi calls and return null or false on any exception,
 * while the advertising checks count "consent not required" as accepted. UI calls send
 * FragmentActivity to Didomi's own UI on the UI thread, and send other activities to proxy
 * activities once Didomi is ready.
 */
package games.my.mrgs.didomi.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import games.my.mrgs.MRGSLog
import games.my.mrgs.didomi.MRGSDidomi
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.didomi.internal.ui.ProxyNoticeActivity
import games.my.mrgs.didomi.internal.ui.ProxyPreferenceActivity
import games.my.mrgs.utils.MRGSThreadUtil
import io.didomi.sdk.Didomi
import io.didomi.sdk.DidomiInitializeParameters
import io.didomi.sdk.functionalinterfaces.DidomiEventListener
import io.didomi.sdk.models.UserStatus

internal class MRGSDidomiImpl : MRGSDidomi() {
    private val didomi = Didomi.getInstance()

    /**
     * Gets a bound reference to onReInitialize, so re-initialization reuses whatever setup last
     * stored.
     */
    private val autoReInitializer = AutoReInitializer(didomi, ::onReInitialize)
    private val consentManager = ConsentManager(didomi)
    private val eventLogger = EventLogger(didomi)

    private var applicationContext: Application? = null
    private var initializeParams: DidomiInitializeParameters? = null
    /**
     * Keeps the adapter wrapping the caller's listener so a later setOnDidomiListener can
     * unregister exactly that instance.
     */
    private var onDidomiListener: ThirdPartyLibraryInitializerAdapter? = null

    override fun enableFirebaseConsentSetting(isEnabled: Boolean) {
        consentManager.enableFirebaseConsentSetting(isEnabled)
    }

    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * below the fields it registers, or they would still be null here.
     */
    init {
        didomi.addEventListener(autoReInitializer)
        didomi.addEventListener(eventLogger)
        didomi.addEventListener(consentManager)
        didomi.addEventListener(ThirdPartyLibraryInitializerAdapter(didomi, consentManager))
    }

    /**
     * Returns null instead of propagating any exception Didomi throws.
     */
    override val userStatus: UserStatus?
        get() {
            MRGSLog.function()

            return try {
                didomi.userStatus
            } catch (e: Exception) {
                MRGSLog.d("MRGSDidomi#getUserStatus failed, cause: $e")
                null
            }
        }

    override fun hasAcceptedAgreement(): Boolean {
        MRGSLog.function()
        return hasAcceptedAgreement(didomi)
    }

    override val isConsentRequired: Boolean
        get() {
            MRGSLog.function()

            return try {
                didomi.isConsentRequired
            } catch (e: Exception) {
                MRGSLog.d("MRGSDidomi#isConsentRequired failed, cause: $e")
                false
            }
        }

    /**
     * When consent is not required this returns true without looking at purposes; otherwise only
     * the "cookies" purpose decides, and any exception gives false.
     */
    override fun hasAcceptedAdvertising(): Boolean {
        MRGSLog.function()

        return if (isConsentRequired) {
            try {
                hasAcceptedPurpose(didomi.userStatus.purposes, "cookies")
            } catch (e: Exception) {
                MRGSLog.d("MRGSDidomi#hasAcceptedAdvertising failed, cause: $e")
                false
            }
        } else {
            true
        }
    }

    /**
     * Needs all three purposes: "cookies" through hasAcceptedAdvertising, plus create_ads_profile
     * and select_personalized_ads; a single refusal gives false.
     */
    override fun hasAcceptedPersonalizedAdvertising(): Boolean {
        MRGSLog.function()

        return if (isConsentRequired) {
            try {
                val purposes = didomi.userStatus.purposes

                hasAcceptedAdvertising() &&
                        hasAcceptedPurpose(purposes, "create_ads_profile") &&
                        hasAcceptedPurpose(purposes, "select_personalized_ads")
            } catch (e: Exception) {
                MRGSLog.d("MRGSDidomi#hasAcceptedPersonalizedAdvertising failed, cause: $e")
                false
            }
        } else {
            true
        }
    }

    override fun addEventListener(listener: DidomiEventListener) {
        MRGSLog.function()
        didomi.addEventListener(listener)
    }

    override fun shouldUserStatusBeCollected(): Boolean {
        MRGSLog.function()

        return try {
            didomi.shouldUserStatusBeCollected()
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#shouldUserStatusBeCollected failed, cause: $e")
            false
        }
    }

    override fun removeEventListener(listener: DidomiEventListener) {
        MRGSLog.function()
        didomi.removeEventListener(listener)
    }

    override fun setAutoReInitialize(isEnabled: Boolean) {
        MRGSLog.d("MRGSDidomi#setAutoReInitialize: $isEnabled")
        autoReInitializer.isAutoReInitializeEnabled = isEnabled
    }

    /**
     * Unregisters the previous wrapper first, so at most one caller listener is attached; passing
     * null just removes it.
     */
    override fun setOnDidomiListener(listener: MRGSDidomiListener?) {
        onDidomiListener?.run {
            didomi.removeEventListener(this)
        }

        onDidomiListener = listener?.let {
            val listener = ThirdPartyLibraryInitializerAdapter(didomi, it)
            didomi.addEventListener(listener)

            return@let listener
        }
    }

    override fun setup(context: Context, params: DidomiInitializeParameters) {
        MRGSLog.function()

        // The first context is kept for good, while later setup calls still replace the
        // parameters. If applicationContext is not an Application, the cast throws to the caller.
        if (applicationContext == null) {
            applicationContext = context.applicationContext as Application
        }

        initializeParams = params
        setupInternal(applicationContext as Application, params)
    }

    override fun setup(context: Context, apiKey: String) {
        MRGSLog.function()
        // An empty key is rejected with IllegalArgumentException before any Didomi call.
        require(apiKey.isNotEmpty()) { "Didomi apiKey cannot be null or empty." }
        setup(context, DidomiInitializeParameters(apiKey))
    }

    override fun showNotice(activity: Activity) {
        MRGSLog.function()

        // The smart cast picks the FragmentActivity overload. Other activities wait for readiness
        // and open the proxy only when user status should be collected.
        if (activity is FragmentActivity) {
            showNotice(activity)
        } else {

            didomi.onSafeReady {
                if (didomi.shouldUserStatusBeCollected()) {
                    ProxyNoticeActivity.start(activity)
                }
            }

        }
    }

    override fun showNotice(activity: FragmentActivity) {
        MRGSLog.function()

        MRGSThreadUtil.runOnUiThread {
            try {
                didomi.setupUI(activity)
            } catch (e: Exception) {
                MRGSLog.error("MRGSDidomi#showNotice failed, cause: ${e.message}", e)
            }
        }
    }

    override fun showPreferences(activity: Activity) {
        MRGSLog.function()
        showPreferences(activity, null)
    }

    override fun showPreferences(activity: Activity, type: Views?) {
        MRGSLog.function()

        // Unlike showNotice, the proxy preference screen opens unconditionally once Didomi is
        // ready, with the view mapped through originalView or null.
        if (activity is FragmentActivity) {
            showPreferences(activity, type)
        } else {

            didomi.onSafeReady {
                ProxyPreferenceActivity.start(activity, type?.originalView)
            }

        }
    }

    override fun showPreferences(activity: FragmentActivity) {
        MRGSLog.function()
        showPreferences(activity, null)
    }

    override fun showPreferences(activity: FragmentActivity, view: Views?) {
        MRGSLog.function()

        // Waits for readiness and then moves to the UI thread before Didomi shows its preferences.
        didomi.onSafeReady {
            MRGSThreadUtil.runOnUiThread {
                try {
                    didomi.showPreferences(activity, view?.originalView)
                } catch (e: Exception) {
                    MRGSLog.error("MRGSDidomi#showPreferences failed, cause: ${e.message}", e)
                }
            }
        }
    }

    override fun reset() {
        didomi.reset()

    }

    /**
     * Before setup has stored a context and parameters, the casts throw, and re-initialization is
     * skipped with a debug log.
     */
    fun onReInitialize() {
        try {
            setupInternal(applicationContext as Application, initializeParams as DidomiInitializeParameters)
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi, re-initialization skipped, cause: ${e.message}")
        }
    }

    /**
     * Initialization errors are logged, not rethrown, so setup returns normally even when Didomi
     * fails to initialize.
     */
    fun setupInternal(application: Application, params: DidomiInitializeParameters) {
        try {
            MRGSLog.d("MRGSDidomi, Starting initialization")
            didomi.initialize(application, params)
        } catch (e: Exception) {
            MRGSLog.error("MRGSDidomi, Couldn't initialize Didomi cause: ${e.message}", e)
        }
    }

    fun onStart() {
        eventLogger.onStart()
    }
}
