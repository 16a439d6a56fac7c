// Stand-in for the Bigo Ads SDK (not served here): the kinds of consent.
package sg.bigo.ads;

public enum ConsentOptions { GDPR, CCPA }
