package com.meltara.scsp.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Small text file helpers.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * The first line of the file at path; null when it is missing or empty.
     */
    public static String readLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            // Reads only the first line. A missing file or a read error gives null, the same as an
            // empty file.
            return reader.readLine();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The shared external storage while it is mounted, else the app's own files folder.
     */
    public static File getExternalStorageDirectory(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory();
        }
        // The app's internal files folder, used when shared storage is not mounted.
        return context.getFilesDir();
    }

    /**
     * Writes content as the whole file at path, making its folders first.
     */
    public static void writeFile(String path, String content) {
        File file = new File(path);
        // mkdirs returns false when the folders already exist. Its result is ignored, and a real
        // failure shows up as a write error.
        file.getParentFile().mkdirs();
        // FileWriter truncates the file first, so content replaces what was there.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        } catch (Exception e) {
            // Errors are logged, not thrown, so callers cannot tell that a write failed.
            SLog.e(TAG, "writeFile " + path + ": " + e);
        }
    }
}
