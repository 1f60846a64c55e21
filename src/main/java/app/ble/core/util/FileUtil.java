package app.ble.core.util;

import java.io.File;

public class FileUtil {

    /**
     * Creates the directory and its missing parents; an existing one is left as it is.
     */
    public static void createDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
