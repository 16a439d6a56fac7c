/*
 * Immutable snapshot of one ad's data, built either from a LevelPlay AdInfo or from JSON, and
 * serialised again by toJson. Its getters feed IronSourceUtils.toMap, rewarded-video detection,
 * segment selection and revenue tracking. The J_ keys are shared by the JSON constructor and
 * toJson, so an object written by toJson reads back with equal values.
 */
package games.my.mrgs.ironsource.internal;

import androidx.annotation.NonNull;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;

import org.json.JSONException;
import org.json.JSONObject;

final class MRGSAdInfo {

    /**
     * Renaming any of these keys stops JSON written under the old names from reading back into the
     * same fields.
     */
    private static final String J_AUCTION_ID = "auctionId";
    private static final String J_AD_UNIT = "adUnit";
    private static final String J_COUNTRY = "country";
    private static final String J_AB = "ab";
    private static final String J_SEGMENT_NAME = "segmentName";
    private static final String J_AD_NETWORK = "adNetwork";
    private static final String J_INSTANCE_NAME = "instanceName";
    private static final String J_INSTANCE_ID = "instanceId";
    private static final String J_PRECISION = "precision";
    private static final String J_ENCRYPTED_CPM = "encryptedCPM";
    private static final String J_REVENUE = "revenue";
    private static final String J_LIFETIME_REVENUE = "lifetimeRevenue";

    private final String auctionId;
    private final String adUnit;
    private final String country;
    private final String ab;
    private final String segmentName;
    private final String adNetwork;
    private final String instanceName;
    private final String instanceId;
    private final String precision;
    private final String encryptedCPM;
    private final double revenue;
    private final double lifetimeRevenue;

    /**
     * Copies each field from the SDK object as returned; string fields may therefore be null here,
     * unlike the JSON path.
     */
    MRGSAdInfo(@NonNull AdInfo adInfo) {
        this.auctionId = adInfo.getAuctionId();
        this.adUnit = adInfo.getAdUnit();
        this.country = adInfo.getCountry();
        this.ab = adInfo.getAb();
        this.segmentName = adInfo.getSegmentName();
        this.adNetwork = adInfo.getAdNetwork();
        this.instanceName = adInfo.getInstanceName();
        this.instanceId = adInfo.getInstanceId();
        this.precision = adInfo.getPrecision();
        this.encryptedCPM = adInfo.getEncryptedCPM();
        this.revenue = adInfo.getRevenue();
        this.lifetimeRevenue = adInfo.getLifetimeRevenue();
    }

    /**
     * Missing string keys become empty strings through optString, and missing or unparsable
     * revenue becomes 0.0. For example, JSON without adUnit yields "" and fails isRewardedVideo.
     */
    MRGSAdInfo(@NonNull JSONObject json) {
        this.auctionId = json.optString(J_AUCTION_ID);
        this.adUnit = json.optString(J_AD_UNIT);
        this.country = json.optString(J_COUNTRY);
        this.ab = json.optString(J_AB);
        this.segmentName = json.optString(J_SEGMENT_NAME);
        this.adNetwork = json.optString(J_AD_NETWORK);
        this.instanceName = json.optString(J_INSTANCE_NAME);
        this.instanceId = json.optString(J_INSTANCE_ID);
        this.precision = json.optString(J_PRECISION);
        this.encryptedCPM = json.optString(J_ENCRYPTED_CPM);
        this.revenue = json.optDouble(J_REVENUE, 0.0);
        this.lifetimeRevenue = json.optDouble(J_LIFETIME_REVENUE, 0.0);
    }

    public String getAb() {
        return ab;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getAuctionId() {
        return auctionId;
    }

    public String getCountry() {
        return country;
    }

    public String getEncryptedCPM() {
        return encryptedCPM;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public double getLifetimeRevenue() {
        return lifetimeRevenue;
    }

    public String getPrecision() {
        return precision;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getSegmentName() {
        return segmentName;
    }

    /**
     * In org.json, putting a null string removes the key, so null fields are absent and read back
     * as empty strings. put throws JSONException for NaN or infinite revenue.
     */
    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(J_AUCTION_ID, auctionId);
        json.put(J_AD_UNIT, adUnit);
        json.put(J_COUNTRY, country);
        json.put(J_AB, ab);
        json.put(J_SEGMENT_NAME, segmentName);
        json.put(J_AD_NETWORK, adNetwork);
        json.put(J_INSTANCE_NAME, instanceName);
        json.put(J_INSTANCE_ID, instanceId);
        json.put(J_PRECISION, precision);
        json.put(J_ENCRYPTED_CPM, encryptedCPM);
        json.put(J_REVENUE, revenue);
        json.put(J_LIFETIME_REVENUE, lifetimeRevenue);
        return json;
    }

    @Override
    public String toString() {
        return "MRGSAdInfo{" +
                "auctionId='" + auctionId + '\'' +
                ", adUnit='" + adUnit + '\'' +
                ", country='" + country + '\'' +
                ", ab='" + ab + '\'' +
                ", segmentName='" + segmentName + '\'' +
                ", adNetwork='" + adNetwork + '\'' +
                ", instanceName='" + instanceName + '\'' +
                ", instanceId='" + instanceId + '\'' +
                ", precision='" + precision + '\'' +
                ", encryptedCPM='" + encryptedCPM + '\'' +
                ", revenue=" + revenue +
                ", lifetimeRevenue=" + lifetimeRevenue +
                '}';
    }
}
