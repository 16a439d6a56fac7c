/*
 * Wraps a validation answer and reads its validity flag and message once, when the object is
 * built.
 */
package games.my.mrgs.billing.internal

import org.json.JSONObject

/**
 * The validation server's answer: `{"valid": true|false, "message": ..., "usd": ...,
 * "firstForUser": ..., ...}`; [isCached] when it was read from the validation cache.
 */
class JsonPurchaseResult(val json: JSONObject, val isCached: Boolean) {
    /**
     * A missing or non-boolean "valid" key counts as not valid.
     */
    val isValid: Boolean = json.optBoolean("valid", false)
    /**
     * Never null, because optString substitutes an empty string for a missing key.
     */
    val message: String = json.optString("message")

    override fun toString(): String = "JsonPurchaseResult(isValid=$isValid, isCached=$isCached, message='$message')"
}
