/*
 * Stable delegate returned by MRGSIronSource.getInstance(). It starts with an IronSourceFake, and
 * onAdLoaded and setConfig are forwarded only after setBase installs an IronSourceImpl. Calls made
 * before module init are silently dropped.
 */
package games.my.mrgs.ironsource.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.config.IronSourceConfig;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.ironsource.MRGSIronSource;

public final class IronSourceWrapper extends MRGSIronSource {

    /**
     * Holds the fake until setBase replaces it; setBase rejects null.
     */
    private MRGSIronSource base = new IronSourceFake();

    void onAdLoaded(@NonNull final MRGSAdInfo ad) {
        if (base instanceof IronSourceImpl) {
            ((IronSourceImpl) base).onAdLoaded(ad);
        }
    }

    void setBase(@NonNull final MRGSIronSource base) {
        Preconditions.checkNotNull(base, "cannot be null.");
        this.base = base;
    }

    void setConfig(@Nullable final IronSourceConfig config) {
        if (base instanceof IronSourceImpl) {
            ((IronSourceImpl) base).setConfig(config);
        }
    }
}
