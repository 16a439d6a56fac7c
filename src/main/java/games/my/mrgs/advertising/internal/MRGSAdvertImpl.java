/*
 * Own-ad placement that goes from a backend campaign check, to downloaded files, to a shown
 * activity. loadContent and loadTestContent queue a request tagged with this advert's id.
 * processContentCheck and onLoadingError take the check's answer, and the loader reports through
 * onContentLoaded or onContentLoadingFailed. showContent opens PlayableAdsActivity with the id,
 * and onShown, onClicked and onClosed report what happens on screen. The campaign field links
 * these stages, and the delegates are always called on the UI thread.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An advert registered with the advertising module; its list position is its id, which the
 * campaign check carries so that the answer comes back to it.
 */
public final class MRGSAdvertImpl implements MRGSAdvert, MRGSAdvertisingLoader.MRGSAdvertisingLoadingDelegate {
    /**
     * The key under which the id travels, both in the request's sending params and in the show
     * activity's arguments.
     */
    static final String ADVERTISING_ID = "advertisingid";

    private final int id;
    private final boolean isMediation;
    private final MRGSAdvertisingLoader loader = new MRGSAdvertisingLoader(this);
    /**
     * Set on the UI thread by processContentCheck and cleared by releaseMemory; volatile makes the
     * newest value visible to any thread that reads it.
     */
    private volatile MRGSAdvertisingCampaign campaign;
    /**
     * A new sender is made for every show. onShown and onClicked use it, so they rely on
     * showContent having run first.
     */
    private CommonEventSender sender;
    private LoadDelegate loadDelegate;
    private ShowDelegate showDelegate;

    public MRGSAdvertImpl(boolean isMediation) {
        final MRGSAdvertisingModule module = MRGSAdvertisingModule.getInstance();
        if (module == null) {
            throw new IllegalStateException("MRGSAdvertising module is not initialized");
        }
        // Locking the module makes reading the count and adding this advert a single step, so two
        // adverts created at once never get the same id. With 2 adverts already registered, this
        // one gets id 2.
        synchronized (module) {
            id = module.getAdvertisingCount();
            module.addAdvertising(this);
        }
        this.isMediation = isMediation;
    }

    private static File cacheDir() {
        return MRGSAdvertisingUtils.getCacheDir(MRGService.getAppContext());
    }

    private void sendCampaignCheck(String action, @Nullable MRGSMap settings) {
        final MRGSMap post = new MRGSMap();
        if (settings != null) {
            // Caller settings go in first, so the mediation and shown_campaigns values below
            // replace any keys of the same name.
            post.putAll(settings);
        }
        post.addObject("mediation", isMediation)
                .addObject("shown_campaigns", AdvertHistoryManager.getInstance().getShownCampaigns());
        // The request is only queued here; nothing is sent or answered during this call.
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap("action", action))
                .addObject("POST", post)
                .addObject("SENDING_PARAMS", new MRGSMap("cross_promo", true).addObject(ADVERTISING_ID, id)));
    }

    @Override
    public void loadContent(@Nullable MRGSMap settings) {
        MRGSLog.function();
        sendCampaignCheck("iuas_check_campaign", settings);
    }

    @Override
    public void loadTestContent(String campaignId) {
        MRGSLog.function();
        // A test load sends only the campaign id, under its own action, with no caller settings.
        sendCampaignCheck("iuas_test_campaign", new MRGSMap("campaign_id", campaignId));
    }

    /**
     * The campaign the backend answered; its files are loaded on the UI thread's turn.
     */
    void processContentCheck(@NonNull MRGSMap response) {
        final MRGSAdvertisingCampaign checked = new MRGSAdvertisingCampaign(response);
        // The campaign is parsed on the calling thread but stored and loaded on the UI thread.
        // Until that work runs, canShowContent still sees the previous campaign.
        MRGSThreadUtil.runOnUiThread(() -> {
            campaign = checked;
            loader.loadContent(checked, cacheDir());
        });
    }

    void onLoadingError() {
        // A failed check reaches the load delegate the same way as a failed download, with the
        // reason INVALID_REQUEST.
        onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_REQUEST);
    }

    @Override
    public void onContentLoaded() {
        // Posted to the UI thread so that the delegate is always called there, whichever thread
        // the loader reports from.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (loadDelegate != null) loadDelegate.onAdvertisingLoaded();
        });
    }

    @Override
    public void onContentLoadingFailed(@NonNull FileLoader.LoadingStatus reason) {
        MRGSLog.error("MRGSAdvertising: loading failed, " + reason);
        MRGSThreadUtil.runOnUiThread(() -> {
            if (loadDelegate != null) loadDelegate.onAdvertisingLoadingError();
        });
    }

    @Override
    public boolean canShowContent() {
        final MRGSAdvertisingCampaign loaded = campaign;
        // All three conditions must hold: a campaign was checked, the loader reports content, and
        // its files are still in the cache directory. After releaseMemory the campaign is null, so
        // this gives false.
        return loaded != null && loader.isContentAvailable() && loader.exists(cacheDir(), loaded);
    }

    @Override
    public void showContent() {
        MRGSLog.function();
        if (!canShowContent()) {
            MRGSLog.error("MRGSAdvertising: no content to show");
            return;
        }
        // The sender ties this show's events to the campaign and price that are current at this
        // moment.
        sender = new CommonEventSender(campaign, pricePayload());
        final Bundle arguments = new Bundle();
        arguments.putInt(ADVERTISING_ID, id);
        // Only the id goes into the arguments, not the campaign itself.
        PlayableAdsActivity.start(MRGService.getAppContext(), arguments);
    }

    /**
     * The ad price the show is worth, from the prices the mediation reported.
     */
    @Nullable
    private static String pricePayload() {
        // For example, a price of 0.5 in USD gives {"price":0.5,"currency":"USD"}. With no price
        // found, the show carries null.
        final MRGSPair<Double, String> price = MRGSPriceKeeper.getInstance().findAnyPrice();
        if (price == null) {
            return null;
        }
        try {
            return new JSONObject().put("price", price.first).put("currency", price.second).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Nullable
    MRGSAdvertisingCampaign getCampaign() {
        return campaign;
    }

    void onShown(Context context) {
        sender.onShow(context);
        AdTrackingLinkManager.getInstance().addLinks(context, campaign.getTrackingLinks());
    }

    /**
     * Reports the tap and opens the campaign's link.
     */
    void onClicked(Context context, String link) {
        sender.onClick(context);
        // NEW_TASK lets the link open from a context that is not an activity, such as the
        // application context.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    void onClosed() {
        if (showDelegate != null) showDelegate.onAdvertisingClosed();
    }

    @Override
    public void setLoadDelegate(@Nullable LoadDelegate delegate) {
        loadDelegate = delegate;
    }

    @Override
    public void setShowDelegate(@Nullable ShowDelegate delegate) {
        showDelegate = delegate;
    }

    @Override
    public void releaseMemory() {
        MRGSLog.function();
        final MRGSAdvertisingCampaign loaded = campaign;
        if (loaded != null) {
            // The files of the current campaign are removed, and the field is cleared afterwards,
            // so canShowContent returns false.
            loader.removeContent(loaded, cacheDir());
        }
        campaign = null;
    }
}
