/*
 * Builds small JSON events and posts them asynchronously to the backend's events endpoint. A
 * failed or unsuccessful post appends the event to a JSON array kept in private shared
 * preferences. resendUnsentEvents takes the whole array out and posts each event again, so an
 * event that fails again is appended anew. The manager's own lock guards every read-modify-write
 * of that array, so events kept from parallel callbacks are not lost.
 */
package games.my.mrgs.gdpr.internal.statistics

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.TransferManager
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.MediaType
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * Sends the agreement's open and accept events to the backend. An event that could not be sent
 * is kept and sent again by [resendUnsentEvents].
 */
class GDPREventManager {

    fun sendOpenAgreementEvent(projectId: String, version: Int) {
        send(JSONObject().put("event", "open").put("projectId", projectId).put("version", version))
    }

    fun sendAcceptAgreementEvent(projectId: String, version: Int, country: String, advertising: Boolean) {
        send(
            JSONObject().put("event", "accept").put("projectId", projectId).put("version", version)
                .put("country", country).put("advertising", advertising)
        )
    }

    fun resendUnsentEvents() {
        // Without an app context nothing is read, and the stored events stay for a later call.
        val context = MRGService.getAppContext() ?: return
        // Reading and clearing under one lock means an event kept meanwhile lands either in this
        // batch or in the fresh array.
        val unsent = synchronized(this) {
            val events = readUnsent(context)
            prefs(context).edit().remove(KEY_UNSENT).apply()
            events
        }
        // Posting happens outside the lock; each event that fails is kept again on its own.
        for (i in 0 until unsent.length()) {
            send(unsent.getJSONObject(i))
        }
    }

    private fun send(event: JSONObject) {
        val request = HttpRequest.Builder()
            .url(MRGServiceImpl.getInstance().host.api("/gdpr/events"))
            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, event.toString()))
            .build()
        TransferManager.requestAsync(request, object : Callback {
            // A network failure keeps the event, with the exception text as the logged reason.
            override fun onFailure(call: Call, e: IOException) = keep(event, e.toString())

            override fun onResponse(call: Call, response: HttpResponse) {
                // An unsuccessful status keeps the event too; a successful one drops it.
                if (!response.isSuccessful) keep(event, "code ${response.code()}")
            }
        })
    }

    private fun keep(event: JSONObject, reason: String) {
        MRGSLog.d("GDPREventManager: event not sent, kept for later: $reason")
        // With no app context the event is only logged, not stored.
        val context = MRGService.getAppContext() ?: return
        synchronized(this) {
            // The whole array is read, appended to and written back each time. apply writes to
            // disk in the background but updates the in-memory values at once, so the next read
            // under the lock sees the change.
            prefs(context).edit().putString(KEY_UNSENT, readUnsent(context).put(event).toString()).apply()
        }
    }

    /**
     * No stored value gives an empty array.
     */
    private fun readUnsent(context: Context): JSONArray =
        prefs(context).getString(KEY_UNSENT, null)?.let { JSONArray(it) } ?: JSONArray()

    private fun prefs(context: Context) = context.getSharedPreferences("mrgsgdpr_events", Context.MODE_PRIVATE)

    private companion object {
        const val KEY_UNSENT = "unsent"
    }
}
