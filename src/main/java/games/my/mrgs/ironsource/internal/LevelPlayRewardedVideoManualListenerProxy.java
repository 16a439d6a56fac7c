/*
 * Wraps an app's LevelPlay manual-load rewarded video listener. Callbacks are forwarded unchanged
 * when a listener exists. onAdReady additionally reports the loaded ad through
 * IronSourceWrapper.onAdLoaded. In manual mode the load signal is onAdReady rather than
 * onAdAvailable, so this proxy tracks there.
 */
package games.my.mrgs.ironsource.internal;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import games.my.mrgs.ironsource.MRGSIronSource;

public final class LevelPlayRewardedVideoManualListenerProxy implements LevelPlayRewardedVideoManualListener {
    private final LevelPlayRewardedVideoManualListener originalListener;

    public LevelPlayRewardedVideoManualListenerProxy(final LevelPlayRewardedVideoManualListener originalListener) {
        this.originalListener = originalListener;
    }

    @Override
    public void onAdClicked(final Placement placement, final AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdClicked(placement, adInfo);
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
        if (originalListener != null) {
            // The app's callback runs first. The ad is tracked only when AdInfo is non-null,
            // because MRGSAdInfo reads all of its fields.
            originalListener.onAdReady(adInfo);
        }

        if (adInfo != null) {
            ((IronSourceWrapper) MRGSIronSource.getInstance()).onAdLoaded(new MRGSAdInfo(adInfo));
        }
    }

    @Override
    public void onAdRewarded(final Placement placement, final AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdRewarded(placement, adInfo);
        }
    }

    @Override
    public void onAdShowFailed(final IronSourceError ironSourceError, final AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdShowFailed(ironSourceError, adInfo);
        }
    }
}
