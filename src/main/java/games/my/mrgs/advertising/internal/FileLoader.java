/*
 * Downloads a campaign's files on a given executor and hands the outcome back through a delegate.
 * A LoadingTask works through its Jobs in order, streaming each URL into its destination file
 * while computing an MD5 of the same bytes. It stops at the first failure and deletes that file.
 * ZipLoadingTask first does the same, then unpacks each downloaded file as a zip archive into that
 * file's own directory.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a campaign's files into the cache. A task reports once, on the UI thread, by its name.
 */
final class FileLoader {
    private FileLoader() {
    }

    interface FileLoadingDelegate {
        void onContentLoaded(@NonNull String taskName);

        void onContentLoadingFailed(@NonNull String taskName, @NonNull LoadingStatus reason);
    }

    /**
     * load produces only NETWORK_ERROR, INVALID_HASH and INVALID_ARCHIVE; the other values are
     * used by callers.
     */
    enum LoadingStatus {INVALID_LINK, INVALID_REQUEST, NETWORK_ERROR, INVALID_HASH, INVALID_ARCHIVE}

    /**
     * One file to fetch. hash is the expected MD5 in hex, compared without regard to case, and the
     * check is skipped when checkHashDisabled is true.
     */
    static class Job {
        final String url;
        final File destination;
        final String hash;
        final boolean checkHashDisabled;

        Job(String url, File destination, String hash, boolean checkHashDisabled) {
            this.url = url;
            this.destination = destination;
            this.hash = hash;
            this.checkHashDisabled = checkHashDisabled;
        }
    }

    static class LoadingTask {
        private final String name;
        final ArrayList<Job> jobs;
        private final FileLoadingDelegate delegate;

        LoadingTask(String name, ArrayList<Job> jobs, FileLoadingDelegate delegate) {
            this.name = name;
            this.jobs = jobs;
            this.delegate = delegate;
        }

        void executeOnExecutor(Executor executor) {
            // The downloads run on the executor, so network and disk work stay off the caller's
            // thread; only the delegate call moves to the UI thread.
            executor.execute(() -> {
                final LoadingStatus failure = load();
                MRGSThreadUtil.runOnUiThread(() -> {
                    if (failure == null) {
                        delegate.onContentLoaded(name);
                    } else {
                        delegate.onContentLoadingFailed(name, failure);
                    }
                });
            });
        }

        /**
         * @return null when every file is in place, else why one is not
         */
        LoadingStatus load() {
            // Jobs run one after another. When one fails, files from the jobs before it stay on
            // disk and only the failing file is deleted.
            for (Job job : jobs) {
                try {
                    final HttpURLConnection connection = (HttpURLConnection) new URL(job.url).openConnection();
                    // Any status other than 200 is thrown as an IOException, so the catch below
                    // reports it as NETWORK_ERROR and deletes the file.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("code: " + connection.getResponseCode());
                    }
                    final MessageDigest md5 = MessageDigest.getInstance("MD5");
                    // The digest is fed exactly the bytes that are written, so it describes the
                    // file on disk. Both streams are closed before the hash is compared.
                    try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(job.destination)) {
                        final byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            md5.update(buffer, 0, read);
                            out.write(buffer, 0, read);
                        }
                    }
                    // Case is ignored, so an expected "AB12…" matches a digest printed as "ab12…".
                    // A null expected hash never matches unless the check is disabled.
                    if (!job.checkHashDisabled && !toHex(md5.digest()).equalsIgnoreCase(job.hash)) {
                        MRGSLog.error("MRGSAdvertising: wrong hash of " + job.url);
                        job.destination.delete();
                        return LoadingStatus.INVALID_HASH;
                    }
                } catch (Exception e) {
                    MRGSLog.error("MRGSAdvertising: can't load " + job.url + ": " + e);
                    job.destination.delete();
                    // Every other exception, such as a malformed URL or a failed write, is also
                    // reported as NETWORK_ERROR.
                    return LoadingStatus.NETWORK_ERROR;
                }
            }
            return null;
        }

        private static String toHex(byte[] bytes) {
            final StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // %02x pads each byte to two lowercase digits, which gives 32 characters for an
                // MD5 digest.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
    }

    /**
     * Also unpacks the archive into its directory, where the playable's index.html ends up.
     */
    static class ZipLoadingTask extends LoadingTask {
        ZipLoadingTask(String name, ArrayList<Job> jobs, FileLoadingDelegate delegate) {
            super(name, jobs, delegate);
        }

        @Override
        LoadingStatus load() {
            // Nothing is unpacked unless every download succeeded and passed its hash check.
            final LoadingStatus failure = super.load();
            if (failure != null) {
                return failure;
            }
            for (Job job : jobs) {
                // Entries are unpacked next to the archive: entry a/b.html of /cache/c/x.zip
                // becomes /cache/c/a/b.html. The archive itself is kept.
                final File dir = job.destination.getParentFile();
                try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(job.destination))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        final File file = new File(dir, entry.getName());
                        // Directory entries are created with mkdirs. For file entries, readAll
                        // stops at the end of the current entry, because ZipInputStream ends each
                        // entry's stream there.
                        if (entry.isDirectory()) {
                            file.mkdirs();
                        } else {
                            MRGSFileManager.writeFile(readAll(zip), file);
                        }
                    }
                } catch (IOException e) {
                    MRGSLog.error("MRGSAdvertising: can't unpack " + job.url + ": " + e);
                    // Unlike a failed download, a failed unpack leaves the archive and any entries
                    // already written in place.
                    return LoadingStatus.INVALID_ARCHIVE;
                }
            }
            return null;
        }

        /**
         * Reads the current zip entry fully into memory, so the whole entry is held at once before
         * it is written.
         */
        private static byte[] readAll(InputStream in) throws IOException {
            final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
