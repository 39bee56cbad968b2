/*
 * Pairs a file with a display name, using "unknown.apk" when the given name is null.
 */
package quavero.appsshare;

import java.io.File;

public class FileItem {
    File file;
    String fileName;

    public FileItem(File file, String fileName) {
        this.fileName = "unknown.apk";
        this.file = file;
        if (fileName != null) {
            this.fileName = fileName;
        }
    }
}
