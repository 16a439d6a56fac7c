/*
 * Entries are loaded from shared preferences on first use and looked up by transaction id and user
 * id together. After each cache call the whole set is written back as one JSON array. Lookups and
 * writes synchronize on the cache, and the lazy load has its own lock.
 */
package games.my.mrgs.billing.internal

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import org.json.JSONArray

/**
 * Validation answers of non-consumable purchases, kept across starts, so that a restored purchase
 * needs the server once per user.
 */
internal class ValidationCache {
    private val entries: MutableSet<ValidatedTransaction> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { read() }

    fun get(transactionId: String, userId: String): ValidatedTransaction? = synchronized(this) {
        entries.firstOrNull { it.transactionId == transactionId && it.userId == userId }
    }

    fun cache(transaction: ValidatedTransaction) {
        synchronized(this) {
            // add alone would keep an equal entry that is already present, so removing it first
            // stores the new object and moves it to the end of the insertion order.
            entries.remove(transaction)
            entries.add(transaction)
            val json = JSONArray()
            entries.forEach { json.put(it.toJson()) }
            prefs()?.edit()?.putString(KEY, json.toString())?.apply()
        }
    }

    private fun read(): MutableSet<ValidatedTransaction> {
        val result = LinkedHashSet<ValidatedTransaction>()
        // With no app context or no stored value the cache starts empty; without a context, cache
        // keeps entries in memory only.
        val stored = prefs()?.getString(KEY, null) ?: return result
        try {
            val json = JSONArray(stored)
            for (i in 0 until json.length()) {
                result.add(ValidatedTransaction(json.getJSONObject(i)))
            }
        } catch (e: Exception) {
            MRGSLog.error("MRGSBilling: couldn't read the validation cache", e)
        }
        return result
    }

    private fun prefs() = MRGService.getAppContext()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private companion object {
        const val PREFS = "mrgsbilling_validation_cache"
        const val KEY = "validated"
    }
}
