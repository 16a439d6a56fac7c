/*
 * Sets up billing when the service starts and turns receipt-check server replies into purchase
 * outcomes. init installs the real implementation behind the MRGSMyGamesBilling wrapper. It then
 * either applies a billing substitution or, if the MRGSBilling wrapper has no base yet, picks
 * store params and the billing version and builds a base through BillingFactory. Upload callbacks
 * for the receipt-check key reach the same BillingWrapper as requestSuccess or requestFail, and
 * onStart forwards activity start to it.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.JsonPurchaseResult;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class MRGSBillingModule extends MRGSLifecycleModule
        implements MRGSTransferManager.MRGSTransferManagerDelegate, OnIntegrationInterceptor {

    @Override
    public final String getBuild() {
        return String.valueOf(11408);
    }

    @Override
    public final String getName() {
        return MRGSModules.BILLING.moduleName;
    }

    @Override
    public final String getVersion() {
        return "6.17.3";
    }

    @Override
    public final String getVersionString() {
        return "6.17.3:" + String.valueOf(11408);
    }

    @Override
    public final boolean init(
            MRGService service,
            MRGServiceParams params,
            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
            Map<String, JSONObject> serverParams
    ) {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        CoreDiagnostic coreDiagnostic = MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class);
        coreDiagnostic.billingEnabled();

        MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
        // Registers this module for transfers under this key, which is how uploadFinished and
        // uploadFailed receive the receipt-check replies.
        serviceImpl.registerTransferManagerDelegate("BankCheckReceipt", this);

        ((DelegatingBilling) MRGSMyGamesBilling.getInstance()).setBase(new MyGamesBillingImpl());

        BillingWrapper billing = (BillingWrapper) MRGSBilling.getInstance();

        // Any non-empty substitution ends init here with true and skips the default setup below;
        // only the one value checked changes the wrapper's base, and other values leave it as it
        // was.
        String billingSubstitution = params.getBillingSubstitution();
        if (MRGSStringUtils.isNotEmpty(billingSubstitution)) {
            if (billingSubstitution.equals("my-games")) {
                MRGSLog.d("MRGSBilling: Use MRGSMyGames billing as default.");
                billing.setBase(MRGSMyGamesBilling.getInstance());
            }
            return true;
        }

        // A wrapper that already has a base is left untouched, so a billing set up earlier is not
        // replaced.
        if (!billing.isInitialised()) {
            MRGSLog.d("MRGSBilling: use default billing behaviour.");

            final Context context = serviceImpl.getContext();
            // Params passed in code win over server config; the server entry is read only when no
            // MRGSSamsungBillingParams were supplied.
            final boolean hasSamsungParams = modulesParams.containsKey(MRGSSamsungBillingParams.class);

            MRGSSamsungBillingParams samsungParams = null;
            if (hasSamsungParams) {
                final Class<? extends MRGSModuleParams> classOfBillingParams = MRGSSamsungBillingParams.class;
                samsungParams = (MRGSSamsungBillingParams) modulesParams.get(classOfBillingParams);
            } else {
                JSONObject samsungParamsJson = serverParams.get("SamsungBilling");
                // A missing entry, or an enable flag that is missing or false, leaves
                // samsungParams null.
                boolean samsungEnabled = samsungParamsJson != null && samsungParamsJson.optBoolean("enable", false);
                if (samsungEnabled) {
                    String mode = samsungParamsJson.optString("mode");
                    // The mode string is matched against each modeName, and empty or unmatched
                    // text keeps PRODUCTION, so "test" gives TEST while "staging" gives
                    // PRODUCTION.
                    MRGSSamsungBillingParams.OperationMode operationMode = MRGSSamsungBillingParams.OperationMode.PRODUCTION;
                    if (MRGSStringUtils.isNotEmpty(mode)) {
                        for (MRGSSamsungBillingParams.OperationMode om : MRGSSamsungBillingParams.OperationMode.values()) {
                            if (om.modeName.equals(mode)) {
                                operationMode = om;
                                break;
                            }
                        }
                    }
                    samsungParams = MRGSSamsungBillingParams.init(operationMode);
                }
            }

            boolean newBilling = false;
            // A cached remote config decides the billing version; without one, the new billing is
            // chosen only when the version recorded at first run is 2.
            final MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
            if (config != null) {
                newBilling = config.isNewBillingAvailable();
            } else {
                if (params.getBillingVersionAtFirstRun() == 2) {
                    newBilling = true;
                }
            }

            // samsungParams may still be null here when neither source enabled it.
            billing.setBase(BillingFactory.create(context, params, samsungParams, newBilling));
            billing.startConnection();
        } else {
            MRGSLog.d("MRGSBilling: already have an initialized billing: " + billing.getBillingName());
        }

        return true;
    }

    @Override
    public final void onIntegrationResult(CheckIntegrationResult result) {
    }

    @Override
    public final void onInterceptRequest(CheckIntegrationRequest request) {
        // Marks every integration-check request as coming from an app that uses this billing
        // module.
        request.addPostParam("is_using_mrgs_bank", 1);
    }

    @Override
    public final void onStart(Activity activity) {
        BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();
        wrapper.onStart();
    }

    @Override
    public final void uploadFailed(MRGSMap __origReq, String error, MRGSMap context) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + error);
        // The action name is read from origReq.params.GET; if any level is missing, the failure is
        // only logged and requestFail is not called.
        if (__origReq != null) {
            MRGSMap _params = (MRGSMap) __origReq.valueForKey("params");
            if (_params != null) {
                MRGSMap _get = (MRGSMap) _params.valueForKey("GET");
                if (_get != null) {
                    String action = (String) _get.valueForKey("action");
                    MRGSPayLog.log("uploadFailed", action + " - " + error);
                    // For example, action "check" with error "timeout" yields "[NetProblem] check
                    // - timeout", and a null error yields "[NetProblem] check - unknown"; it is
                    // reported with code 6 and a null timestamp.
                    error = error != null ? "[NetProblem] " + action + " - " + error : "[NetProblem] " + action + " - unknown";

                    BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();
                    wrapper.requestFail(6, error, null, context);
                }
            }
        }
    }

    @Override
    public final void uploadFinished(String serverResponse, MRGSMap context) {
        MRGSLog.d("MRGSBillingModule uploadFinished");
        MRGSMap result = MRGSJson.mapWithString(serverResponse);
        // Replies that fail to parse or carry no action are ignored without notifying the wrapper.
        if (result != null && result.valueForKey("action") != null) {
            // Пропускаем только результаты покупок.
            // Отсеиваем результаты логирования
            final Object paymentStatOnlyProbe = context.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
            // The flag is read from the request context, and an absent or false value counts as a
            // purchase reply.
            boolean paymentStatOnly = paymentStatOnlyProbe != null && (boolean) paymentStatOnlyProbe;

            if (paymentStatOnly) {
                // Ответ на статистику платежа не требует обработки
                return;
            }
            Object errorText = result.valueForKey("errorText");
            Object sq = result.valueForKey("sq");
            // The sq value, if present, becomes the timestamp string passed with failures;
            // otherwise it stays empty.
            String ts = "";
            if (sq != null) {
                ts = sq.toString();
            }

            BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();

            // A server error text wins over any purchase data and is reported with code 5, e.g.
            // "[SrvAns]bad receipt".
            if (errorText != null) {
                wrapper.requestFail(
                        5,
                        "[SrvAns]" + errorText.toString(),
                        ts,
                        context
                );
                return;
            }

            try {
                // The whole reply is parsed again as a JSONObject for JsonPurchaseResult; a parse
                // or construction failure is reported with code 1 and the exception message.
                JSONObject json = new JSONObject(serverResponse);
                wrapper.requestSuccess(new JsonPurchaseResult(json, false), context);
            } catch (Exception e) {
                wrapper.requestFail(
                        1,
                        e.getMessage(),
                        ts,
                        context
                );
            }
        }
    }
}
