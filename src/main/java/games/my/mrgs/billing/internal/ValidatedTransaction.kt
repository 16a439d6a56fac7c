/*
 * Stores one server validation result for a transaction and user, and round-trips through JSON
 * using the same four keys in toJson and the JSONObject constructor. Equality and hashing use only
 * transactionId and userId, so records that differ just in timestamp or validationResult count as
 * equal.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGS
import org.json.JSONObject

internal class ValidatedTransaction(
    val transactionId: String,
    val userId: String,
    val validationResult: JSONObject,
    val timestamp: Long = MRGS.timeUnix(),
) {

    /**
     * getString, getLong and getJSONObject throw JSONException if a key is missing or has the
     * wrong type.
     */
    constructor(jsonObject: JSONObject) : this(
        transactionId = jsonObject.getString("transactionId"),
        userId = jsonObject.getString("userId"),
        timestamp = jsonObject.getLong("timestamp"),
        validationResult = jsonObject.getJSONObject("validationResult"),
    )

    fun toJson(): JSONObject = JSONObject().apply {
        put("transactionId", transactionId)
        put("userId", userId)
        put("timestamp", timestamp)
        put("validationResult", validationResult)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (null == other || javaClass != other.javaClass) return false

        val that = other as ValidatedTransaction
        return this.transactionId == that.transactionId && this.userId == that.userId
    }

    override fun hashCode(): Int {
        return 31 * transactionId.hashCode() + userId.hashCode()
    }
}
