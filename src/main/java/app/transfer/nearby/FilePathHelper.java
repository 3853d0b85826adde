package app.transfer.nearby;

import java.io.File;

/**
 * Path of a received file inside the receive folder.
 */
public class FilePathHelper {
    public static String buildPath(String dir, String fileName) {
        return new File(dir, fileName).getPath();
    }
}
