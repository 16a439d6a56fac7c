/*
 * Gives the SDK's folders under the app's files directory, creating them as needed, and reads,
 * writes and deletes files there. Paths come back as text ending in a separator, so callers can
 * append a file name. Read and write errors are logged, not thrown: a failed read gives null, and
 * a failed write tells the caller nothing.
 */
package games.my.mrgs.utils;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The SDK's files in the app's private storage.
 */
public final class MRGSFileManager {
    private MRGSFileManager() {
    }

    /**
     * The folder of the SDK's stored records, ending with a separator.
     */
    public static String getPastboardPath() {
        // For example filesDir/mrgs_pastboard/, created if missing.
        return folder("mrgs_pastboard");
    }

    /**
     * The folder of the stored sign-in sessions.
     */
    public static String getAuthPath() {
        return folder("mrgs_auth");
    }

    public static byte[] readFile(String path) {
        return readFile(new File(path));
    }

    /**
     * The file's bytes; null when it is absent or unreadable.
     */
    public static byte[] readFile(File file) {
        final String path = file.getPath();
        // A missing path or a directory gives null without a log.
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            return in.readAllBytes();
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager: can't read " + path, e);
            return null;
        }
    }

    public static void writeFile(byte[] data, String path) {
        writeFile(data, new File(path));
    }

    public static void writeFile(byte[] data, File file) {
        final String path = file.getPath();
        // Missing parent folders are made first; an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager: can't write " + path, e);
        }
    }

    /** Deletes the directory with everything in it. */
    public static void deleteDirectory(File directory) {
        // listFiles gives null when the path is not a directory or can't be listed, and then only
        // the path itself is deleted.
        final File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Depth first, so each folder is empty before its own delete; failed deletes
                    // are not reported.
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        directory.delete();
    }

    private static String folder(String name) {
        final Context context = MRGService.getAppContext();
        final File folder = new File(context.getFilesDir(), name);
        // mkdirs runs on every call; an existing folder is kept as it is.
        folder.mkdirs();
        return folder.getAbsolutePath() + File.separator;
    }
}
