/*
 * Advertising module that the SDK runs as a lifecycle module; it is also the process-wide access
 * point for advert instances. init stores the instance in a static field, prepares MRGSPriceKeeper
 * and AdTrackingLinkManager, starts a background purge of ad-tech cache directories, and registers
 * for transfer responses. Cross-promo responses are parsed here and routed by the advertisingid
 * parameter to one of the registered MRGSAdvertImpl objects, falling back to the first. Ad price
 * callbacks and app start/stop callbacks are forwarded to the price keeper and the tracking link
 * manager.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.advertising.MRGSAdvertisingProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class MRGSAdvertisingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSAdvertisingProvider {
    /**
     * Assigned only by init, so getInstance returns null and isInitialized returns false until the
     * SDK has initialized this module.
     */
    private static MRGSAdvertisingModule self;
    /**
     * Adverts in registration order; the response handlers use a request's advertisingid as the
     * index into this list.
     */
    private final ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<>();

    static MRGSAdvertisingModule getInstance() {
        return self;
    }

    private boolean isCrossPromoRequest(@Nullable MRGSMap sendingParams) {
        // A request counts as cross promo when its params hold a non-null cross_promo entry under
        // SENDING_PARAMS; any other request is ignored by both transfer callbacks.
        return sendingParams != null && sendingParams.getFromPath("SENDING_PARAMS", "cross_promo") != null;
    }

    static boolean isInitialized() {
        return self != null;
    }

    /**
     * Returns the version of the module
     *
     * @return version of the module
     */
    @NonNull
    @Override
    public String getVersion() {
        return "6.17.3";
    }

    /**
     * Returns the build of the module
     *
     * @return build of the module
     */
    @NonNull
    @Override
    public String getBuild() {
        return String.valueOf(11408);
    }

    @NonNull
    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.ADVERTISING.moduleName;
    }

    /**
     * Initialization of the module
     *
     * @param params        A set of the sdk initialization parameters
     * @param modulesParams A set of the initialization parameters
     *                      of the additional modules SDK.
     */
    @Override
    public boolean init(@NonNull MRGService serviceInterface,
                        @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                        @NonNull Map<String, JSONObject> jsonParams) {
        // Assigned before any other step, so isInitialized is true from here on.
        self = this;
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class);
        // The cast requires the service passed in to be MRGServiceImpl; any other implementation
        // throws ClassCastException.
        MRGServiceImpl service = (MRGServiceImpl) serviceInterface;
        Context context = service.getContext();

        // Loading the stored average price here lets findAnyPrice fall back to it before any ad in
        // this session has reported a price.
        MRGSPriceKeeper.getInstance().prepare(context);
        AdTrackingLinkManager.getInstance().prepare(context);

        // Runs in the background, so init can return before the ad-tech directories are deleted.
        MRGSAdvertisingUtils.removeAllDspAds(context);

        MRGSAdvertisingFactory.createMRGSAdvertising(false);

        // Both campaign actions share this object as delegate; uploadFinished and uploadFailed
        // then filter by the cross_promo parameter.
        service.registerTransferManagerDelegate("iuas_check_campaign", this);
        service.registerTransferManagerDelegate("iuas_test_campaign", this);
        // The online action reuses the context captured above to run the tracking link executor
        // again.
        service.registerTransferManagerDelegate(OnlineActionHandler.ACTION_ONLINE, new OnlineActionHandler(s->AdTrackingLinkManager.getInstance().runExecutor(context)));
        return true;
    }

    @Override
    public void onAdLoaded(double price, @NonNull String currency, @NonNull String format) {
        MRGSPriceKeeper.getInstance().addPrice(price, currency, format);
    }

    @Override
    public void onAdOpen(@NonNull String format) {
        // Removing a format's price moves it into the keeper's backup slot, so findAnyPrice still
        // has a value after the ad opens.
        MRGSPriceKeeper.getInstance().removePrice(format);
    }

    @Override
    public void onAppStart(@Nullable Activity activity) {
        if (activity != null) AdTrackingLinkManager.getInstance().onStart(activity);
    }

    @Override
    public void onAppStop(@Nullable Activity activity) {
        if (activity != null) AdTrackingLinkManager.getInstance().onStop(activity);
    }

    /**
     * Synchronized together with the two getters, so the list is not read while an advert is being
     * added.
     */
    synchronized void addAdvertising(MRGSAdvertImpl advertising) {
        _mrgsAdverts.add(advertising);
    }

    synchronized MRGSAdvertImpl getAdvertising(int id) {
        return _mrgsAdverts.get(id);
    }

    synchronized int getAdvertisingCount() {
        return _mrgsAdverts.size();
    }

    /**
     * Called when a request has failed
     *
     * @param response    response message (nullable)
     * @param errorString error string
     * @param params      additional data from the sending module
     */
    @Override
    public void uploadFailed(@Nullable MRGSMap response, @NonNull String errorString, @Nullable MRGSMap params) {
        if (!isCrossPromoRequest(params)) return;
        MRGSLog.error("MRGSAdvertisingModule: " + errorString);

        // With no adverts registered, the error is only logged. Otherwise the target is the advert
        // at index advertisingid when that value is an Integer below the list size, else the first
        // advert. Example: with three adverts, id 2 picks the third and id 5 picks the first.
        if (_mrgsAdverts.size() > 0) {
            MRGSAdvertImpl advert = _mrgsAdverts.get(0);
            Object identifier = params.getFromPath("SENDING_PARAMS", "advertisingid");
            if (identifier instanceof Integer) {
                int advertisingId = (Integer) identifier;
                if (advertisingId < _mrgsAdverts.size()) {
                    advert = _mrgsAdverts.get(advertisingId);
                }
            }
            if (advert != null) {
                advert.onLoadingError();
            }
        }
    }

    /**
     * Handles the response of a finished request
     *
     * @param loadData      the response data
     * @param loadParams    the params object
     */
    @Override
    public void uploadFinished(@Nullable String loadData, @Nullable MRGSMap loadParams) {
        if (!isCrossPromoRequest(loadParams)) return; // this isn't cross promo request
        // Invalid JSON and a map without a response key both become uploadFailed calls with a
        // descriptive message, so the chosen advert gets onLoadingError.
        MRGSMap response = MRGSJson.mapWithString(loadData);
        if (response == null) {
            uploadFailed(null, "invalid loadData: " + (loadData == null ? "null" : loadData), loadParams);
            return;
        }
        if (!response.containsKey("response")) {
            uploadFailed(response, "response is null", loadParams);
            return;
        }
        // Chooses the advert the same way as uploadFailed; with no adverts the response is dropped
        // without any callback.
        if (_mrgsAdverts.size() > 0) {
            MRGSAdvertImpl advert = _mrgsAdverts.get(0);
            Object identifier = loadParams.getFromPath("SENDING_PARAMS", "advertisingid");
            if (identifier instanceof Integer) {
                int advertisingId = (Integer) identifier;
                if (advertisingId < _mrgsAdverts.size()) {
                    advert = _mrgsAdverts.get(advertisingId);
                }
            }

            // A roller response_type is rejected through uploadFailed instead of being processed.
            if (response.containsKey("response_type") && "roller".equals(response.get("response_type"))) {
                uploadFailed(response, "roller not supported anymore", loadParams);
                return;
            }

            // Only a nested map reaches processContentCheck; any other response value is ignored
            // silently.
            if (response.get("response") instanceof MRGSMap) {
                advert.processContentCheck((MRGSMap)response.get("response"));
            }
        }
    }
}
