/*
 * Contract for an asynchronous fetch whose outcome reaches the caller as either a typed result
 * through onSuccess or an MRGSError through onFailed.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGSError

/**
 * Collects something from the store and answers once.
 */
internal interface Collector<T> {
    fun collect(callback: ResultCallback<T>)

    interface ResultCallback<T> {
        fun onSuccess(result: T)
        fun onFailed(error: MRGSError)
    }
}
