/*
 * Downloads a campaign's media into its own cache directory and reports the outcome to a single
 * delegate. loadContent validates the campaign and picks a builder by campaign type. The builder
 * turns the needed files into FileLoader jobs, records the task in _tasks under the campaign id,
 * and starts it on the shared executor. FileLoader answers through the two FileLoadingDelegate
 * callbacks, which drop the finished task and forward the result. _contentLoaded and _tasks
 * together decide isContentAvailable, and removeContent clears the flag after deleting the
 * campaign's files.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Loads the files of advertising campaigns into the cache and tracks the running loading tasks.
 */
class MRGSAdvertisingLoader implements FileLoader.FileLoadingDelegate {
    /**
     * Receives the outcome of each load: either success, or a LoadingStatus reason that comes from
     * the validation in loadCampaign or from FileLoader.
     */
    interface MRGSAdvertisingLoadingDelegate {
        void onContentLoaded();
        void onContentLoadingFailed(@NonNull FileLoader.LoadingStatus reason);
    }

    /**
     * Set when a task succeeds, and cleared when a new load starts or content is removed; it is
     * read only together with the task count.
     */
    private boolean _contentLoaded;
    private final MRGSAdvertisingLoadingDelegate _delegate;
    /**
     * Running tasks keyed by campaign id; a builder adds the entry when the task starts and the
     * task's completion callback removes it, so an empty map means no task is in flight.
     */
    private final TreeMap<String, FileLoader.LoadingTask> _tasks = new TreeMap<>();

    MRGSAdvertisingLoader(MRGSAdvertisingLoadingDelegate delegate) {
        _delegate = delegate;
    }

    private void loadCampaign(@Nullable MRGSAdvertisingCampaign campaign, @Nullable File cacheDir) {
        // Null arguments return silently, without any delegate call.
        if (campaign == null || cacheDir == null) {
            return;
        }
        // Cleared up front so isContentAvailable reports false while this load is pending or after
        // it fails.
        _contentLoaded = false;

        // The link is checked before the files: a failing link is counted in AdvertisingMetrics
        // and reported as INVALID_LINK.
        if (!MRGSAdvertisingUtils.validateLink(campaign.getLink())) {
            _contentLoaded = false;
            AdvertisingMetrics.linkCheckingError(campaign.getId());
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_LINK);
            return;
        }

        // isValid requires a file name for the campaign's own type (image, video or archive), so
        // each builder below gets at least that job.
        if (!MRGSAdvertisingUtils.isValid(campaign, MRGSDevice.getInstance())) {
            _contentLoaded = false;
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_REQUEST);
            return;
        }

        // A type outside these three starts no task and never calls the delegate.
        switch (campaign.getType()) {
            case STATIC:
                loadStaticCampaign(cacheDir, campaign);
                break;
            case VIDEO:
                loadVideoCampaign(cacheDir, campaign);
                break;
            case PLAYABLE:
                loadPlayableCampaign(cacheDir, campaign);
                break;
        }
    }

    private void loadPlayableCampaign(@NonNull File cacheDir, @NonNull MRGSAdvertisingCampaign campaign) {
        MRGSLog.function();
        String fileName = MRGSAdvertisingUtils.getPlayableCompressedFileName(campaign);
        String zipUrl = campaign.getPlayableUrl();
        String zipHash = campaign.getPlayableHash();

        File campaignDir = MRGSAdvertisingUtils.getCampaignDir(cacheDir, campaign);
        //noinspection ResultOfMethodCallIgnored
        campaignDir.mkdirs();

        ArrayList<FileLoader.Job> zipJobs = new ArrayList<>();
        // fileName is non-null here because isValid already checked it for PLAYABLE campaigns, so
        // this list holds one job.
        if (fileName != null) {
            zipJobs.add(new FileLoader.Job(zipUrl,
                    new File(campaignDir, fileName), zipHash,
                    campaign.isCheckHashDisabled()));
        }

        // Only the playable archive uses ZipLoadingTask; static and video campaigns use the plain
        // LoadingTask.
        FileLoader.LoadingTask task = new FileLoader.ZipLoadingTask(campaign.getId(), zipJobs, this);
        // The task is stored before it starts, so its completion callback finds the entry to
        // remove.
        _tasks.put(campaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    private void loadStaticCampaign(@NonNull File cacheDir, @NonNull MRGSAdvertisingCampaign campaign) {
        MRGSLog.function();
        // Picks the image variant for the larger screen dimension; its URL and hash feed the job,
        // while getImageFileName derives the local name from the same choice.
        MRGSPair<String, String> imagePath = MRGSAdvertisingUtils.getSuitableImagePath(
                campaign, MRGSDevice.getInstance().getApplicationWidth(), MRGSDevice.getInstance().getApplicationHeight());
        String fileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());

        File campaignDir = MRGSAdvertisingUtils.getCampaignDir(cacheDir, campaign);
        //noinspection ResultOfMethodCallIgnored
        campaignDir.mkdirs();

        ArrayList<FileLoader.Job> imageJobs = new ArrayList<>();
        if (fileName != null) {
            imageJobs.add(new FileLoader.Job(imagePath.first,
                    new File(campaignDir, fileName), imagePath.second,
                    campaign.isCheckHashDisabled()));
        }

        FileLoader.LoadingTask task = new FileLoader.LoadingTask(campaign.getId(), imageJobs, this);
        _tasks.put(campaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    private void loadVideoCampaign(@NonNull File cacheDir, @NonNull MRGSAdvertisingCampaign campaign) {
        MRGSLog.function();
        MRGSPair<String, String> imagePath = MRGSAdvertisingUtils.getSuitableImagePath(
                campaign, MRGSDevice.getInstance().getApplicationWidth(), MRGSDevice.getInstance().getApplicationHeight());
        String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());
        String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign);

        File campaignDir = MRGSAdvertisingUtils.getCampaignDir(cacheDir, campaign);
        //noinspection ResultOfMethodCallIgnored
        campaignDir.mkdirs();

        ArrayList<FileLoader.Job> jobs = new ArrayList<>();
        boolean checkHashDisabled = campaign.isCheckHashDisabled();
        // For video campaigns only the video name was validated, so the image job is optional and
        // the list holds one or two jobs.
        if (imageFileName != null) {
            jobs.add(new FileLoader.Job(imagePath.first,
                    new File(campaignDir, imageFileName), imagePath.second,
                    checkHashDisabled));
        }

        if (videoFileName != null) {
            jobs.add(new FileLoader.Job(campaign.getVideoUrl(),
                    new File(campaignDir, videoFileName), campaign.getVideoHash(),
                    checkHashDisabled));
        }

        FileLoader.LoadingTask task = new FileLoader.LoadingTask(campaign.getId(), jobs, this);
        _tasks.put(campaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    /**
     * Checks the campaign's files in the cache; the last applicable one of
     * image, video and playable archive decides the result.
     */
    public boolean exists(@NonNull File cacheDir, @NonNull MRGSAdvertisingCampaign campaign) {
        // Example: for a video campaign with both names set, a cached image but a missing video
        // gives false, because the video check runs later and overwrites the image result. A
        // missing campaign directory gives false at once.
        File campaignDir = MRGSAdvertisingUtils.getCampaignDir(cacheDir, campaign);
        boolean fileExists = false;
        if (campaignDir.exists()) {
            String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());
            if (imageFileName != null) {
                fileExists = new File(campaignDir, imageFileName).exists();
            }
            String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign);
            if (videoFileName != null) {
                fileExists = new File(campaignDir, videoFileName).exists();
            }
            String playableFileName = MRGSAdvertisingUtils.getPlayableCompressedFileName(campaign);
            if (playableFileName != null) {
                fileExists = new File(campaignDir, playableFileName).exists();
            }
        }
        return fileExists;
    }

    boolean isContentAvailable() {
        // True only once a task has succeeded since the last load started and every started task
        // has reported back.
        return _contentLoaded && _tasks.size() == 0;
    }

    void loadContent(@NonNull MRGSAdvertisingCampaign campaign, @NonNull File cacheDir) {
        loadCampaign(campaign, cacheDir);
    }

    @Override
    public void onContentLoaded(@NonNull String taskName) {
        // The task name is the campaign id used as the _tasks key, so this removal matches the put
        // in the builders.
        _contentLoaded = true;
        _tasks.remove(taskName);
        _delegate.onContentLoaded();
    }

    @Override
    public void onContentLoadingFailed(@NonNull String taskName, @NonNull FileLoader.LoadingStatus reason) {
        // Only the reason reaches the delegate, not which task failed; _contentLoaded keeps its
        // value.
        _tasks.remove(taskName);
        _delegate.onContentLoadingFailed(reason);
    }

    void removeContent(@NonNull MRGSAdvertisingCampaign campaign, @NonNull File cacheDir) {
        // _tasks is not changed here, so a task still running for this campaign keeps
        // isContentAvailable false until it reports.
        MRGSFileManager.deleteDirectory(MRGSAdvertisingUtils.getCampaignDir(cacheDir, campaign));
        _contentLoaded = false;
    }
}
