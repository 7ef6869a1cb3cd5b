/*
 * Two static helpers stream a file in 4096-byte blocks, one into a UTF-8 string and one into a
 * single-entry zip archive. Every stream they open is closed in a finally block, even when reading
 * or writing fails.
 */
package com.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File reading and zipping.
 */
public class FileUtils {

    /**
     * The whole file as UTF-8 text.
     */
    public static String readFileContent(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding waits until all bytes are collected, so a multi-byte character split across
            // two buffer reads is still decoded whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Writes a zip archive holding src as its one entry (under src's name), replacing zip.
     */
    public static void zipFile(File src, File zip) throws IOException {
        // FileOutputStream truncates an existing zip file before the entry is written.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            out.putNextEntry(new ZipEntry(src.getName()));
            InputStream in = new FileInputStream(src);
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            out.closeEntry();
        } finally {
            out.close();
        }
    }
}
