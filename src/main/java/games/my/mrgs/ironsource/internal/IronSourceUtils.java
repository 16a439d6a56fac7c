/*
 * Static helpers for the IronSource integration. They pick a revenue segment, recognise rewarded
 * video, accept loaded-ad JSON from a Unity layer and flatten ad data into string maps for
 * Tracker. Both toMap overloads write the same keys, so impression and loaded-ad events carry
 * matching parameters, except that only the ImpressionData version adds placement. Unity JSON
 * follows MRGSAdInfo, then IronSourceWrapper, then IronSourceImpl.onAdLoaded, the same route the
 * listener proxies take.
 */
package games.my.mrgs.ironsource.internal;

import androidx.annotation.NonNull;

import com.ironsource.mediationsdk.impressionData.ImpressionData;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.internal.config.IronSourceConfig;
import games.my.mrgs.ironsource.MRGSIronSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class IronSourceUtils {

    private static final String KEY_AB = "ab";
    private static final String KEY_AUCTION_ID = "auction_id";
    private static final String KEY_LIFETIME_REVENUE = "lifetime_revenue";
    private static final String KEY_PRECISION = "precision";
    private static final String KEY_SEGMENT_NAME = "segment_name";

    private static final String REWARDED_VIDEO = "rewarded_video";

    private IronSourceUtils() {
    }

    /**
     * Returns the first segment, in list order, whose inclusive range holds revenue, so the
     * earlier of two overlapping ranges wins. For example, revenue 1.0 against [0, 1] then [1, 2]
     * returns the first. It returns null for an empty list or when no range matches.
     */
    public static IronSourceConfig.Segment findSuitableSegment(double revenue, @NonNull List<IronSourceConfig.Segment> segments) {
        for (IronSourceConfig.Segment segment : segments) {
            if (revenue >= segment.minRevenue && revenue <= segment.maxRevenue) {
                return segment;
            }
        }
        return null;
    }

    public static boolean isRewardedVideo(@NonNull final MRGSAdInfo ad) {
        // Calling equals on the constant means a null ad unit gives false instead of throwing.
        return REWARDED_VIDEO.equals(ad.getAdUnit());
    }

    /**
     * This method is designed to call on Unity environment.
     */
    public static void onAdLoaded(@NonNull final String jsonStr) {
        // Invalid JSON, a failed cast or any other throwable is logged here and never propagates
        // back to the Unity caller.
        try {
            final JSONObject json = new JSONObject(jsonStr);
            final MRGSAdInfo ad = new MRGSAdInfo(json);
            IronSourceWrapper service = (IronSourceWrapper) MRGSIronSource.getInstance();
            service.onAdLoaded(ad);
        } catch (final Throwable t) {
            MRGSLog.error("MRGSIronSourceUnity#onAdLoad failed, cause: " + t);
        }
    }

    @NonNull
    public static Map<String, String> toMap(@NonNull final ImpressionData impressionData) {
        final Map<String, String> out = new HashMap<>();
        MapUtils.putOpt(out, "country", impressionData.getCountry());
        MapUtils.putOpt(out, "ad_unit", impressionData.getInstanceId());
        MapUtils.putOpt(out, "ad_type", impressionData.getAdUnit());
        MapUtils.putOpt(out, "placement", impressionData.getPlacement());
        MapUtils.putOpt(out, "ecpm_payload", impressionData.getEncryptedCPM());
        MapUtils.putOpt(out, "ad_unit_name", impressionData.getInstanceName());
        MapUtils.putOpt(out, KEY_SEGMENT_NAME, impressionData.getSegmentName());
        MapUtils.putOpt(out, KEY_AB, impressionData.getAb());
        MapUtils.putOpt(out, KEY_AUCTION_ID, impressionData.getAuctionId());
        MapUtils.putOpt(out, KEY_PRECISION, impressionData.getPrecision());
        // Lifetime revenue is a nullable Double on ImpressionData, so the key is only added when a
        // value exists.
        final Double lifetimeRevenue = impressionData.getLifetimeRevenue();
        if (lifetimeRevenue != null) {
            MapUtils.putOpt(out, KEY_LIFETIME_REVENUE, String.valueOf(lifetimeRevenue));
        }
        return out;
    }

    @NonNull
    public static Map<String, String> toMap(@NonNull final MRGSAdInfo adInfo) {
        final Map<String, String> out = new HashMap<>();
        MapUtils.putOpt(out, "country", adInfo.getCountry());
        MapUtils.putOpt(out, "ad_unit", adInfo.getInstanceId());
        MapUtils.putOpt(out, "ad_type", adInfo.getAdUnit());
        MapUtils.putOpt(out, "ecpm_payload", adInfo.getEncryptedCPM());
        MapUtils.putOpt(out, "ad_unit_name", adInfo.getInstanceName());
        MapUtils.putOpt(out, KEY_SEGMENT_NAME, adInfo.getSegmentName());
        MapUtils.putOpt(out, KEY_AB, adInfo.getAb());
        MapUtils.putOpt(out, KEY_AUCTION_ID, adInfo.getAuctionId());
        MapUtils.putOpt(out, KEY_PRECISION, adInfo.getPrecision());
        // lifetimeRevenue is a primitive double in MRGSAdInfo, so a value is always supplied; it
        // is 0.0 when the source JSON lacked the key.
        MapUtils.putOpt(out, KEY_LIFETIME_REVENUE, String.valueOf(adInfo.getLifetimeRevenue()));
        return out;
    }
}
