/*
 * Static helpers that read and write whole text files as UTF-8; try-with-resources closes each
 * stream even when a read or write throws.
 */
package com.bytedance.crash.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /**
     * Returns the whole file as UTF-8 text.
     */
    public static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding only after all bytes are in keeps a multibyte character that is split
            // across two 8192-byte reads intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes text as UTF-8, after the existing content when append is true.
     */
    public static void writeFile(File file, String text, boolean append) throws IOException {
        // With append false the file is truncated; a missing file is created, but a missing parent
        // directory makes the constructor throw FileNotFoundException.
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
