/*
 * Modules that implement this receive the ad open and load events that MRGServiceImpl forwards to
 * every started module of this type.
 */
package games.my.mrgs.internal.advertising;

/**
 * A module that hears the ad revenue the service is told of.
 */
public interface MRGSAdvertisingProvider {
    void onAdLoaded(double price, String currency, String format);

    void onAdOpen(String format);
}
