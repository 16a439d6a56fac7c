package games.my.mrgs.internal.api

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.LinkedBlockingDeque

/**
 * Holds the host all SDK requests should target and moves to the next supported host when DNS
 * resolution fails. The choice is persisted across launches.
 */
internal class HostProvider {
    @Volatile
    var isEnabled = true

    @Volatile
    var currentHost: String = DEFAULT_MAIN_HOST
        private set

    // Queue for available hosts, it's already synchronized
    private val availableHosts = LinkedBlockingDeque<String>(SUPPORTED_DEFAULT_HOSTS)

    // Actual host to interact with, public API host should have "-api" postfix
    val currentApiHost: String get() = ApiUtils.toApiHost(currentHost)

    init {
        // A persisted host is used as-is. Only an empty stored value falls back to the main host.
        currentHost = MRGS.getUserDefaults(KEY_CURRENT_HOST, DEFAULT_MAIN_HOST)
        if (currentHost.isEmpty()) {
            currentHost = DEFAULT_MAIN_HOST
        }
    }

    fun onHandle(failedUrl: String, error: UnknownHostException) {
        if (!isEnabled) return
        MRGSLog.error("HostProvider: handle error: $error for url: $failedUrl")

        try {
            // Hosts are removed and never re-added, so once every supported host has failed, no
            // further swaps happen.
            if (availableHosts.isEmpty()) {
                MRGSLog.warning("HostProvider, swapping host is skipped, cause pool of available hosts is exhausted")
                return
            }

            val uri = URI.create(failedUrl)
            // Check if host belong to any of the defaults
            val blockedHost = if (uri.host.contains("-api")) uri.host.replace("-api", "") else uri.host
            if (blockedHost.isNullOrEmpty()) {
                throw IllegalStateException("Couldn't read host: $failedUrl")
            }
            if (blockedHost !in SUPPORTED_DEFAULT_HOSTS) {
                throw IllegalStateException("Unknown host, this url should be here: $failedUrl")
            }

            swapHost(blockedHost)
        } catch (ex: Exception) {
            MRGSLog.error("HostProvider: couldn't swap hosts, cause: ${ex.message}", ex)
        }
    }

    /**
     * Swap hosts in case if old one are not works, [blockedHost] - host which should be removed
     * currently works only for cases when single host is swapped
     */
    fun swapHost(blockedHost: String) {
        // Double-checked under the lock so concurrent failures for the same host swap only once. A
        // later failure for an already replaced host is ignored.
        if (currentHost == blockedHost) {
            synchronized(this) {
                if (currentHost == blockedHost) {
                    // Now remove blocked host, and check if host was actually present in the list
                    if (availableHosts.remove(blockedHost)) {
                        MRGSLog.error("Added $blockedHost to blocked list, cause this host doesn't work.")
                    }
                    // peek keeps the new host in the queue, so its own later failure can remove
                    // it. An empty queue falls back to the main host.
                    currentHost = availableHosts.peek() ?: DEFAULT_MAIN_HOST
                    MRGS.setUserDefaults(KEY_CURRENT_HOST, currentHost)
                }
            }
        }
    }

    companion object {
        private const val KEY_CURRENT_HOST = "hostProvider.currentHost"

        val DEFAULT_MAIN_HOST = "mrgs.my.games/".replace("/", "")

        /**
         * Order sets the swap order: the queue head is tried first after the main host fails.
         */
        private val SUPPORTED_DEFAULT_HOSTS = listOf(
            DEFAULT_MAIN_HOST,
            "mrgs.mg-inf.com",
        )

        @JvmStatic
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HostProvider() }
    }
}
