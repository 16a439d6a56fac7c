/*
 * Holds the click's POST fields and wraps them with the action name when built. createRequest is
 * the only way to make one. build creates a new outer map on each call but reuses the same POST
 * map.
 */
package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.MRGSMap;

/**
 * The report of a tap on a campaign, for the transfer buffer.
 */
public final class AdvertisingClickAction {
    private final MRGSMap post;

    private AdvertisingClickAction(MRGSMap post) {
        this.post = post;
    }

    public static AdvertisingClickAction createRequest(String campaignId, String subId, String userAgent) {
        return new AdvertisingClickAction(new MRGSMap()
                .addObject("campaign_id", campaignId)
                .addObject("sub_id", subId)
                .addObject("user_agent", userAgent));
    }

    /**
     * The outer map has two parts: GET names the action, and POST carries the campaign id, sub id
     * and user agent. The result looks like {"GET":{"action":"iuas_click"},"POST":{...}}.
     */
    public MRGSMap build() {
        return new MRGSMap()
                .addObject("GET", new MRGSMap("action", "iuas_click"))
                .addObject("POST", post);
    }
}
