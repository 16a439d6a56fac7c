/*
 * Wraps an app's LevelPlay interstitial listener. Every callback is passed through unchanged, and
 * the call is skipped when the wrapped listener is null, so a null listener is accepted. onAdReady
 * also converts the AdInfo into an MRGSAdInfo and hands it to IronSourceWrapper.onAdLoaded for
 * loaded-ad revenue tracking and segment updates.
 */
package games.my.mrgs.ironsource.internal;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

import games.my.mrgs.ironsource.MRGSIronSource;

public final class LevelPlayInterstitialListenerProxy implements LevelPlayInterstitialListener {
    private final LevelPlayInterstitialListener originalListener;

    public LevelPlayInterstitialListenerProxy(final LevelPlayInterstitialListener originalListener) {
        this.originalListener = originalListener;
    }

    @Override
    public void onAdClicked(final AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdClicked(adInfo);
        }
    }

    @Override
    public void onAdClosed(final AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdClosed(adInfo);
        }
    }

    @Override
    public void onAdLoadFailed(final IronSourceError ironSourceError) {
        if (originalListener != null) {
            originalListener.onAdLoadFailed(ironSourceError);
        }
    }

    @Override
    public void onAdOpened(final AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdOpened(adInfo);
        }
    }

    @Override
    public void onAdReady(final AdInfo adInfo) {
        // The app's callback runs before tracking. Tracking is skipped for a null AdInfo because
        // the MRGSAdInfo constructor reads every field from it.
        if (originalListener != null) {
            originalListener.onAdReady(adInfo);
        }

        if (adInfo != null) {
            ((IronSourceWrapper) MRGSIronSource.getInstance()).onAdLoaded(new MRGSAdInfo(adInfo));
        }
    }

    @Override
    public void onAdShowFailed(final IronSourceError ironSourceError, final AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdShowFailed(ironSourceError, adInfo);
        }
    }

    @Override
    public void onAdShowSucceeded(final AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdShowSucceeded(adInfo);
        }
    }
}
