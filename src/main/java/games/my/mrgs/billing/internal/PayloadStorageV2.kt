/*
 * Keeps per-product purchase details (user id, developer payload, promo code) in memory and
 * mirrors them to an encoded file. The map is loaded lazily from that file on first access through
 * readPayloads, and each mutation made under the instance lock rewrites the entire file via
 * persistPayloads. On disk the data is a JSON object keyed by product id whose values are each
 * record's JSON serialized to a string, which is why reading parses every value a second time.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.utils.MRGSFileManager
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

internal class PayloadStorageV2 {
    private val payloads: MutableMap<String, PayloadRecord> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ConcurrentHashMap(readPayloads())
    }

    /**
     * Returns an empty string, not null, when no record exists for the product.
     */
    fun getDeveloperPayload(productId: String): String {
        return synchronized(this) {
            payloads[productId]?.developerPayload ?: ""
        }
    }

    /**
     * A stored user id takes precedence; currentUserId is returned only when there is no record or
     * its userId is null.
     */
    fun getUserId(productId: String, currentUserId: String?): String? {
        return synchronized(this) {
            payloads[productId]?.userId ?: currentUserId
        }
    }

    /**
     * All three fields are replaced, so passing null for developerPayload or promoCode clears an
     * earlier value, and toJson then leaves that key out.
     */
    fun savePayload(productId: String, userId: String, developerPayload: String?, promoCode: String?) {
        synchronized(this) {
            val payloadRecord = payloads.getOrPut(productId) { PayloadRecord() }
            payloadRecord.userId = userId
            payloadRecord.developerPayload = developerPayload
            payloadRecord.promoCode = promoCode
            persistPayloads()
        }
    }

    fun getPromoCode(productId: String): String? {
        return synchronized(this) {
            payloads[productId]?.promoCode
        }
    }

    fun persistPayloads() {
        val payloadsData = JSONObject().apply {
            for (payload in payloads) {
                putOpt(payload.key, payload.value.toJson().toString())
            }
        }

        // The whole map is serialized each time; the bytes go through MRGS.encode with the key
        // from MRGSDefine.show_encript_string, and readPayloads reverses this with MRGS.decode and
        // the same key.
        val bytes = payloadsData.toString().toByteArray()
        val filePath = MRGSFileManager.getPastboardPath() + "developerPayload.dat"
        val secretKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS)
        val encodedBankData = MRGS.encode(bytes, secretKey.toByteArray())
        MRGSFileManager.writeFile(encodedBankData, filePath)
    }

    fun removePayload(productId: String) {
        synchronized(this) {
            if (payloads.remove(productId) != null) {
                persistPayloads()
            }
        }
    }

    class PayloadRecord() {
        var developerPayload: String? = null
        var promoCode: String? = null
        var userId: String? = null

        /**
         * The has checks keep absent fields null, since optString alone would turn a missing key
         * into an empty string.
         */
        constructor(json: JSONObject) : this() {
            if (json.has("developerPayload")) {
                developerPayload = json.optString("developerPayload")
            }

            if (json.has("promo_code")) {
                promoCode = json.optString("promo_code")
            }

            if (json.has("userId")) {
                userId = json.optString("userId")
            }
        }

        fun toJson(): JSONObject {
            return JSONObject().apply {
                putOpt("developerPayload", developerPayload)
                putOpt("promo_code", promoCode)
                putOpt("userId", userId)
            }
        }
    }

    companion object {
        fun readPayloads(): Map<String, PayloadRecord> {
            val path = MRGSFileManager.getPastboardPath() + "developerPayload.dat"
            val data = MRGSFileManager.readFile(path)

            if (data == null || data.isEmpty()) {
                return emptyMap()
            }

            val secretKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS)
            val decodedData = MRGS.decode(data, secretKey.toByteArray())

            if (decodedData == null || decodedData.isEmpty()) {
                MRGSLog.error("MRGSBank couldn\'t decode payload")
                return emptyMap()
            }

            val jsonData: JSONObject
            try {
                jsonData = JSONObject(String(decodedData))
            } catch (e: Exception) {
                MRGSLog.error("MRGSBank couldn\'t create a json object", e)
                return emptyMap()
            }

            val result = mutableMapOf<String, PayloadRecord>()
            // A record that fails to parse is logged and skipped, so the remaining products still
            // load.
            for (key in jsonData.keys()) {
                try {
                    val jsonRecord = JSONObject(jsonData.getString(key))
                    val record = PayloadRecord(jsonRecord)
                    result[key] = record
                } catch (e: Exception) {
                    MRGSLog.error("MRGSBank couldn\'t read a record", e)
                }
            }
            return result
        }
    }
}
