/*
 * Parsed once from the send reply. Only the status "sent" counts as sent; any other status, or
 * none, means refused.
 */
package games.my.mrgs.coppa.internal.data;

import org.json.JSONObject;

/**
 * The answer to a sent e-mail: sent, or refused until the cooldown's minutes have passed.
 */
public final class MRGSSendEmailResult {
    private final boolean sent;
    private final int cooldownMinutes;

    private MRGSSendEmailResult(boolean sent, int cooldownMinutes) {
        this.sent = sent;
        this.cooldownMinutes = cooldownMinutes;
    }

    public static MRGSSendEmailResult from(JSONObject json) {
        // A missing or non-numeric cooldown reads as 0 minutes.
        return new MRGSSendEmailResult("sent".equals(json.optString("status")), json.optInt("cooldown", 0));
    }

    public boolean isSent() {
        return sent;
    }

    public int getCooldownMinutes() {
        return cooldownMinutes;
    }
}
