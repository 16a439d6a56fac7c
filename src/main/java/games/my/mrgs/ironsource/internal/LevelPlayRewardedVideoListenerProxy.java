/*
 * Wraps an app's LevelPlay rewarded video listener. Callbacks are forwarded unchanged, and each is
 * skipped when no listener was given. onAdAvailable is the only callback that also reports the ad:
 * it builds an MRGSAdInfo and passes it to IronSourceWrapper.onAdLoaded, where rewarded video can
 * change the IronSource segment.
 */
package games.my.mrgs.ironsource.internal;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import games.my.mrgs.ironsource.MRGSIronSource;

public final class LevelPlayRewardedVideoListenerProxy implements LevelPlayRewardedVideoListener {

    private final LevelPlayRewardedVideoListener originalListener;

    public LevelPlayRewardedVideoListenerProxy(final LevelPlayRewardedVideoListener originalListener) {
        this.originalListener = originalListener;
    }

    @Override
    public void onAdAvailable(final AdInfo adInfo) {
        // The app is notified before tracking runs. A null AdInfo skips tracking, since MRGSAdInfo
        // copies every field from it.
        if (originalListener != null) {
            originalListener.onAdAvailable(adInfo);
        }

        if (adInfo != null) {
            ((IronSourceWrapper) MRGSIronSource.getInstance()).onAdLoaded(new MRGSAdInfo(adInfo));
        }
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
    public void onAdOpened(final AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdOpened(adInfo);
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

    @Override
    public void onAdUnavailable() {
        if (originalListener != null) {
            originalListener.onAdUnavailable();
        }
    }
}
