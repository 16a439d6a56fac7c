/*
 * Wraps an HTTP call in a retry loop. After the first attempt, any response other than 200, 400 or
 * 404 is retried up to maxTries more times, with a longer wait before each try.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.Interceptor

import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

internal class RetryRequestInterceptor(private val maxTries: Int) : Interceptor {

    private val defaultRetryDelay = TimeUnit.SECONDS.toMillis(3)

    private fun canRetry(response: HttpResponse?): Boolean {
        if (response == null)
            return true

        return when (response.code()) {
            HttpURLConnection.HTTP_OK,
            HttpURLConnection.HTTP_BAD_REQUEST,
            HttpURLConnection.HTTP_NOT_FOUND -> false
            else -> true
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): HttpResponse {
        var response = chain.proceed(chain.request())
        var tryCount = 0

        // The wait grows with each try: 3000 ms, then 6000, then 9000. So maxTries 3 allows four
        // calls and up to 18 seconds of waiting, and maxTries 0 means a single call.
        while (tryCount < maxTries && canRetry(response)) {
            tryCount++
            try { Thread.sleep(defaultRetryDelay * tryCount) } catch (e: InterruptedException) {
                // A cancelled request keeps its interrupt and makes no further tries
                Thread.currentThread().interrupt()
                break
            }
            response = chain.proceed(chain.request())
        }

        return response
    }
}
