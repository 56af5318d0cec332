/*
 * Reads an input stream to its end in 1 KB chunks and returns all bytes, closing the stream even
 * when reading throws.
 */
package com.telnorix.perdateenhance.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 *
 *-------------------------------------------
 *               流数据处理类
 *-------------------------------------------
 */

public class StreamUtils {

	public static byte[] readStreamBytes(InputStream fin) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int readSize = -1;
		byte[] buffer = new byte[1024];
		try {
			while ((readSize = fin.read(buffer)) != -1) {
				// Only readSize bytes are copied, so a short last read adds no stale buffer data.
				bout.write(buffer, 0, readSize);
			}
		} finally {
			fin.close();
		}
		bout.flush();
		return bout.toByteArray();
	}
}
