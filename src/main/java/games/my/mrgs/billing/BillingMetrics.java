/*
 * Records the billing's steps, from product loading through validation and purchase to consuming,
 * as tracker events. Each public method sends one fixed step name through the shared track helper,
 * so a new step needs only one more method with its own name.
 */
package games.my.mrgs.billing;

import games.my.mrgs.tracker.MRGSTracker;

import java.util.Collections;

/**
 * The billing's steps, tracked as SDK events.
 */
public final class BillingMetrics {
    private BillingMetrics() {
    }

    private static void track(String step) {
        // Every step is the same event, "mrgs_billing", told apart only by the customString1
        // value, for example "purchase_failed".
        MRGSTracker.trackEvent("mrgs_billing", Collections.<String, Object>singletonMap("customString1", step));
    }

    public static void logProductsLoadingFailedEvent() {
        track("products_loading_failed");
    }

    public static void logStartValidationEvent() {
        track("validation_started");
    }

    public static void logUnreachableServerEvent() {
        track("validation_server_unreachable");
    }

    public static void logServerErrorEvent() {
        track("validation_server_error");
    }

    public static void logSuccessfulValidationEvent() {
        track("validation_succeeded");
    }

    public static void logFailedValidationEvent() {
        track("validation_failed");
    }

    public static void logRestoredEvent() {
        track("restore_started");
    }

    public static void logPurchasingEvent() {
        track("purchasing");
    }

    public static void logConsumingFailedEvent() {
        track("consuming_failed");
    }

    public static void logPendingEvent() {
        track("purchase_pending");
    }

    public static void logPurchasedEvent() {
        track("purchased");
    }

    public static void logCanceledEvent() {
        track("purchase_canceled");
    }

    public static void logFailedEvent() {
        track("purchase_failed");
    }
}
