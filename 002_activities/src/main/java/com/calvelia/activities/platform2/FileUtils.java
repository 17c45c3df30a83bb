package com.calvelia.activities.platform2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Contains functions for common file operations
 * <p/>
 * Usage: Utilities for read/write/recursive-delete and stream copy
 * <p/>
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class FileUtils {

    /**
     * Deletes a file or directory. If the file or directory is a folder, it'll
     * recursively delete the files inside the directory, before deleting the
     * given path.
     *
     * @param file      The file or directory to delete
     * @param forceMode True to not stop if everything couldn't be deleted
     * @return True if everything was deleted, False if we encountered a problem
     */
    public static boolean deleteRecursively(File file, boolean forceMode) {
        // A symbolic link to a directory is removed as a link, and the files it points to are left
        // alone.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            // Null means the directory could not be listed, so nothing is deleted.
            if (children == null) {
                return false;
            }
            for (File child : children) {
                // With forceMode the loop keeps going past children that fail. The final delete
                // then still fails while any child remains, so the result is false.
                if (!deleteRecursively(child, forceMode) && !forceMode) {
                    return false;
                }
            }
        }
        // Returns false for a path that does not exist.
        return file.delete();
    }

    /**
     * Writes the string to a file
     *
     * @param file    File to write to
     * @param content String to write
     * @throws IOException If error encountered saving the string to the file
     */
    public static void writeString(File file, String content) throws IOException {
        writeString(file, content, false);
    }

    /**
     * Writes the string to a file
     *
     * @param file    File to write to
     * @param content String to write
     * @throws IOException If error encountered saving the string to the file
     */
    public static void writeString(File file, String content, boolean append) throws IOException {
        // With append false an existing file is truncated; a missing file is created.
        FileOutputStream fos = new FileOutputStream(file, append);
        try {
            // Encodes with the platform default charset.
            fos.write(content.getBytes());
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * Writes the bytes to a file
     *
     * @param file  File to write to
     * @param bytes Bytes to write
     * @throws IOException If error encountered saving the bytes to the file
     */
    public static void writeBytes(File file, byte[] bytes) throws IOException {
        writeBytes(file, bytes, false);
    }

    /**
     * Writes the bytes to a file
     *
     * @param file  File to write to
     * @param bytes Bytes to write
     * @throws IOException If error encountered saving the bytes to the file
     */
    public static void writeBytes(File file, byte[] bytes, boolean append) throws IOException {
        FileOutputStream fos = new FileOutputStream(file, append);
        try {
            fos.write(bytes);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * Consume the input stream and return the string result
     *
     * @param in Input stream to read
     * @return Buffer containing the contents
     * @throws IOException If there's an error reading from the stream
     */
    public static StringBuffer readString(InputStream in) throws IOException {
        return readString(in, 1024);
    }

    /**
     * Consume the input stream and return the string result
     *
     * @param in         Input stream to read
     * @param bufferSize Buffer size to use when reading the input stream
     * @return Buffer containing the contents
     * @throws IOException If there's an error reading from the stream
     */
    public static StringBuffer readString(InputStream in, int bufferSize) throws IOException {
        StringBuffer sb = new StringBuffer();

        char[] buffer = new char[bufferSize];
        // Decodes with the platform default charset. The stream is read to its end but not closed;
        // the caller owns it.
        InputStreamReader reader = new InputStreamReader(in);
        int bytesRead;

        // The count is in chars, not bytes. bufferSize must be positive: a zero-length buffer
        // reads 0 each time and never reaches -1.
        while ((bytesRead = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, bytesRead);
        }

        return sb;
    }

    /**
     * Consume the input stream and return the byte array result
     *
     * @param in Input stream to read
     * @return Buffer containing the contents
     * @throws IOException If there's an error reading from the stream
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        return readBytes(in, 1024);
    }

    /**
     * Consume the input stream and return the byte array result
     *
     * @param in         Input stream to read
     * @param bufferSize Buffer size to use when reading the input stream
     * @return Buffer containing the contents
     * @throws IOException If there's an error reading from the stream
     */
    public static byte[] readBytes(InputStream in, int bufferSize) throws IOException {
        // As in readString, in is read to its end but not closed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[bufferSize];
        int bytesRead;

        // bufferSize must be positive for this loop to reach the end of the stream.
        while ((bytesRead = in.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }

        return baos.toByteArray();
    }

    /**
     * Copy the input stream to the output stream
     *
     * @param in  Input stream to read
     * @param out Output stream to write to
     * @throws IOException If there's an error during transfer
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        copyStream(in, out, 1024);
    }

    /**
     * Copy the input stream to the output stream
     *
     * @param in         Input stream to read
     * @param out        Output stream to write to
     * @param bufferSize Buffer size to use when reading the input stream
     * @throws IOException If there's an error during transfer
     */
    public static void copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
        // Neither stream is closed; out is only flushed after the last chunk.
        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
        out.flush();
    }

}
