// Part of the Apptimism stand-in (see com/apptimism/Apptimism.kt).
package com.apptimism.ads

import android.app.Activity
import com.apptimism.Apptimism
import com.apptimism.internal.utils.instanceName

class AdRequest internal constructor() {
    val params = mutableMapOf<String, Any?>()
}

fun AdRequest(block: AdRequest.() -> Unit): AdRequest = AdRequest().apply(block)

class AptError(val code: Int, val message: String)

interface AdLoadCallback<A> {
    fun onAdFailedLoad(error: AptError)
    fun onAdLoaded(advertising: A)
}

interface AdShowListener<A> {
    fun onAdClicked(advertising: A)
    fun onAdFailedPlay(advertising: A, error: AptError)
    fun onAdFinished(advertising: A)
}

/** An ad that was filled for a request; shown at most once. */
@Suppress("UNCHECKED_CAST")
abstract class FullScreenAd<A : FullScreenAd<A>> internal constructor(val request: AdRequest) {
    private var shown = false
    private var released = false
    private var listener: AdShowListener<A>? = null

    fun canShowAd(): Boolean = !shown && !released

    fun release() {
        released = true
    }

    fun setOnAdShowListener(listener: AdShowListener<A>) {
        this.listener = listener
    }

    fun show(activity: Activity) {
        if (!canShowAd() || activity.isFinishing) {
            listener?.onAdFailedPlay(this as A, AptError(3, "The ad can't be shown."))
        } else {
            shown = true
        }
    }

    /** The player taps the ad. */
    fun click() {
        listener?.onAdClicked(this as A)
    }

    /** The ad plays to its end and closes. */
    fun finish() {
        listener?.onAdFinished(this as A)
    }

    internal companion object {
        fun <A> load(request: AdRequest, callback: AdLoadCallback<A>, ad: (AdRequest) -> A) {
            if (Apptimism.fill(request.instanceName)) callback.onAdLoaded(ad(request))
            else callback.onAdFailedLoad(AptError(204, "No fill."))
        }
    }
}

interface InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>

interface InterstitialAdShowListener : AdShowListener<InterstitialAd>

class InterstitialAd private constructor(request: AdRequest) : FullScreenAd<InterstitialAd>(request) {
    companion object {
        fun load(request: AdRequest, callback: InterstitialAdLoadCallback) = load(request, callback, ::InterstitialAd)
    }
}

interface RewardedAdLoadCallback : AdLoadCallback<RewardedAd>

interface RewardedAdShowListener : AdShowListener<RewardedAd>

class RewardedAd private constructor(request: AdRequest) : FullScreenAd<RewardedAd>(request) {
    companion object {
        fun load(request: AdRequest, callback: RewardedAdLoadCallback) = load(request, callback, ::RewardedAd)
    }
}
