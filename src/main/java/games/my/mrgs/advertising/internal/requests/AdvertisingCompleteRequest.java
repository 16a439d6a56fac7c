/*
 * Builds the show report as a map in a single static call, and the class cannot be instantiated.
 * The GET part names the action. The POST part carries the campaign ids, the skip flag, the
 * payload and the user agent, in the same shape the click report uses.
 */
package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.MRGSMap;

/**
 * The report of a campaign shown to the player, for the transfer buffer.
 */
public final class AdvertisingCompleteRequest {
    private AdvertisingCompleteRequest() {
    }

    /**
     * @param skipped true when the player left before the end
     * @param payload the ad price the show is worth, as JSON, or empty
     */
    public static MRGSMap createRequest(String campaignId, String subId, boolean skipped, String payload, String userAgent) {
        // The skip flag goes in as a boolean, and the other fields as strings.
        return new MRGSMap()
                .addObject("GET", new MRGSMap("action", "iuas_complete"))
                .addObject("POST", new MRGSMap()
                        .addObject("campaign_id", campaignId)
                        .addObject("sub_id", subId)
                        .addObject("skipped", skipped)
                        .addObject("payload", payload)
                        .addObject("user_agent", userAgent));
    }
}
