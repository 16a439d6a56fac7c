/*
 * showCoppaFlowIfNeed gathers the listener and the optional callback into one ResultHandler and
 * rejects a null activity or missing credentials. It then creates the shared CoppaStorage once and
 * asks shouldShowCoppaInternal, which may wait on a GDPR compliance request. A yes opens
 * CoppaDialog with options built from parameters and the asset localizations, and a no sends the
 * reason. sendEmail and checkEmails run CoppaApi requests in the background and deliver parsed
 * results on the UI thread.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAParameters;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.api.Callback;
import games.my.mrgs.coppa.internal.api.CoppaApi;
import games.my.mrgs.coppa.internal.api.CoppaApiImpl;
import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.coppa.internal.ui.CoppaDialog;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRAgreement;
import games.my.mrgs.gdpr.MRGSGDPRRegulation;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides whether the COPPA age and email dialog is needed and shows it. The decision uses stored
 * emails, GDPR agreement state and the server's under-COPPA flag. setUp must be called before
 * showing.
 */
@Keep
public final class CoppaImpl extends MRGSCOPPA {

    /**
     * Created once, in the constructor. It reads the credentials through the providers at request
     * time, while the host is fixed when the API is built.
     */
    private final CoppaApi api;

    private static final String ASSETS_FILE_LOCALIZATION = "coppa/mrgscoppa_langs.json";
    private static final String KOREAN_LANGUAGE = "ko";
    private static final String DEFAULT_LANGUAGE = "en";
    /**
     * Code given to every MRGSError from a failed sendEmail or checkEmails request.
     */
    private static final int ERROR_NETWORK_REQUEST = 4;

    @NonNull
    private final MRGSCOPPAParameters parameters = new COPPAParameters();
    @Nullable
    private MRGSCOPPA.OnShowResultListener listener;

    /**
     * Null until initStorageOnce runs; readers copy it to a local before using it.
     */
    @Nullable private volatile CoppaStorage storage;

    /**
     * Both stay null until setUp. Null or empty values make showCoppaFlowIfNeed fail with
     * appIdNotSet.
     */
    private String appId;
    private String appSecret;

    public CoppaImpl() {
        // The providers hold this instance, so the API reads appId and secret at request time.
        // This lets setUp run after construction.
        AppIdProvider appIdProvider = new AppIdProvider(this);
        AppSecretProvider appSecretProvider = new AppSecretProvider(this);
        MRGServiceImpl mrgService = (MRGServiceImpl)MRGService.getInstance();
        // Assumes the MRGService instance is an MRGServiceImpl. Any other implementation throws
        // ClassCastException here.
        api = new CoppaApiImpl(appIdProvider, appSecretProvider, mrgService.getHost());
    }

    @Override
    public void setOnShowResultListener(@Nullable MRGSCOPPA.OnShowResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void showCoppaFlowIfNeed(@NonNull Activity activity) {
        // With no callback, only the listener set at this moment hears the outcome.
        showCoppaFlowIfNeed(activity, null);
    }

    @Override
    public void showCoppaFlowIfNeed(@NonNull Activity activity,
                                    @Nullable final OnShowResultCallback callback) {
        // Listeners are captured at this point. A listener set after this call does not receive
        // this flow's result.
        final List<OnShowResultListener> listenerList = new ArrayList<>();
        // The listener is added before the callback adapter, so ResultHandler receives them in
        // that order.
        if (listener != null) {
            listenerList.add(listener);
        }
        if (callback != null) {
            listenerList.add(new OnShowResultListenerAdapter(callback));
        }
        final ResultHandler resultHandler = new ResultHandler(listenerList);

        // The check comes after the handler is built, so the error still reaches the listeners
        // despite the @NonNull annotation.
        if (activity == null) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: activity cannot be null");
            ResultHandler.sendError(resultHandler, MRGSCOPPAException.activityNotFound());
            return;
        }

        // Storage is initialised even when the appId check below fails.
        initStorageOnce(activity.getApplicationContext());
        if (MRGSStringUtils.isEmpty(appId) || MRGSStringUtils.isEmpty(appSecret)) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: appId and secret cannot be null or empty");
            ResultHandler.sendError(resultHandler, MRGSCOPPAException.appIdNotSet());
            return;
        }

        // Each call produces exactly one outcome. Either the dialog receives the handler, or
        // sendResult reports why it was not shown.
        shouldShowCoppaInternal(activity, (shouldShowDialog, reason) -> {
            if (shouldShowDialog) {
                // The agreement is read only when the dialog will show, and only its regulation is
                // used, to pick the language.
                MRGSGDPRAgreement agreement = ((GDPR)MRGSGDPR.getInstance()).getAgreement(activity);
                Log.d("COPPA", "agreement: " + agreement);

                Map<String, Localization> supportedLanguages = getSupportedLocalizations(activity);

                // Korean is used only under the PIPA regulation and only if the assets include it;
                // everything else uses English. htmlLocalization is null when the chosen language
                // is missing from the assets or the file fails to load.
                String language = DEFAULT_LANGUAGE;
                if (agreement.getRegulation() == MRGSGDPRRegulation.PIPA
                        && supportedLanguages.containsKey(KOREAN_LANGUAGE)) {
                    language = KOREAN_LANGUAGE;
                }

                Localization htmlLocalization = supportedLanguages.get(language);
                // The UI strings follow the chosen language even when htmlLocalization is null.
                // For example, PIPA with a "ko" asset entry gives Korean for both, while any other
                // regulation gives English even if "ko" exists.
                UiLocalization uiLocalization = UiLocalization.fromLanguage(language);

                // The dialog takes over the handler and reports the outcome itself, so the return
                // below skips sendResult.
                CoppaDialog.show(activity, CoppaOptions.builder()
                        .setAppId(appId)
                        .setBirthdayFile(parameters.getBirthdayFile())
                        .setEmailFile(parameters.getEmailFile())
                        .setCheckFile(parameters.getCheckFile())
                        .setRestrictFile(parameters.getRestrictFile())
                        .setRestrictEnabled(parameters.isRestrictEnabled())
                        .setHtmlLocalization(htmlLocalization)
                        .setUiLocalization(uiLocalization)
                        .build(), resultHandler);
                return;
            }
            // Reached for every "don't show" answer, carrying the reason from the check that
            // decided it.
            ResultHandler.sendResult(resultHandler, reason);
        });
    }

    /**
     * Synchronized, with a volatile field. The first context wins, and later calls never replace
     * the storage or the app context.
     */
    private synchronized void initStorageOnce(@NonNull Context context) {
        if (storage == null) {
            // The app context is set only together with the first storage, and from the same
            // context.
            MRGServiceImpl.setAppContext(context);
            storage = new CoppaStorage(context);
        }
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public void setUp(@NonNull String appId, @NonNull String secret) {
        // Nothing is checked here. A later call replaces both values, and the providers make
        // requests see the new ones.
        this.appId = appId;
        this.appSecret = secret;
    }

    /**
     * Clears stored state only if storage was created. appId and secret stay set.
     */
    public void reset() {
        CoppaStorage coppaStorage = storage;
        if (coppaStorage != null) {
            // Clearing the adult flag and both e-mail sets makes the next decision fall through to
            // the GDPR and server checks.
            coppaStorage.clear();
        }
    }

    /**
     * Drops the reason and reports only whether the dialog should show.
     */
    public void shouldShowCoppa(@NonNull Context context, @NonNull Consumer<Boolean> callback) {
        // Storage is created before the check, so the decision can use the stored flags. appId is
        // passed to the compliance check as it stands, even if setUp was never called.
        initStorageOnce(context);
        shouldShowCoppaInternal(context, (obj, reason) -> callback.accept(obj));
    }

    /**
     * Checks run in priority order and the first match answers: no storage, confirmed adult,
     * pending emails, confirmed email with agreement changes, accepted agreement, then the
     * server's under-COPPA flag. The confirmed-email and under-COPPA branches answer
     * asynchronously after the compliance check. Every "show" answer carries reason UNKNOWN.
     */
    private void shouldShowCoppaInternal(@NonNull Context context,
                                         @NonNull BiConsumer<Boolean, MRGSCOPPAShowResult.Reason> callback) {
        CoppaStorage coppaStorage = storage;
        if (coppaStorage == null) {
            // Answers "don't show" with UNKNOWN, which the show flow passes on as its result.
            Log.d(TAG, " shouldShowCoppaInternal: WARNING!!! Storage is null");
            callback.accept(false, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }

        // не показываем диалог, если пользователь подтвердил, что он взрослый
        if (coppaStorage.wasAcceptedAdultUser()) {
            callback.accept(false, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            return;
        }

        // показываем диалог, если есть сохранённые почты,
        // которые ещё ожидают подтверждения
        if (coppaStorage.hasSavedPendingEmails()) {
            callback.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }

        final GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
        // если хотя бы одна почта подтверждена, диалог нужно показать
        // только если есть новая версия соглашения или появился новый издатель
        if (coppaStorage.hasAtLeastOneAcceptedEmail()) {
            // The compliance answer itself is not read here; the version and publisher checks run
            // only once the request has answered. For example, an accepted e-mail with no new
            // agreement version and no new publisher gives false with NO_AGREEMENT_UPDATES.
            gdpr.checkCompliance(context, appId, info -> {
                boolean isAgreementUpdated = gdpr.hasNewAgreementVersion(context)
                        || gdpr.hasNewPublisher(context);
                callback.accept(isAgreementUpdated, isAgreementUpdated
                        ? MRGSCOPPAShowResult.Reason.UNKNOWN
                        : MRGSCOPPAShowResult.Reason.NO_AGREEMENT_UPDATES);
            });
            return;
        }

        // не показываем диалог, если пользователь принял соглашение,
        // но ни одна из его почт не была подтверждена
        if (gdpr.hasAgreementAcceptedAtLeastOnce(context)) {
            callback.accept(false, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
            return;
        }

        // показываем или не показываем диалог в зависимости от параметра under_coppa
        isUnderCoppa(context, isUnderCoppa ->
                callback.accept(isUnderCoppa, isUnderCoppa
                        ? MRGSCOPPAShowResult.Reason.UNKNOWN
                        : MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA));
    }

    /**
     * True only when at least one email has been confirmed. False when storage could not be
     * created.
     */
    public boolean isUnderageUser(@NonNull Context context) {
        if (storage == null) {
            // Creates the storage from this context on first use, so the answer reflects stored
            // e-mails even before any flow has run.
            initStorageOnce(context);
        }
        // A local copy makes the null check and the call use the same value of the volatile field.
        CoppaStorage storage = this.storage;
        return storage != null && storage.hasAtLeastOneAcceptedEmail();
    }

    /**
     * Answers through the compliance callback, on whatever thread that callback uses, because no
     * thread switch happens here.
     */
    public void isUnderCoppa(@NonNull Context context, @NonNull Consumer<Boolean> callback) {
        ((GDPR) MRGSGDPR.getInstance()).checkCompliance(context,
                appId, info -> {
                    // A missing compliance answer counts as not under COPPA.
                    boolean isUnderCoppa = info != null && info.isUnderCOPPA();
                    Log.d(TAG, "isUnderCOPPA: " + isUnderCoppa);
                    callback.accept(isUnderCoppa);
                });
    }

    @Override
    public @NonNull MRGSCOPPAParameters getParameters() {
        return parameters;
    }

    public void sendEmail(@NonNull final String email, @NonNull final String birthday,
                          @Nullable final OnResponseCallback<MRGSSendEmailResult> callback) {
        // The network call runs in the background and results are posted to the UI thread. A null
        // callback still sends the request but discards the outcome.
        MRGSThreadUtil.invokeInBackground(() -> sendEmailInternal(email, birthday, callback));
    }

    private void sendEmailInternal(@NonNull final String email, @NonNull final String birthday,
                                   @Nullable final OnResponseCallback<MRGSSendEmailResult> callback) {
        // Both outcomes are dropped when callback is null. Otherwise each outcome is turned into a
        // result or an error on the calling thread, and only the callback call is posted to the UI
        // thread.
        api.createEmail(email, birthday, new Callback<JSONObject>() {

            @Override
            public void onFailure(@NonNull Exception e) {
                if (callback != null) {
                    // Every request failure maps to error code 4, with the exception message as
                    // its text.
                    final MRGSError error = new MRGSError(ERROR_NETWORK_REQUEST, e.getMessage());
                    MRGSThreadUtil.runOnUiThread(() -> callback.onFailure(error));
                }
            }

            @Override
            public void onSuccess(@NonNull JSONObject response) {
                if (callback != null) {
                    // The response is parsed before the hand-off, so only the callback itself runs
                    // on the UI thread.
                    final MRGSSendEmailResult result = MRGSSendEmailResult.from(response);
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(result));
                }
            }
        });
    }

    public void checkEmails(@NonNull final List<String> emails,
                            @Nullable final OnResponseCallback<MRGSCheckEmailResult> callback) {
        // Uses the same threading as sendEmail: background request, result on the UI thread.
        MRGSThreadUtil.invokeInBackground(() -> checkResultInternal(emails, callback));
    }

    private void checkResultInternal(@NonNull final List<String> emails,
                                     @Nullable final OnResponseCallback<MRGSCheckEmailResult> callback) {
        // Uses the same error mapping as sendEmailInternal: code 4 with the exception message.
        api.checkEmail(emails, new Callback<JSONArray>() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (callback != null) {
                    final MRGSError error = new MRGSError(ERROR_NETWORK_REQUEST, e.getMessage());
                    MRGSThreadUtil.runOnUiThread(() -> callback.onFailure(error));
                }
            }

            @Override
            public void onSuccess(@NonNull JSONArray data) {
                if (callback != null) {
                    // The raw array is parsed into MRGSCheckEmailResult before the hand-off to the
                    // UI thread.
                    final MRGSCheckEmailResult result = MRGSCheckEmailResult.from(data);
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(result));
                }
            }
        });
    }

    public String getAppSecret() {
        // Null before setUp; AppSecretProvider reads it for each request.
        return appSecret;
    }

    /**
     * Returns null until show or shouldShowCoppa has created the storage.
     */
    public CoppaStorage getEmailStorage() {
        return storage;
    }

    /**
     * Maps language code to localization. The map is empty if the asset is missing, empty or not a
     * JSON array. Malformed entries are skipped, and a repeated language keeps the last entry.
     */
    private Map<String, Localization> getSupportedLocalizations(@NonNull final Context appContext) {
        Map<String, Localization> localizations = new HashMap<>();
        try {
            // A missing asset file throws here into the outer catch, which logs the error and
            // returns the empty map.
            InputStream inputStream = appContext.getAssets().open(ASSETS_FILE_LOCALIZATION);
            String localizationFileContent = MRGSStreamUtils.streamToString(inputStream);

            if (MRGSStringUtils.isEmpty(localizationFileContent)) {
                // Throwing sends an empty file to the same outer catch, so the caller gets an
                // empty map.
                throw new IllegalStateException("coppa/mrgscoppa_langs.json is broken.");
            }

            final JSONArray localizationsJson = new JSONArray(localizationFileContent);
            for (int i = 0; i < localizationsJson.length(); i++) {
                // Each entry has its own try, so a bad entry is logged and skipped while the rest
                // load. For example, entries [en, broken, ko] give a map with en and ko.
                try {
                    final JSONObject localizationJson = localizationsJson.getJSONObject(i);
                    final Localization localization = new Localization(localizationJson);
                    localizations.put(localization.getLanguage(), localization);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't parse localization, cause: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Couldn't open localizations: " + ASSETS_FILE_LOCALIZATION, e);
        }
        return localizations;
    }
}
