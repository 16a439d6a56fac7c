/*
 * Persists tracking links as one JSON array string in a private preferences file and restores
 * them, skipping entries that fail to parse.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import android.content.SharedPreferences

import games.my.mrgs.MRGSLog

import org.json.JSONArray
import org.json.JSONException

class AdTrackingLinkStorage {

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("games.my.mrgs.advertising.tracking-links", Context.MODE_PRIVATE)
    }

    /**
     * Returns an empty list when nothing is stored or the whole string isn't valid JSON; a
     * malformed element is skipped and the rest are kept.
     */
    fun read(context: Context): List<AdTrackingLink> {
        val links = mutableListOf<AdTrackingLink>()
        val prefs = getPrefs(context)
        var jsonArray: JSONArray? = null
        val data = prefs.getString("links", null)
        if (!data.isNullOrEmpty()) {
            try {
                jsonArray = JSONArray(data)
            } catch (ex: JSONException) {
                MRGSLog.d("MRGSAdvertising failed couldn't read tracking links json: $ex")
            }
            // If parsing failed, jsonArray is null and this check passes, but the loop bound falls
            // back to 0, so nothing is read.
            if (jsonArray?.length() != 0) {
                for (i in 0 until (jsonArray?.length() ?: 0)) {
                    try {
                        val objectJson = jsonArray!!.getJSONObject(i)
                        links.add(AdTrackingLink(objectJson))
                    } catch (ex: JSONException) {
                        MRGSLog.d("MRGSAdvertising failed couldn't read tracking link json: $ex")
                    }
                }
            }
        }
        return links
    }

    fun write(context: Context, links: List<AdTrackingLink>): Boolean {
        val jsonArray = JSONArray()
        links.forEach { link ->
            try {
                jsonArray.put(link.toJson())
            } catch (e: JSONException) {
                MRGSLog.d("MRGSAdvertising(Storage) failed creation json: $e")
            }
        }
        MRGSLog.d("MRGSAdvertising(Storage) saved links: " + jsonArray.length())
        // Replaces the whole stored array; commit writes synchronously and returns whether it
        // succeeded.
        return getPrefs(context).edit().putString("links", jsonArray.toString()).commit()
    }
}
