/*
 * Null-safe emptiness checks usable from Java, and a rewrite of the SDK's default host in text to
 * another host.
 */
package games.my.mrgs.utils

import games.my.mrgs.internal.api.ApiUtils
import games.my.mrgs.internal.api.HostProvider
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * Null-safe string checks.
 */
@OptIn(ExperimentalContracts::class)
object MRGSStringUtils {

    @JvmStatic
    fun isEmpty(value: CharSequence?): Boolean {
        // The contract lets Kotlin callers treat value as non-null after a false result.
        contract { returns(false) implies (value != null) }
        return value == null || value.isEmpty()
    }

    @JvmStatic
    fun isNotEmpty(value: CharSequence?): Boolean {
        contract { returns(true) implies (value != null) }
        return !isEmpty(value)
    }

    /**
     * Points the links to the SDK's default host (and its API host) at the given host.
     */
    @JvmStatic
    fun replaceDefaultUrls(content: String, host: String): String {
        val defaultHost = HostProvider.DEFAULT_MAIN_HOST
        // Only host names right after // change, so the default host written without that prefix
        // elsewhere in the text is left alone.
        return content
            .replace("//" + ApiUtils.toApiHost(defaultHost), "//" + ApiUtils.toApiHost(host))
            .replace("//$defaultHost", "//$host")
    }
}
