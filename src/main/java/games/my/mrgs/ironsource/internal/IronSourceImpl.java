/*
 * Turns IronSource ad events into revenue tracking and IronSource user segments. The constructor
 * registers onImpressionSuccess as an impression listener and replays the rewarded ad saved in
 * Storage to restore the segment. onAdLoaded, reached through IronSourceWrapper, tracks the loaded
 * ad and then recomputes and stores the segment. config is shared mutable state: setConfig can
 * replace it at any time, and updateSegment rereads it on each call. Each successful path sets a
 * flag on the shared IronSourceDiagnostic.
 */
package games.my.mrgs.ironsource.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.impressionData.ImpressionData;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.IronSourceConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.ironsource.MRGSIronSource;
import games.my.mrgs.tracker.Tracker;

import java.util.List;
import java.util.Map;

final class IronSourceImpl extends MRGSIronSource {

    private IronSourceConfig config;
    public final Storage storage;

    IronSourceImpl(@NonNull Context appContext, @Nullable IronSourceConfig config) {
        this.storage = new Storage(appContext);
        this.config = config;

        // Registered once per instance, so every impression the SDK reports is routed to
        // onImpressionSuccess.
        IronSource.addImpressionDataListener(this::onImpressionSuccess);

        // Replays the stored ad with storeAd false, since it came from Storage. It only takes
        // effect if the config passed in is non-null and enables segments.
        final MRGSAdInfo ad = storage.readRewardedAd();
        if (ad != null) {
            updateSegment(ad, false);
        }
    }

    private void onImpressionSuccess(final ImpressionData impressionData) {
        if (impressionData == null) {
            MRGSLog.d("MRGSIronSource#onImpressionSuccess skipped, cause data is null.");
            return;
        }

        // Impressions without revenue are dropped before cpm is unboxed from getRevenue(), which
        // would fail on null.
        if (impressionData.getRevenue() == null) {
            MRGSLog.d("MRGSIronSource#onImpressionSuccess skipped, cause Impression data doesn't have revenue.");
            return;
        }

        String network = impressionData.getAdNetwork();
        double cpm = impressionData.getRevenue();
        String currency = "USD";
        final Map<String, String> adParams = IronSourceUtils.toMap(impressionData);

        Tracker.getInstance().trackAdRevenue(network, "IronSource", currency, cpm, adParams);

        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        service.onAdOpen(impressionData.getAdUnit());

        final IronSourceDiagnostic diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(IronSourceDiagnostic.class);
        diagnosticInfo.impressionReceived();
    }

    /**
     * Every failure here, including the casts, is logged and swallowed, so the segment update that
     * onAdLoaded runs next still happens.
     */
    private void trackLoadedAd(@NonNull final MRGSAdInfo ad) {
        try {
            final String network = ad.getAdNetwork();
            final double cpm = ad.getRevenue();
            final String currency = "USD";
            final Map<String, String> adParams = IronSourceUtils.toMap(ad);

            Tracker.getInstance().trackAdEvent("mrgs_ad_loaded_revenue_event", network, "IronSource", currency, cpm, adParams);

            final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            service.onAdLoaded(cpm, currency, ad.getAdUnit());

            final IronSourceDiagnostic diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(IronSourceDiagnostic.class);
            diagnosticInfo.loadedAdReceived();
        } catch (final Throwable t) {
            MRGSLog.error("MRGSIronSource#onAdLoad failed, cause: " + t);
        }
    }

    private void updateSegment(@NonNull final MRGSAdInfo ad, boolean storeAd) {
        // A missing config or one with segments disabled leaves the current IronSource segment
        // untouched.
        if (config == null || !config.isSegmentEnabled()) {
            MRGSLog.d("MRGSIronSource, update segment skipped, cause: disabled by remote config.");
            return;
        }

        // Only ads whose ad unit equals rewarded_video affect the segment; other ad types return
        // here and are never stored.
        if (!IronSourceUtils.isRewardedVideo(ad)) {
            MRGSLog.d("MRGSIronSource, update segment skipped, cause: is not rewarded video.");
            return;
        }

        // Writing happens only after both checks pass, so Storage only ever receives
        // rewarded-video ads.
        if (storeAd) {
            storage.writeRewardedAd(ad);
        }

        final double revenue = ad.getRevenue();
        final List<IronSourceConfig.Segment> segments = config.getSegments();

        final IronSourceSegment segment = new IronSourceSegment();
        // With ranges configured, the revenue picks a named segment. For example, revenue 0.5
        // against [0, 0.1] and [0.1, 1.0] selects the second one, and revenue outside every range
        // is sent as UNDEFINED.
        if (!segments.isEmpty()) {
            final IronSourceConfig.Segment suitableSegment = IronSourceUtils.findSuitableSegment(revenue, segments);
            final String segmentName = suitableSegment != null ? suitableSegment.name : "UNDEFINED";
            segment.setSegmentName(segmentName);
        } else {
            // With an empty segment list, the raw revenue is sent as a custom playerecpm value
            // instead of a segment name.
            segment.setCustom("playerecpm", String.valueOf(revenue));
        }

        IronSource.setSegment(segment);
    }

    /**
     * Tracking runs first and handles its own errors, so updateSegment always follows it.
     */
    void onAdLoaded(@NonNull final MRGSAdInfo ad) {
        trackLoadedAd(ad);
        updateSegment(ad, true);
    }

    /**
     * Later updateSegment calls use this config. The diagnostic flag is never cleared, so
     * disabling segments afterwards leaves it true.
     */
    void setConfig(@Nullable IronSourceConfig config) {
        this.config = config;

        if (config != null && config.isSegmentEnabled()) {
            final IronSourceDiagnostic diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(IronSourceDiagnostic.class);
            diagnosticInfo.segmentsReportingEnabled();
        }
    }
}
