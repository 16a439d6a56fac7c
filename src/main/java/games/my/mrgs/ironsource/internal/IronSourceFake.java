package games.my.mrgs.ironsource.internal;

import games.my.mrgs.ironsource.MRGSIronSource;

/**
 * Stands behind the wrapper until the module starts; it does nothing.
 */
final class IronSourceFake extends MRGSIronSource {
}
