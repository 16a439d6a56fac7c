/*
 * The single instance is an IronSourceWrapper made when the class loads, so getInstance returns
 * the same object on every call.
 */
package games.my.mrgs.ironsource;

import games.my.mrgs.ironsource.internal.IronSourceWrapper;

/**
 * The SDK's ironSource module: it tracks the mediation's ad revenue and sets the player's
 * revenue segment. The game wraps its LevelPlay listeners in the module's listener proxies.
 */
public abstract class MRGSIronSource {
    private static final MRGSIronSource INSTANCE = new IronSourceWrapper();

    public static MRGSIronSource getInstance() {
        return INSTANCE;
    }
}
