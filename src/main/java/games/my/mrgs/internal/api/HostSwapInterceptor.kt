/*
 * Rewrites outgoing request URLs to the host HostProvider currently uses, and reports DNS failures
 * back to it. When the provider is disabled, requests pass through untouched. Otherwise a host
 * that matches neither the current host nor its API form is replaced, keeping the API form when
 * the original was an API host. Any UnknownHostException goes to the provider's onHandle, which
 * can swap the current host for later requests, and is then rethrown.
 */
package games.my.mrgs.internal.api

import android.net.Uri
import games.my.mrgs.MRGSLog
import java.net.UnknownHostException

internal class HostSwapInterceptor(
    val provider: HostProvider = HostProvider.instance,
) : Interceptor {

    private fun proceed(chain: Interceptor.Chain, request: HttpRequest): HttpResponse {
        return try {
            chain.proceed(request)
        } catch (ex: UnknownHostException) {
            provider.onHandle(request.url.toString(), ex)
            throw ex
        }
    }

    override fun intercept(chain: Interceptor.Chain?): HttpResponse {
        if (chain == null) {
            throw NullPointerException("Chain is null")
        }
        val request = chain.request()

        if (!provider.isEnabled) {
            // Make sure this class does nothing
            return chain.proceed(chain.request())
        }

        val originalHost = request.url.host
        var currentHost = provider.currentHost
        val currentApiHost = provider.currentApiHost
        if (originalHost != currentHost && originalHost != currentApiHost) {
            if (ApiUtils.isApiHost(originalHost)) currentHost = currentApiHost

            // If the URL cannot be rebuilt, the request goes out with its original host.
            val urlWithNewHost = try { // try to swap server host using buildUpon().authority(newHost).build()
                Uri.parse(request.url().toString()).buildUpon().authority(currentHost).build().toString()
            } catch (ignored: Exception) {
                MRGSLog.error("HostSwap couldn't change host $originalHost to $currentHost")
                return proceed(chain, request)
            }

            val newRequest = request.newBuilder().url(urlWithNewHost).build()
            return proceed(chain, newRequest)
        }

        return proceed(chain, request)
    }
}
