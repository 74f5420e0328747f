package com.mivorio.dev315366.app311103;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

    /**
     * Reads the whole file into memory, up to maxSize, before returning. A null path gives null
     * instead of a stream.
     */
    static ByteArrayInputStream openFileStream(String path, int maxSize) throws IOException {
        if (path != null) {
            // load the file into a byte array then open it as a ByteArrayInputStream
            try (FileInputStream input = new FileInputStream(path)) {
                return new ByteArrayInputStream(readStream(input, maxSize));
            }
        }
        else {
            return null;
        }
    }

    /**
     * A null path gives "" and file: URLs come back unchanged. Other paths are joined to the
     * folder of referenceFilePath, so "a.mp3" with "/sdcard/list.m3u" gives "/sdcard/a.mp3"; without
     * such a folder the path comes back unchanged.
     */
    public static String resolvePath(String path, String referenceFilePath) {
        if (path == null) return "";

        if (isFileUrl(path)) {
            return path;
        } else {
            // get the offset of the last path separator if referenceFilePath is not null
            int referencePathOffset = referenceFilePath != null ? referenceFilePath.lastIndexOf(File.separator) : -1;

            // get the reference path from referenceFilePath
            String referencePath = referencePathOffset > 0
                    ? referenceFilePath.substring(0, referencePathOffset)
                    : "";

            // append the reference path to the relative path if the reference path isn't empty
            return (referencePath != null && referencePath.length() > 0)
                    ? referencePath + File.separator + path
                    : path;
        }
    }

    /**
     * Read-only media counts as available here. isStorageMounted accepts only the writable mounted
     * state.
     */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isFileUrl(String path) {
        // The length check keeps substring(0, 5) in range, and the scheme match ignores case.
        return path != null && path.length() > 4 && "file:".equalsIgnoreCase(path.substring(0, 5));
    }

    public static boolean fileExists(String path) {
        boolean exists = false;
        if (path != null && path.length() > 0) {
            path = path.replaceFirst("file://", "/");
            final File file = new File(path);
            exists = file.exists();
        }
        return exists;
    }

    /**
     * A null dir gives just the separator. An empty dir comes back as "", because lastIndexOf's -1
     * equals length - 1.
     */
    public static String withTrailingSeparator(String dir) {
        return dir != null
                ? dir.lastIndexOf(File.separatorChar) == dir.length() - 1
                    ? dir
                    : dir + File.separator
                : File.separator;
    }

    /**
     * A maxSize of 0 or less reads to the end. The limit is checked after each chunk, so up to
     * 8191 bytes past maxSize can be kept. The stream is not closed here.
     */
    static byte[] readStream(final InputStream input, int maxSize) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();


        byte[] bytes = new byte[8192];

        int bytesRead = 0;

        // read bytes from the input stream
        while ((bytesRead = input.read(bytes)) != -1) {

            // write bytes read  to the buffer
            baos.write(bytes, 0, bytesRead);

            // if a maximum size is required, check the baos buffer for the maximum size
            if (maxSize > 0 && baos.size() >= maxSize) {
                break;
            }
        }

        return baos.toByteArray();
    }

}
