/*
 * Turns a host into the SDK's API host by inserting a suffix after its first label.
 */
package games.my.mrgs.internal.api

/**
 * The SDK's API hosts carry "-api" after the first label: mrgs.my.games -> mrgs-api.my.games.
 */
internal object ApiUtils {
    private const val API_POSTFIX = "-api"

    fun toApiHost(host: String): String {
        // Any host that already contains the suffix anywhere is returned as is, so calling this
        // twice changes nothing.
        if (isApiHost(host)) return host
        val dot = host.indexOf('.')
        // Example: a host with no dot, "localhost", becomes "localhost-api".
        return if (dot < 0) host + API_POSTFIX else host.substring(0, dot) + API_POSTFIX + host.substring(dot)
    }

    fun isApiHost(host: String): Boolean = host.contains(API_POSTFIX)
}
