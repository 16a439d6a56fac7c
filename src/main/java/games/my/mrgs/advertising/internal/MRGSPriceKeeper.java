/*
 * Process-wide store of recent ad prices, used to report a price for any format. addPrice keeps
 * the latest positive price per format and folds USD prices into a running average. prepare loads
 * that average from shared preferences, and addPrice writes it back. removePrice moves a format's
 * price into a single backup slot, and findAnyPrice answers from the stored prices, then the
 * backup, then the average. Every read and write of the map and the backup happens under the map's
 * lock.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;

import java.util.HashMap;
import java.util.Map;

final class MRGSPriceKeeper {
    private static final String SAVED_AVERAGE_PRICE_KEY = "advertising_saved_average_price";
    private static final String DEFAULT_CURRENCY = "USD";

    private static MRGSPriceKeeper instance;
    private final Map<String, MRGSPair<Double, String>> prices = new HashMap<>();
    private MRGSPair<Double, String> backupPrice = null;
    private SharedPreferences preferences;
    /**
     * Zero or less means no USD price is known; getAveragePrice then returns null.
     */
    double savedAveragePrice = 0;

    private MRGSPriceKeeper() { }

    /**
     * Double-checked creation: the lock is taken only while no instance exists yet.
     */
    public static MRGSPriceKeeper getInstance() {
        MRGSPriceKeeper result = instance;
        if (result == null) {
            synchronized (MRGSPriceKeeper.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MRGSPriceKeeper();
                }
            }
        }

        return result;
    }

    private MRGSPair<Double, String> getAveragePrice() {
        if (savedAveragePrice > 0) {
            return new MRGSPair<>(savedAveragePrice, DEFAULT_CURRENCY);
        } else {
            return null;
        }
    }

    public void addPrice(double price, @NonNull String currency, @NonNull String format) {
        // Zero and negative prices are dropped without touching the map or the average.
        if (price <= 0) return;

        synchronized (prices) {
            prices.put(format, new MRGSPair<>(price, currency));

            if (currency.equals("USD")) {
                // Each new USD price halves the weight of the older ones: 2.0 then 4.0 gives 3.0,
                // and a further 1.0 gives 2.0. Prices in other currencies are kept per format but
                // never enter the average.
                if (savedAveragePrice <= 0) {
                    savedAveragePrice = price;
                } else {
                    savedAveragePrice = (savedAveragePrice + price) / 2;
                }
                // Before prepare runs, preferences is null and the average lives only in memory.
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putFloat(SAVED_AVERAGE_PRICE_KEY, (float) savedAveragePrice);
                    editor.apply();
                }
            }
        }
    }

    /**
     * @noinspection DataFlowIssue
     */
    public MRGSPair<Double, String> findAnyPrice() {
        synchronized (prices) {
            if (prices.isEmpty()) {
                return backupPrice != null ? backupPrice : getAveragePrice();
            }

            String format = null;

            // A format containing video wins at once; otherwise the first non-null key in HashMap
            // iteration order is used, and that order is unspecified.
            for (String key : prices.keySet()) {
                if (key == null) {
                    continue;
                }

                if (format == null) {
                    format = key;
                }

                if (key.contains("video")) {
                    format = key;
                    break;
                }
            }
            if (format == null) {
                return backupPrice != null ? backupPrice : getAveragePrice();
            }

            MRGSPair<Double, String> result = prices.get(format);
            if (result != null) {
                return result;
            }

            // Reached when the chosen format maps to null; the fallback order matches the empty
            // case, and null is returned if no average was saved.
            return backupPrice != null ? backupPrice : getAveragePrice();
        }
    }

    public void prepare(@NonNull Context context) {
        preferences = MRGSSharedPreferences.newInstance(context,"MRGSAdvertising");
        // Stored as a float, so the reloaded average can lose precision compared with the double
        // held in memory.
        savedAveragePrice = preferences.getFloat(SAVED_AVERAGE_PRICE_KEY, 0);
    }

    public void removePrice(@NonNull String format) {
        synchronized (prices) {
            MRGSPair<Double, String> price = prices.remove(format);
            if (price != null) {
                // Only a removal that found a price replaces the backup, so removing an unknown
                // format keeps the previous backup.
                backupPrice = price;
            }
        }
    }
}
