/*
 * One own-ad placement, used in this order: load with loadContent or loadTestContent, wait for the
 * load delegate, check canShowContent, then call showContent and learn of the close through the
 * show delegate. releaseMemory removes the files once they are no longer needed.
 */
package games.my.mrgs.advertising;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;

/**
 * One place for the SDK's own advertising: it loads a campaign from the backend, then shows it.
 */
public interface MRGSAdvert {
    /**
     * Asks the backend for a campaign and downloads its files; the load delegate tells the result.
     *
     * @param settings values sent along with the request, or null
     */
    void loadContent(@Nullable MRGSMap settings);

    /**
     * Loads the given campaign as a test, the same way as loadContent.
     */
    void loadTestContent(String campaignId);

    boolean canShowContent();

    void showContent();

    /**
     * Passing null removes the delegate, and load results are then not reported.
     */
    void setLoadDelegate(@Nullable LoadDelegate delegate);

    void setShowDelegate(@Nullable ShowDelegate delegate);

    /**
     * Deletes the loaded campaign's files.
     */
    void releaseMemory();

    interface LoadDelegate {
        void onAdvertisingLoaded();

        void onAdvertisingLoadingError();
    }

    interface ShowDelegate {
        void onAdvertisingClosed();
    }
}
