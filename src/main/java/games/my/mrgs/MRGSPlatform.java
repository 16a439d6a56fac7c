/*
 * Store platforms the service can be started for. MRGServiceParams.init falls back to ANDROID when
 * given null.
 */
package games.my.mrgs;

public enum MRGSPlatform {
    ANDROID, AMAZON, HUAWEI, SAMSUNG, FACEBOOK_CLOUD
}
