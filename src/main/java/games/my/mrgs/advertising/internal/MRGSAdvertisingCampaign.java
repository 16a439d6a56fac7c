/*
 * Wraps the map that the campaign check returns and reads each field on demand through one helper,
 * so nothing is parsed or cached at construction. Text fields come back as the value's string
 * form, and a missing key gives an empty string rather than null. The type is matched by name, and
 * tracking links are copied into a fresh list on each call. Only code in this package can
 * construct a campaign.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A campaign as the backend's campaign check answers it.
 */
public final class MRGSAdvertisingCampaign {
    public enum Type {STATIC, VIDEO, PLAYABLE, UNKNOWN}

    /**
     * Holds the backend's map by reference, and every getter reads it live.
     */
    private final MRGSMap data;

    MRGSAdvertisingCampaign(@NonNull MRGSMap data) {
        this.data = data;
    }

    @NonNull
    private String string(String key) {
        final Object value = data.get(key);
        // A missing key maps to an empty string. Any other value becomes its string form through
        // String.valueOf, so a number 42 reads as "42".
        return value == null ? "" : String.valueOf(value);
    }

    @NonNull
    public String getId() {
        return string("id");
    }

    @NonNull
    public String getSubId() {
        return string("sub_id");
    }

    @NonNull
    public String getLink() {
        return string("link");
    }

    @NonNull
    public String getBidId() {
        return string("bid_id");
    }

    @NonNull
    public Type getType() {
        try {
            // Upper-casing with a fixed locale makes the match case-insensitive and keeps
            // locale-specific case rules out, so "video" gives VIDEO. An absent type reads as "",
            // which, like any unmatched name, throws and falls to UNKNOWN.
            return Type.valueOf(string("type").toUpperCase(java.util.Locale.US));
        } catch (IllegalArgumentException e) {
            return Type.UNKNOWN;
        }
    }

    public boolean isCheckHashDisabled() {
        // Only a stored Boolean true counts. The string "true" or a missing key gives false.
        return Boolean.TRUE.equals(data.get("check_hash_disabled"));
    }

    public String getImageUrl() {
        return string("image");
    }

    public String getImageHash() {
        return string("image_hash");
    }

    public String getImageUrl800() {
        return string("image_800");
    }

    public String getImageFileHash800() {
        return string("image_800_hash");
    }

    public String getImageUrl1200() {
        return string("image_1200");
    }

    public String getImageFileHash1200() {
        return string("image_1200_hash");
    }

    public String getImageUrl1920() {
        return string("image_1920");
    }

    public String getImageFileHash1920() {
        return string("image_1920_hash");
    }

    public String getImageUrl2400() {
        return string("image_2400");
    }

    public String getImageFileHash2400() {
        return string("image_2400_hash");
    }

    public String getVideoUrl() {
        return string("video");
    }

    public String getVideoHash() {
        return string("video_hash");
    }

    public String getPlayableUrl() {
        return string("playable");
    }

    public String getPlayableHash() {
        return string("playable_hash");
    }

    /**
     * The links the campaign asks to be called when it is shown.
     */
    @NonNull
    public List<String> getTrackingLinks() {
        final List<String> links = new ArrayList<>();
        // Anything other than an MRGSList under the key, including no value at all, yields an
        // empty list. Each element is stored as its string form, so a null item becomes "null".
        if (data.get("tracking_links") instanceof MRGSList) {
            for (Object link : (MRGSList) data.get("tracking_links")) {
                links.add(String.valueOf(link));
            }
        }
        return links;
    }
}
