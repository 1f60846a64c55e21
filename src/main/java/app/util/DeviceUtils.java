/*
 * Device and file helpers: the three getters return the build's brand, model and Android release,
 * and zipFiles packs a folder's files into one archive, reading them through listFilesSortedByTime
 * so the entries appear newest first.
 */
package app.util;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DeviceUtils {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The files of dir, newest first; none when dir cannot be listed.
     */
    public static File[] listFilesSortedByTime(String dir) {
        File[] files = new File(dir).listFiles();
        // listFiles gives null when the path is not a directory or cannot be read, so callers get
        // an empty array instead.
        if (files == null) {
            return new File[0];
        }
        // Newest first: b is compared to a, so a file changed later sorts ahead of an older one.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files;
    }

    /**
     * Writes the files directly in srcDir into a new zip file at zipPath.
     */
    public static void zipFiles(String srcDir, String zipPath) throws IOException {
        byte[] buffer = new byte[8192];
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File file : listFilesSortedByTime(srcDir)) {
                // Subfolders are skipped, and each entry carries only the file name, so the
                // archive is flat.
                if (!file.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
            }
        }
    }
}
