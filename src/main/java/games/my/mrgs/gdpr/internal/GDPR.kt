/*
 * Implements the MRGSGDPR consent module: it decides whether a user must see the agreement, shows
 * the agreement dialog, and records acceptance through ComplianceCenter. A show request runs
 * through showAgreement, then an optional COPPA flow on the UI thread, then three private
 * showAgreementInternal overloads. The first overload asks shouldShowInternal for a reason, using
 * compliance info from checkCompliance. The second turns that reason into a file name, a
 * localization and ShowOptions, and the third opens MRGSGDPRDialog and stores the result. The
 * object holds shared mutable state (projectId, isEUOnly, localizationLanguage, defaultShowParams,
 * onShowListener) that the setters change, and setup must run before any method that calls
 * checkInitialization.
 */
package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.content.Context
import android.util.Log

import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.ccpa.MRGSCCPA
import games.my.mrgs.ccpa.internal.MRGSCCPAImpl
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.coppa.MRGSCOPPAShowResult
import games.my.mrgs.coppa.internal.CoppaImpl
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import games.my.mrgs.gdpr.MRGSGDRPShowResult
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager
import games.my.mrgs.gdpr.internal.ui.MRGSGDPRDialog
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.utils.MRGSStreamUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray

/**
 * Each show path ends in the same three private overloads, and each overload narrows its input:
 * show params, then a show reason, then ready ShowOptions. Every outcome goes to onShowListener
 * and, when one is given, to the per-call callback as well.
 */
class GDPR : MRGSGDPR {

    /**
     * Used whenever showAgreement gets null params, and read as the base by the activity-based
     * path. The deprecated setters write into this same instance, so their settings build up
     * across calls.
     */
    private val defaultShowParams: MRGSGDPRShowParams
    private val eventManager: GDPREventManager
    private val complianceCenter: ComplianceCenter
    /**
     * Set only by setPublisherUpdateFile. When it is false, showAgreementAtActivityInternal reuses
     * the activity file name for the publisher update slot too.
     */
    private var wasPublisherUpdateFileCalled = false
    /**
     * True by default. When false, any user who has never accepted gets INITIAL, whatever their
     * region.
     */
    private var isEUOnly = true
    /**
     * Only the activity-based show path reads this. It falls back to "en" when the language is
     * missing from the asset list.
     */
    private var localizationLanguage = "en"
    /**
     * Null until setup, showAgreementAtActivityInternal or setUserHasAcceptedAgreement stores a
     * value. Several paths dereference it with !!, so they throw NullPointerException if none of
     * those has run.
     */
    private var projectId: String? = null
    /**
     * Set once by setup. Until then checkInitialization throws IllegalStateException, and once it
     * is set, later setup calls do nothing.
     */
    private val isInitialized = AtomicBoolean(false)
    /**
     * Only one listener is kept: setOnShowListener and setDelegate each replace whatever the other
     * stored.
     */
    private var onShowListener: MRGSGDPR.OnShowListener? = null

    /**
     * ComplianceCenter gets the same GDPREventManager instance that this class uses to send open
     * and accept events.
     */
    constructor() {
        defaultShowParams = MRGSGDPRShowParams()
        eventManager = GDPREventManager()
        complianceCenter = ComplianceCenter(VersionHandler(), eventManager)
    }

    /**
     * Takes the three collaborators from the caller instead of building them; every other field
     * starts at the same defaults as in the no-argument constructor.
     */
    constructor(
        defaultShowParams: MRGSGDPRShowParams,
        eventManager: GDPREventManager,
        complianceCenter: ComplianceCenter
    ) {
        this.defaultShowParams = defaultShowParams
        this.eventManager = eventManager
        this.complianceCenter = complianceCenter
    }

    private fun checkInitialization() {
        check(isInitialized.get()) { "Setup must be called before call this method" }
    }

    /**
     * Decision table. If the user accepted before: null compliance gives NONE with null, a new
     * publisher gives PUBLISHER_UPDATE, a new version gives VERSION_UPDATE, and anything else
     * gives NONE with null. If the user never accepted: isEUOnly false gives INITIAL; null
     * compliance, GDPR or PIPA gives INITIAL; anything else gives NONE with the agreement. Each
     * branch passes a non-null reason.
     */
    private fun shouldShowInternal(
        context: Context,
        projectId: String,
        isEUOnly: Boolean,
        callback: BiConsumer<MRGSGDPRShowReason?, MRGSGDPRAgreement?>
    ) {
        // The decision runs inside the checkCompliance callback, so callback is called only once
        // the compliance lookup reports back, with fresh or cached data or with null.
        checkCompliance(context, projectId, Consumer { compliance: ComplianceInfo? ->
            if (complianceCenter.hasAgreementAcceptedAtLeastOnce(context)) {
                Log.d("MRGSGDPR", "#shouldShowInternal user has accepted agreement.")
                // This null check comes before the publisher and version checks, so a returning
                // user with no compliance info is never offered an update.
                if (compliance == null) {
                    callback.accept(MRGSGDPRShowReason.NONE, null)
                    Log.d("MRGSGDPR", "#shouldShowInternal return: NONE")
                    return@Consumer
                }
                val agreement: MRGSGDPRAgreement = Agreement(compliance)
                // The publisher is checked before the version, so when both changed the reason is
                // PUBLISHER_UPDATE.
                if (complianceCenter.hasNewPublisher(context)) {
                    Log.d("MRGSGDPR", "#shouldShowInternal return: PUBLISHER_UPDATE, agreement: $agreement")
                    callback.accept(MRGSGDPRShowReason.PUBLISHER_UPDATE, agreement)
                    return@Consumer
                }
                if (complianceCenter.hasNewAgreementVersion(context)) {
                    callback.accept(MRGSGDPRShowReason.VERSION_UPDATE, agreement)
                    Log.d("MRGSGDPR", "#shouldShowInternal return: VERSION_UPDATE, agreement: $agreement")
                } else {
                    callback.accept(MRGSGDPRShowReason.NONE, null)
                    Log.d("MRGSGDPR", "#shouldShowInternal return: NONE")
                }
                return@Consumer
            }
            Log.d("MRGSGDPR", "#shouldShowInternal user has never accepted agreements.")
            val agreement = complianceCenter.getAgreement(context)
            if (!isEUOnly) {
                Log.d("MRGSGDPR", "#shouldShowInternal with ignore EU return: INITIAL, agreement: $agreement")
                callback.accept(MRGSGDPRShowReason.INITIAL, agreement)
                return@Consumer
            }
            // Without compliance info the user is treated as being under GDPR.
            if (compliance == null || compliance.isUnderGDPR || compliance.isUnderPIPA) {
                Log.d("MRGSGDPR", "#shouldShowInternal under GDPR return: INITIAL, agreement: $agreement")
                callback.accept(MRGSGDPRShowReason.INITIAL, agreement)
            } else {
                Log.d("MRGSGDPR", "#shouldShowInternal return: NONE, agreement: $agreement")
                // Unlike the NONE branches for users who accepted before, this NONE still carries
                // the agreement.
                callback.accept(MRGSGDPRShowReason.NONE, agreement)
            }
        })
    }

    /**
     * Overwrites projectId with appId and works on defaultShowParams.copy() rather than on the
     * defaults themselves. Example: with filename "a.html" and no earlier setPublisherUpdateFile
     * call, all three file slots become "a.html"; after setPublisherUpdateFile("p.html") the
     * publisher slot stays "p.html".
     */
    private fun showAgreementAtActivityInternal(activity: Activity?, appId: String, filename: String) {
        projectId = appId
        if (activity == null) {
            val message = "Activity cannot be null"
            Log.e("MRGSGDPR", "showDefaultAgreementAtActivity failed, cause: $message")
            onShowListener?.onAgreementError(MRGSError(-1, message))
            return
        }
        // The cast throws ClassCastException if getInstance returns any other MRGSCCPA
        // implementation.
        val ccpaInstance = MRGSCCPA.getInstance(activity) as MRGSCCPAImpl
        ccpaInstance.fetchCountryIfNeeded(activity, appId)
        val localizations = getLocalizations(activity)
            .associateBy { localization -> localization.language }
        val currentLocalization = localizations[localizationLanguage] ?: localizations["en"]

        val params = defaultShowParams.copy().apply {
            initialAgreementFile = filename
            updateAgreementFile = filename
            publisherUpdateFile = if (wasPublisherUpdateFileCalled) {
                defaultShowParams.publisherUpdateFile
            } else {
                filename
            }
            localization = currentLocalization
        }
        // No callback is passed, so on this path results reach only onShowListener.
        showAgreementInternal(activity, params, null)
    }

    /**
     * Picks the XML file that matches the reason, taking into account whether advertising was
     * already accepted. A null or empty file name is reported as an error; otherwise the method
     * builds ShowOptions and hands them to the dialog overload.
     */
    private fun showAgreementInternal(
        activity: Activity,
        params: MRGSGDPRShowParams,
        reason: MRGSGDPRShowReason,
        agreement: MRGSGDPRAgreement? = null,
        complianceInfo: ComplianceInfo? = null,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null
    ) {
        val isAdvertisingAccepted = complianceCenter.isAdvertisingAccepted(activity)
        val fileName = findSuitableXmlFile(
            params = params,
            reason = reason,
            agreement = agreement,
            isAdvertisingAccepted = isAdvertisingAccepted
        )

        if (fileName.isNullOrEmpty()) {
            val message = "File name can't be null or empty: $fileName"
            Log.e("MRGSGDPR", "#showAgreement failed, cause: $message")
            val error = MRGSError(-1, message)
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
        } else {
            // A localization set explicitly in params wins; otherwise one is chosen from the full
            // asset list.
            val localization = params.localization
                ?: findSuitableLocalization(getLocalizations(activity))
            // A custom host is passed to the dialog only when the default one is not used.
            val hostUrl = with((MRGService.getInstance() as MRGServiceImpl).host) {
                if (!isUsingDefaultHost) {
                    host
                } else {
                    null
                }
            }
            // With no compliance info the dialog gets an empty publisher rather than null.
            val publisher = complianceInfo?.publisher.orEmpty()
            // projectId!! throws here if no project id was ever stored.
            val options = ShowOptions(
                projectId!!,
                fileName,
                publisher,
                params.backgroundColor,
                params.isExternalLinksInWebViewAllowed,
                hostUrl,
                localization?.let { Localization(it.toJson()) }
            )
            showAgreementInternal(activity, options, complianceInfo, callback)
        }
    }

    /**
     * NONE is reported as a success, not an error: NO_AGREEMENT_UPDATES if the user accepted
     * before, otherwise NOT_COMPLIANT. Any other reason moves on to the file-choosing overload.
     */
    private fun showAgreementInternal(
        activity: Activity,
        params: MRGSGDPRShowParams,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null
    ) {
        shouldShowInternal(
            context = activity,
            projectId = projectId!!,
            isEUOnly = isEUOnly,
            callback = { reason, agreement ->
                if (reason === MRGSGDPRShowReason.NONE) {
                    val result = if (hasAgreementAcceptedAtLeastOnce(activity)) {
                        Log.d("MRGSGDPR", "#showAgreement: No need to show agreement, cause: All up-to-date.")
                        ShowResult(MRGSGDRPShowResult.Reason.NO_AGREEMENT_UPDATES)
                    } else {
                        Log.d("MRGSGDPR", "#showAgreement: No need to show agreement, cause: User is not under GDPR.")
                        ShowResult(MRGSGDRPShowResult.Reason.NOT_COMPLIANT)
                    }
                    onShowListener?.onAgreementAccepted(result)
                    callback?.accept(result, null)
                } else {
                    // The compliance info for the dialog is read again from complianceCenter here
                    // rather than carried over from the decision step.
                    val compliance = complianceCenter.getLatestComplianceInfo(activity)
                    Log.d("MRGSGDPR", "#showAgreement with reason: $reason and compliance: $compliance")
                    // reason!! holds because every branch of shouldShowInternal passes a non-null
                    // reason.
                    showAgreementInternal(activity, params, reason!!, agreement, compliance, callback)
                }
            }
        )
    }

    /**
     * Builds nothing new; it guards the activity, checks the assets, sends the open event and
     * shows the dialog. Whatever the dialog reports is turned into a ShowResult or an MRGSError.
     */
    private fun showAgreementInternal(
        activity: Activity,
        options: ShowOptions,
        complianceInfo: ComplianceInfo? = null,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null
    ) {
        // A finishing or destroyed activity is reported as an error with code -1 instead of being
        // used to show the dialog.
        if (activity.isFinishing || activity.isDestroyed) {
            val message = "Couldn't attach an agreement window to dying Activity: $activity"
            Log.d("MRGSGDPR", message)
            val error = MRGSError(-1, message)
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
            return
        }
        try {
            // An exception from checkAssets, from the event or from showing the dialog ends in the
            // catch below and becomes an error with code -1.
            checkAssets(activity, options.fileName)

            val projectId = options.projectId
            // The version is read once, before the dialog opens. The same value goes into the open
            // event, the stored acceptance and the accept event.
            val agreementVersion = complianceCenter.getAgreementVersion(activity)
            val publisher = complianceInfo?.publisher

            eventManager.sendOpenAgreementEvent(projectId, agreementVersion)
            Log.d("MRGSGDPR", "#show dialog with options: $options")
            MRGSGDPRDialog.show(
                activity,
                options,
                object : GDPRDialogResultReceiver() {
                    override fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean) {
                        Log.d("MRGSGDPR", "MRGSGDPRDialog#onAgreementAccepted: isAccepted: $isAccepted, withAdvertising: $withAdvertising")
                        if (isAccepted) {
                            // Advertising consent once given is kept.
                            val advertising = withAdvertising || complianceCenter.isAdvertisingAccepted(activity)
                            // Example: the user unticks advertising now but had accepted it
                            // before, so true is stored and reported.
                            complianceCenter.setAgreedVersion(activity, agreementVersion, publisher, advertising)
                            eventManager.sendAcceptAgreementEvent(
                                projectId,
                                agreementVersion,
                                complianceInfo?.country ?: Locale.getDefault().country,
                                advertising
                            )

                            // getAcceptedAgreement is read after setAgreedVersion, so the result
                            // reflects the acceptance just saved.
                            val result = ShowResult(
                                MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED,
                                getAcceptedAgreement(activity)
                            )
                            onShowListener?.onAgreementAccepted(result)
                            callback?.accept(result, null)
                        } else {
                            // Declining is reported as an error with code -1 and the message
                            // "Canceled", not as a result.
                            val error = MRGSError(-1, "Canceled")
                            onShowListener?.onAgreementError(error)
                            callback?.accept(null, error)
                        }
                    }
                }
            )
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "#showAgreement failed, cause: ${e.message}", e)
            val message = "Couldn't showAgreement cause: ${e.message}"
            val error = MRGSError(-1, message)
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
        }
    }

    /**
     * Asks complianceCenter.update for fresh info; an error is only logged. If no info comes back,
     * the latest cached info is used instead, so callback gets null only when both are missing.
     * Callers treat that null as "under GDPR".
     */
    fun checkCompliance(context: Context, projectId: String, callback: Consumer<ComplianceInfo?>) {
        complianceCenter.update(context, projectId) { compliance: ComplianceInfo?, error: Exception? ->
            var resultCompliance = compliance
            if (error != null) {
                Log.d("MRGSGDPR", "Couldn't get compliance info cause: ${error.message}", error)
            }
            if (resultCompliance == null) {
                Log.w("MRGSGDPR", "Couldn't get compliance info from the internet. Looking for cache.")
                resultCompliance = complianceCenter.getLatestComplianceInfo(context)
                if (resultCompliance == null) {
                    Log.w("MRGSGDPR", "Couldn't get compliance info from the cache.")
                }
            }
            Log.d("MRGSGDPR", "#checkCompliance result: $resultCompliance")
            callback.accept(resultCompliance)
        }
    }

    /**
     * Uses the stored projectId unless it is null or empty, and otherwise the app id from
     * MRGSApplication. Without either, only the unsent events are resent.
     */
    fun onAppStart(activity: Activity) {
        eventManager.resendUnsentEvents()
        val appId = projectId.takeIf { !it.isNullOrEmpty() } ?: MRGSApplication.getInstance().appId

        if (!appId.isNullOrEmpty()) {
            val ccpaInstance = MRGSCCPA.getInstance(activity) as MRGSCCPAImpl
            ccpaInstance.fetchCountryIfNeeded(activity, appId)
        }
    }

    fun onStart(activity: Activity) {
        val appId = projectId.takeIf { !it.isNullOrEmpty() } ?: MRGSApplication.getInstance().appId

        if (!appId.isNullOrEmpty()) {
            // Compliance info is refreshed on each start, but only when some project id can be
            // resolved.
            complianceCenter.update(activity, appId, 3)
        }
    }

    /**
     * The app context is set even when activity is null. projectId is not stored. The answer comes
     * only from isUnderGDPR and defaults to true when there is no compliance info; PIPA and
     * isEUOnly play no part. With a null callback only the CCPA country fetch runs.
     */
    @Deprecated("Deprecated in Java")
    override fun checkIfUserGetsUnderGDPR(
        activity: Activity?,
        projectId: String?,
        callback: MRGSGDPR.MRGSGDPRAsyncStatus?
    ) {
        MRGServiceImpl.setAppContext(activity)
        if (activity != null && !projectId.isNullOrEmpty()) {
            val ccpaInstance = MRGSCCPA.getInstance(activity) as MRGSCCPAImpl
            ccpaInstance.fetchCountryIfNeeded(activity, projectId)
            if (null != callback) {
                checkCompliance(activity, projectId) { compliance ->
                    Log.d("MRGSGDPR", "#checkIfUserGetsUnderGDPR result: $compliance")
                    callback.onAsyncStatus(
                        compliance?.isUnderGDPR ?: true
                    )
                }
            }
        } else {
            Log.d("MRGSGDPR", "#checkIfUserGetsUnderGDPR failed, cause: activity - $activity, project - $projectId")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun enableAutomaticCOPPAFlow(appId: String, appSecret: String) {
        defaultShowParams.isAutomaticCOPPAFlowEnabled = true
        MRGSCOPPA.getInstance().setUp(appId, appSecret)
    }

    override fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement {
        return complianceCenter.getAcceptedAgreement(context)
    }

    @Deprecated("Deprecated in Java")
    override fun getAgreedVersion(context: Context): Int {
        return complianceCenter.getAgreedVersion(context)
    }

    fun getAgreement(context: Context): MRGSGDPRAgreement {
        return complianceCenter.getAgreement(context)
    }

    @Deprecated("Deprecated in Java")
    override fun getAgreementTime(context: Context): Int {
        return complianceCenter.getAgreementTime(context).toInt()
    }

    /**
     * Returns the stored CCPA preference value without changing it.
     */
    override fun getCurrentCCPAUserPreference(activity: Activity): Int {
        val ccpa = MRGSCCPA.getInstance(activity)
        return ccpa.ccpaUserPreference
    }

    /**
     * Never throws. A missing, empty or invalid asset gives an empty list, and a malformed element
     * is skipped. Example: an array of three objects whose second object fails to parse yields two
     * localizations.
     */
    override fun getLocalizations(context: Context): List<MRGSGDPRLocalization> {
        @Suppress("SpellCheckingInspection") val localizationFilename = "mrgsgdpr_langs.json"
        val localizations: MutableList<MRGSGDPRLocalization> = ArrayList()
        try {
            val stream = context.assets.open(localizationFilename)
            val json = MRGSStreamUtils.streamToString(stream)
            // check throws IllegalStateException, which the outer catch turns into an empty list.
            check(!json.isNullOrEmpty()) { "Localization json is empty." }
            val localizationsJson = JSONArray(json)
            for (i in 0 until localizationsJson.length()) {
                try {
                    val localizationJson = localizationsJson.getJSONObject(i)
                    localizations.add(MRGSGDPRLocalization(localizationJson))
                } catch (e: Exception) {
                    Log.e("MRGSGDPR", "Couldn't parse localization, cause: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "Couldn't open localizations: $localizationFilename", e)
        }
        return localizations
    }

    @Deprecated("Deprecated in Java")
    override fun getSupportedLocalizations(context: Context): List<String>? {
        val languages = ArrayList<String>()
        for (localization in getLocalizations(context)) {
            val language = localization.language
            if (language.isNotEmpty()) {
                languages.add(language)
            }
        }
        return languages
    }

    fun hasAgreementAcceptedAtLeastOnce(context: Context): Boolean {
        return complianceCenter.hasAgreementAcceptedAtLeastOnce(context)
    }

    fun hasNewAgreementVersion(context: Context): Boolean {
        return complianceCenter.hasNewAgreementVersion(context)
    }

    fun hasNewPublisher(context: Context) = complianceCenter.hasNewPublisher(context)

    /**
     * Requires setup, because it uses the stored projectId with !!.
     */
    override fun onAgreementAccepted(context: Context, withAdvertising: Boolean) {
        checkInitialization()
        complianceCenter.acceptCurrentAgreement(context, projectId!!, withAdvertising)
    }

    /**
     * Read later by shouldShowAgreement and showAgreement; shouldShowGDPR uses its own argument
     * instead.
     */
    override fun onlyEU(value: Boolean) {
        isEUOnly = value
    }

    override fun openLinkInWebView(context: Context, title: String?, url: String) {
        MRGSWebViewActivity.start(context, title, url)
    }

    /**
     * CCPA and COPPA are reset only when their instances are the implementation classes named
     * here. This object's own fields (projectId, isInitialized, defaultShowParams, the listener)
     * stay as they are.
     */
    override fun resetModule(context: Context) {
        val ccpa = MRGSCCPA.getInstance()
        if (ccpa is MRGSCCPAImpl) {
            ccpa.reset(context)
        }
        val coppa = MRGSCOPPA.getInstance()
        if (coppa is CoppaImpl) {
            coppa.reset()
        }
        complianceCenter.reset(context)
    }

    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Float, green: Float, blue: Float) {
        // Alpha is fixed at 1.0f.
        defaultShowParams.setBackgroundColor(red, green, blue, 1.0f)
    }

    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Float, green: Float, blue: Float, alpha: Float) {
        defaultShowParams.setBackgroundColor(red, green, blue, alpha)
    }

    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Int, green: Int, blue: Int) {
        defaultShowParams.setBackgroundColor(red, green, blue)
    }

    @Deprecated("Deprecated in Java")
    override fun setDelegate(delegate: MRGSGDPR.MRGSGDPRDelegate?) {
        // A null delegate clears the listener; otherwise the delegate is wrapped in an
        // OnShowListenerAdapter.
        onShowListener = delegate?.run { OnShowListenerAdapter(this) }
    }

    @Deprecated("Deprecated in Java")
    override fun setLocalizationLanguage(language: String?) {
        // Null or empty gives "en".
        localizationLanguage = language.takeIf { !it.isNullOrEmpty() } ?: "en"
    }

    override fun setOnShowListener(listener: MRGSGDPR.OnShowListener?) {
        onShowListener = listener
    }

    @Deprecated("Deprecated in Java")
    override fun setPublisherUpdateFile(fileName: String?) {
        // Even a null fileName sets the flag, so the activity path then uses null for the
        // publisher slot.
        wasPublisherUpdateFileCalled = true
        defaultShowParams.publisherUpdateFile = fileName
    }

    @Deprecated("Deprecated in Java")
    override fun setUseWebViewForExternalLinks(value: Boolean) {
        defaultShowParams.setUseWebViewForExternalLinks(value)
    }

    override fun setUserChangedCCPAPreferences(activity: Activity, preference: Int) {
        MRGSCCPA.getInstance(activity).setCCPAUserPreference(preference)
    }

    /**
     * Always stores appId as projectId. The agreement is recorded only when fromDialog is true;
     * otherwise only projectId changes.
     */
    @Deprecated("Deprecated in Java")
    override fun setUserHasAcceptedAgreement(
        context: Context,
        advertising: Boolean,
        fromDialog: Boolean,
        appId: String
    ) {
        projectId = appId
        if (fromDialog) {
            complianceCenter.acceptCurrentAgreement(context, appId, advertising)
        }
    }

    /**
     * Both arguments are checked on every call, but only the first call stores the id, sets the
     * app context, sets up COPPA and starts a compliance update. A later call with a different id
     * changes nothing.
     */
    override fun setup(context: Context, projectId: String, projectSecret: String) {
        require(projectId.isNotEmpty()) { "ProjectId cannot be null or empty" }
        require(projectSecret.isNotEmpty()) { "ProjectSecret cannot be null or empty" }
        if (!isInitialized.get()) {
            this.projectId = projectId

            MRGServiceImpl.setAppContext(context)

            MRGSCOPPA.getInstance().setUp(projectId, projectSecret)

            complianceCenter.update(context, projectId)
            isInitialized.set(true)
        }
    }

    /**
     * Requires setup and uses the stored projectId and isEUOnly; the CCPA country fetch starts
     * before the decision.
     */
    override fun shouldShowAgreement(
        activity: Activity,
        callback: BiConsumer<MRGSGDPRShowReason?, MRGSGDPRAgreement?>
    ) {
        checkInitialization()
        val ccpaInstance = MRGSCCPA.getInstance(activity) as MRGSCCPAImpl
        ccpaInstance.fetchCountryIfNeeded(activity, projectId!!)
        shouldShowInternal(activity, projectId!!, isEUOnly, callback)
    }

    /**
     * Returns true when the stored preference equals 1, and otherwise whether the user is under
     * CCPA.
     */
    override fun shouldShowCCPAButton(activity: Activity): Boolean {
        val ccpa: MRGSCCPA = MRGSCCPA.getInstance(activity)
        if (ccpa.ccpaUserPreference == 1) {
            return true
        }
        return ccpa.isUnderCCPA
    }

    /**
     * Uses its own appId and isEUOnly and stores neither of them. The callback gets true for any
     * reason other than NONE.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldShowGDPR(
        activity: Activity,
        appId: String,
        isEUOnly: Boolean,
        callback: MRGSGDPR.MRGSGDPRAsyncStatus?
    ) {
        MRGServiceImpl.setAppContext(activity)
        val ccpaInstance = MRGSCCPA.getInstance(activity) as MRGSCCPAImpl
        ccpaInstance.fetchCountryIfNeeded(activity, appId)
        if (null != callback) {
            shouldShowInternal(activity, appId, isEUOnly) { reason, agreement ->
                Log.d("MRGSGDPR", "#shouldShowGDPR: reason - $reason, agreement - $agreement")
                callback.onAsyncStatus(
                    reason !== MRGSGDPRShowReason.NONE
                )
            }
        }
    }

    override fun showAgreement(activity: Activity) {
        showAgreement(activity, null, null)
    }

    override fun showAgreement(activity: Activity, params: MRGSGDPRShowParams?) {
        showAgreement(activity, params, null)
    }

    /**
     * checkInitialization runs on the caller's thread, so a missing setup throws there; the rest
     * runs on the UI thread. When the COPPA flow is enabled, a COPPA error stops the agreement
     * flow and is reported to both listener and callback.
     */
    override fun showAgreement(
        activity: Activity,
        params: MRGSGDPRShowParams?,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?
    ) {
        checkInitialization()
        MRGSThreadUtil.runOnUiThread {
            val showParams = params ?: defaultShowParams
            if (showParams.isAutomaticCOPPAFlowEnabled) {
                val coppa = MRGSCOPPA.getInstance()
                coppa.showCoppaFlowIfNeed(activity) { result: MRGSCOPPAShowResult?, error: MRGSError? ->
                    if (error == null) {
                        Log.d("MRGSGDPR", "Received COPPA result - $result")
                        showAgreementInternal(activity, showParams, callback)
                    } else {
                        Log.d("MRGSGDPR", "Received COPPA error - $error")
                        onShowListener?.onAgreementError(error)
                        callback?.accept(null, error)
                    }
                }
            } else {
                showAgreementInternal(activity, showParams, callback)
            }
        }
    }

    override fun showAgreement(
        activity: Activity,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?
    ) {
        showAgreement(activity, null, callback)
    }

    /**
     * Does not require setup, because showAgreementAtActivityInternal stores appId itself. A COPPA
     * error reaches only onShowListener, since this path has no callback.
     */
    @Deprecated("Deprecated in Java")
    override fun showAgreementAtActivity(activity: Activity, appId: String, filePath: String) {
        MRGServiceImpl.setAppContext(activity)
        MRGSThreadUtil.runOnUiThread {
            if (defaultShowParams.isAutomaticCOPPAFlowEnabled) {
                val coppa = MRGSCOPPA.getInstance()
                coppa.showCoppaFlowIfNeed(activity) { result: MRGSCOPPAShowResult?, error: MRGSError? ->
                    if (error == null) {
                        Log.d("MRGSGDPR", "Received COPPA result - $result")
                        showAgreementAtActivityInternal(activity, appId, filePath)
                    } else {
                        Log.d("MRGSGDPR", "Received COPPA error - $error")
                        onShowListener?.onAgreementError(error)
                    }
                }
            } else {
                showAgreementAtActivityInternal(activity, appId, filePath)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun showDefaultAgreementAtActivity(activity: Activity?, appId: String) {
        if (activity == null) {
            Log.e("MRGSGDPR", "showDefaultAgreementAtActivity failed, cause: Activity cannot be null")
            onShowListener?.onAgreementError(MRGSError(-1, "Activity cannot be null"))
            return
        }
        MRGServiceImpl.setAppContext(activity)
        showAgreementAtActivity(activity, appId, "")
    }

    @Deprecated("Deprecated in Java")
    override fun withAdvertising(value: Boolean) {
        // Changes only defaultShowParams, so it affects only the show calls that use the defaults.
        defaultShowParams.withAdvertising(value)
    }
}
