// Stand-in for the Chartboost SDK (not served here): a privacy consent.
package com.chartboost.sdk.privacy.model;

public abstract class DataUseConsent {
}
