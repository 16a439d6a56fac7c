/*
 * Pairs a tracking URL with a mutable retry counter, and converts both to and from the JSON object
 * that the storage layer saves.
 */
package games.my.mrgs.advertising.internal

import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

class AdTrackingLink(val link: String, val attempts: AtomicInteger = AtomicInteger(0)) {

    constructor(json: JSONObject) : this(json.getString("link"), AtomicInteger(json.getInt("attempts")))

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("link", link)
        jsonObject.put("attempts", attempts.get())
        return jsonObject
    }
}
