/*
 * Returns the stored id, or on first use makes one from 20 secure random bytes and stores it; null
 * while there is no app context.
 */
package games.my.mrgs.internal.identifier

import android.content.Context
import games.my.mrgs.MRGService
import java.security.SecureRandom

/**
 * This app's own OpenUDID: 40 hex digits made once and kept in the app's preferences.
 */
internal class OpenUDIDStorage {

    fun getOpenUDID(): String? {
        val context = MRGService.getAppContext() ?: return null
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Locked on the class rather than the instance, so two racing first calls still agree on
        // one id.
        synchronized(OpenUDIDStorage::class.java) {
            prefs.getString(KEY_UDID, null)?.let { return it }
            val bytes = ByteArray(20).also { SecureRandom().nextBytes(it) }
            // %02x prints each byte as two lowercase hex digits, negatives as unsigned: -1 gives
            // ff and 10 gives 0a, so 20 bytes give 40 characters.
            val udid = bytes.joinToString("") { "%02x".format(it) }
            prefs.edit().putString(KEY_UDID, udid).commit()
            return udid
        }
    }

    private companion object {
        const val PREFS = "mrgservice.openudid"
        const val KEY_UDID = "openudid"
    }
}
