/*
 * Saves a stream to a named file under a directory, creating the directory when it is missing.
 */
package me.welvelor.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadAndDownloadFile {

    public static void SaveFileFromInputStream(InputStream in, String path, String fileName) throws IOException {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        // The caller's stream is closed afterwards, and an existing file with the same name is
        // overwritten.
        try (InputStream stream = in) {
            Files.copy(stream, new File(dir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
