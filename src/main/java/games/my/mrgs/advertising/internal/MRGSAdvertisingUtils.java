/*
 * Static helpers that map a campaign to its cache layout and check whether it can be shown. Each
 * campaign gets a directory under the piligrim folder of the app cache, named by getUniqueId. Each
 * downloaded file is named after the last path segment of its URL. getSuitableImagePath picks the
 * image variant from the larger screen dimension, and the file-name, local-path and isValid
 * helpers build on it and on each other, so loader and display agree on paths. removeAllDspAds
 * clears the directories of bid-based campaigns in the background.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;

public class MRGSAdvertisingUtils {
    private static final String CACHE_DIR = "piligrim";
    private static final String ADS_FILE = "index.html";
    /**
     * Fixed file name looked up in the campaign directory for a playable ad's background.
     */
    private static final String PLAYABLE_ADS_FILE = "mrgs_background.png";
    /**
     * Marks directories of campaigns with a bid id; removeAllDspAds deletes directories by this
     * suffix.
     */
    private static final String SUFFIX_AD_TECH = "-adtech";

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), CACHE_DIR);
    }

    /**
     * Get campaign location (directory)
     * @param cacheDir cache or files dir
     * @return campaign dir
     */
    @NonNull
    public static File getCampaignDir(@NonNull File cacheDir, @NonNull MRGSAdvertisingCampaign campaign) {
        return new File(cacheDir, getUniqueId(campaign));
    }

    @Nullable
    public static String getImageFileName(@NonNull MRGSAdvertisingCampaign campaign, @NonNull MRGSDevice mrgsDevice) {
        // Derived from the same image choice as the download, so the name matches the file the
        // loader wrote. The name is the text after the last slash: for a/b/c.png it is c.png. An
        // empty chosen URL gives null.
        MRGSPair<String, String> value = MRGSAdvertisingUtils.getSuitableImagePath(campaign, mrgsDevice.getApplicationWidth(), mrgsDevice.getApplicationHeight());
        if (!MRGSStringUtils.isEmpty(value.first)) {
            return value.first.split("/")[value.first.split("/").length - 1];
        }
        return null;
    }

    @Nullable
    public static String getImageLocalFilePath(@NonNull File cacheDir, @NonNull MRGSAdvertisingCampaign campaign) {
        File dir = getCampaignDir(cacheDir, campaign);
        String imageFileName = getImageFileName(campaign, MRGSDevice.getInstance());
        return imageFileName == null ? null : new File(dir, imageFileName).getAbsolutePath();
    }

    @Nullable
    public static String getPlayableAdsBackground(@NonNull File cacheDir, @NonNull MRGSAdvertisingCampaign campaign){
        File dir = getCampaignDir(cacheDir, campaign);
        File backgroundFile = new File(dir, PLAYABLE_ADS_FILE);

        // Returns null instead of a path when the background file is not present.
        return backgroundFile.exists() ? backgroundFile.getAbsolutePath() : null;
    }

    @Nullable
    public static String getPlayableAdsLocalFilePath(@NonNull File cacheDir, @NonNull MRGSAdvertisingCampaign campaign) {
        File dir = getCampaignDir(cacheDir, campaign);

        // Returns the index.html path whether or not that file exists yet.
        return new File(dir, ADS_FILE).getAbsolutePath();
    }

    @Nullable
    public static String getPlayableCompressedFileName(@NonNull MRGSAdvertisingCampaign campaign) {
        if (!MRGSStringUtils.isEmpty(campaign.getPlayableUrl())) {
            String[] tokens = campaign.getPlayableUrl().split("/");
            return tokens[tokens.length - 1];
        }
        return null;
    }

    @NonNull
    public static MRGSPair<String, String> getSuitableImagePath(@NonNull final MRGSAdvertisingCampaign campaign, int width, int height) {
        // The larger dimension is used so portrait and landscape pick the same variant. Variants
        // are tried in ascending size, and each qualifying one overwrites the last. For 1080x1920
        // the result is the 1920 image if its URL is set, else the 1200 one, else the 800 one; the
        // 2400 variant is skipped.
        final int suitableWidth = Math.max(width, height);

        MRGSPair<String, String> value = null;

        if (!MRGSStringUtils.isEmpty(campaign.getImageUrl800())) {
            value = new MRGSPair<>(campaign.getImageUrl800(), campaign.getImageFileHash800());
        }
        if (suitableWidth >= 1200 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1200())) {
            value = new MRGSPair<>(campaign.getImageUrl1200(), campaign.getImageFileHash1200());
        }
        if (suitableWidth >= 1920 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1920())) {
            value = new MRGSPair<>(campaign.getImageUrl1920(), campaign.getImageFileHash1920());
        }
        if (suitableWidth >= 2400 && !MRGSStringUtils.isEmpty(campaign.getImageUrl2400())) {
            value = new MRGSPair<>(campaign.getImageUrl2400(), campaign.getImageFileHash2400());
        }

        // If no sized variant applies, the generic image URL and hash are used, even when they are
        // empty.
        if (value == null) {
            value = new MRGSPair<>(campaign.getImageUrl(), campaign.getImageHash());
        }

        MRGSLog.d("MRGSAdvertisingUtils.getSuitableImagePath for width: " + suitableWidth + " file: " + value.first + " hash: " + value.second);
        return value;
    }

    @NonNull
    public static String getUniqueId(@NonNull MRGSAdvertisingCampaign campaign) {
        String uniqueId = campaign.getId();

        String bidId = campaign.getBidId();
        // Bid-based campaigns get a distinct directory: id 42 with bid id 7 gives 42.7-adtech,
        // which removeAllDspAds later matches by its suffix.
        if (MRGSStringUtils.isNotEmpty(bidId)) {
            uniqueId = String.format("%s.%s%s", uniqueId, bidId, SUFFIX_AD_TECH);
        }

        return uniqueId;
    }

    @Nullable
    public static String getVideoFileName(@NonNull MRGSAdvertisingCampaign campaign) {
        if (!MRGSStringUtils.isEmpty(campaign.getVideoUrl())) {
            String[] tokens = campaign.getVideoUrl().split("/");
            return tokens[tokens.length - 1];
        }
        return null;
    }

    @Nullable
    public static String getVideoLocalFilePath(@NonNull File cacheDir, @NonNull MRGSAdvertisingCampaign campaign) {
        File dir = getCampaignDir(cacheDir, campaign);
        String videoFileName = getVideoFileName(campaign);
        return videoFileName == null ? null : new File(dir, videoFileName).getAbsolutePath();
    }

    /**
     * Check if this scenario supported (img, video or html for instance)
     */
    public static boolean isValid(@NonNull MRGSAdvertisingCampaign campaign, @NonNull MRGSDevice device){
        // Each type needs only its own file name; a type outside these three is invalid.
        switch (campaign.getType()) {
            case STATIC:
                return !MRGSStringUtils.isEmpty(getImageFileName(campaign, device));
            case VIDEO:
                return !MRGSStringUtils.isEmpty(getVideoFileName(campaign));
            case PLAYABLE:
                return !MRGSStringUtils.isEmpty(getPlayableCompressedFileName(campaign));
        }
        return false;
    }

    /**
     * Removes all dsp ads in cache directory
     * on a background thread
     */
    public static void removeAllDspAds(@NonNull Context context){
        // Runs off the calling thread, and nothing reports when the deletion ends.
        MRGSThreadUtil.invokeInBackground(()->{ //run in background
            File dir = MRGSAdvertisingUtils.getCacheDir(context);
            if (!dir.exists()) {
                return;
            }

            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                if (file == null) {
                    continue;
                }
                // Only directories with the ad-tech suffix are removed; other campaign folders
                // stay cached.
                if (file.isDirectory() && file.getName().contains(SUFFIX_AD_TECH)) {
                    MRGSFileManager.deleteDirectory(file);
                }
            }
        });
    }

    public static boolean validateLink(@NonNull String link) {
        // The whole link must match the platform's WEB_URL pattern, not just part of it.
        return Patterns.WEB_URL.matcher(link).matches();
    }
}
