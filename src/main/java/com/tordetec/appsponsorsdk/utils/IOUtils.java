/*
 * Reads a stream to its end, as bytes or as UTF-8 text; neither method closes it.
 */
package com.tordetec.appsponsorsdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

	/**
	 * Reads the whole stream as UTF-8 text.
	 */
	public static String toString(InputStream is) throws IOException {
		return new String(toByteArray(is), "UTF-8");
	}

	/**
	 * Reads the whole stream.
	 */
	public static byte[] toByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 only at the end; a zero-length read just loops again.
		while ((n = is.read(buffer)) >= 0) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
