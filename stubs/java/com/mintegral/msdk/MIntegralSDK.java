// Stand-in for the Mintegral SDK (not served here): keeps the do-not-track status.
package com.mintegral.msdk;

public class MIntegralSDK {
    public volatile Boolean doNotTrack;

    public void setDoNotTrackStatus(boolean status) {
        doNotTrack = status;
    }
}
