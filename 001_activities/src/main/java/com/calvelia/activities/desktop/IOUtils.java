package com.calvelia.activities.desktop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Utilities class for I/O operations.
 */
public final class IOUtils {

	/**
	 * Private constructor.
	 */
	private IOUtils() {
	}

	/**
	 * Copies file recursively, or one file in case source isn't a directory.
	 * 
	 * @param source the source file (directory if recursively).
	 * @param destinyDir the destiny directory.
	 * @throws IOException if an I/O error occurs.
	 */
	public static void copy(File source, File destinyDir) throws IOException {
		if (source.isDirectory()) {
			File destiny = new File(destinyDir, source.getName());
			destiny.mkdir();

			File[] files = source.listFiles();
			for (File file : files) {
				copy(file, destiny);
			}
		} else {
			File destiny = new File(destinyDir, source.getName());
			FileInputStream input = new FileInputStream(source);
			try {
				FileOutputStream output = new FileOutputStream(destiny);
				try {
					transfer(input, output, 32768);
				} finally {
					output.close();
				}
			} finally {
				input.close();
			}
		}
	}

	/**
	 * Deletes all entries of this directory recursively.
	 * 
	 * @param file the file.
	 * @return true if delete recursively all files, otherwise false.
	 */
	public static boolean deleteRecursively(File file) {
		return deleteRecursively(file, false);
	}

	/**
	 * Deletes all entries of this directory recursively.
	 * 
	 * @param file the file.
	 * @param ignore ignore error deleting files.
	 * @return true if delete recursively all files, otherwise false.
	 */
	public static boolean deleteRecursively(File file, boolean ignore) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File childFile : files) {
				boolean result = deleteRecursively(childFile, ignore);
				// break loop when ignore is false and failed to delete the file
				if (!result && !ignore) {
					return false;
				}
			}
		}
		return file.delete();
	}

	/**
	 * Writes to a file.
	 * 
	 * @param file the file.
	 * @param contents the contents.
	 * @throws IOException if an I/O error occurs.
	 */
	public static void write(File file, String contents) throws IOException {
		write(file, contents, false);
	}

	/**
	 * Writes to a file.
	 * 
	 * @param file the file.
	 * @param contents the contents.
	 * @param append write at end of file.
	 * @throws IOException if an I/O error occurs.
	 */
	public static void write(File file, String contents, boolean append) throws IOException {
		FileOutputStream output = new FileOutputStream(file, append);
		try {
			output.write(contents.getBytes());
			output.flush();
		} finally {
			output.close();
		}
	}

	/**
	 * Writes to a file.
	 * 
	 * @param file the file.
	 * @param contents the contents.
	 * @throws IOException if an I/O error occurs.
	 */
	public static void write(File file, byte[] contents) throws IOException {
		write(file, contents, false);
	}

	/**
	 * Writes to a file.
	 * 
	 * @param file the file.
	 * @param contents the contents.
	 * @param append write at end of file.
	 * @throws IOException if an I/O error occurs.
	 */
	public static void write(File file, byte[] contents, boolean append) throws IOException {
		FileOutputStream output = new FileOutputStream(file, append);
		try {
			output.write(contents);
			output.flush();
		} finally {
			output.close();
		}
	}

	/**
	 * Read as buffer using a default size of 1024 bytes.
	 * 
	 * @param input the input stream.
	 * @return a buffered output.
	 * @throws IOException if an I/O error occurs.
	 */
	public static StringBuffer readAsString(InputStream input) throws IOException {
		return readAsString(input, 1024);
	}

	/**
	 * Read as buffer.
	 * 
	 * @param input the input stream.
	 * @param bufferSize the size of the character buffer.
	 * @return a buffered output.
	 * @throws IOException if an I/O error occurs.
	 */
	public static StringBuffer readAsString(InputStream input, int bufferSize) throws IOException {
		StringBuffer buffer = new StringBuffer();
		char[] chars = new char[bufferSize];
		InputStreamReader reader = new InputStreamReader(input);
		int readed;
		while ((readed = reader.read(chars)) != -1) {
			buffer.append(chars, 0, readed);
		}
		return buffer;
	}

	/**
	 * Read as byte array using a default size of 1024 bytes.
	 * 
	 * @param input the input stream.
	 * @return a byte array.
	 * @throws IOException if an I/O error occurs.
	 */
	public static byte[] readAsByteArray(InputStream input) throws IOException {
		return readAsByteArray(input, 1024);
	}

	/**
	 * Read as byte array.
	 * 
	 * @param input the input stream.
	 * @param bufferSize the size of the byte buffer.
	 * @return a byte array.
	 * @throws IOException if an I/O error occurs.
	 */
	public static byte[] readAsByteArray(InputStream input, int bufferSize) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[bufferSize];
		int readed;
		while ((readed = input.read(bytes)) != -1) {
			buffer.write(bytes, 0, readed);
		}
		return buffer.toByteArray();
	}

	/**
	 * Transfer input stream data into the output stream. Use a default buffer size of 1024 bytes.
	 * 
	 * @param input the input stream.
	 * @param output the output stream.
	 * @throws IOException if an I/O error occurs.
	 */
	public static void transfer(InputStream input, OutputStream output) throws IOException {
		transfer(input, output, 1024);
	}

	/**
	 * Transfer input stream data into the output stream.
	 * 
	 * @param input the input stream.
	 * @param output the output stream.
	 * @param bufferSize the size of the byte buffer.
	 * @throws IOException if an I/O error occurs.
	 */
	public static void transfer(InputStream input, OutputStream output, int bufferSize) throws IOException {
		byte[] bytes = new byte[bufferSize];
		int readed;
		while ((readed = input.read(bytes)) != -1) {
			output.write(bytes, 0, readed);
		}
		output.flush();
	}
}
