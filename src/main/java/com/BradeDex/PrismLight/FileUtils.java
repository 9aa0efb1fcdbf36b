/*
 * Holds fixed sets of file-name extensions grouped by kind, and copies every byte from one stream
 * to another through buffered wrappers, returning how many bytes were copied.
 */
package com.BradeDex.PrismLight;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Class dedicated to file system operations.
 *
 */
public final class FileUtils {
	/**
	 * Entries are lowercase with no leading dot, and HashSet lookups are exact, so "JPG" or ".jpg"
	 * would not match.
	 */
	public final static Set<String> documentExtensions = new HashSet<String>(Arrays.asList("txt", "doc", "docx", "log",
			"msg", "pages", "rtf", "wpd", "wps"));

	public final static Set<String> imageExtensions = new HashSet<String>(Arrays.asList("jpg", "jpeg", "png", "gif",
			"yuv", "bmp", "gif", "psd", "thm", "tif", "tiff"));

	public final static Set<String> videoExtensions = new HashSet<String>(Arrays.asList("mp4", "avi", "mpg", "mpeg",
			"mov", "flv", "3gp", "3g2", "asf", "asx", "rm", "swf", "vob", "wmv"));

	public final static Set<String> audioExtensions = new HashSet<String>(Arrays.asList("mp3", "ogg", "wav", "aac",
			"aif", "iff", "m3u", "mid", "mpa", "ra", "wma"));

	public final static Set<String> archiveExtensions = new HashSet<String>(Arrays.asList("zip", "gzip", "7z", "deb",
			"gz", "pkg", "rar", "sit", "sitx", "zipx"));

	public final static int copyStream(InputStream srcStream, OutputStream destStream) throws IOException {
		// The result stays -1 only when either stream is null; otherwise counting starts at 0, so
		// an empty source returns 0.
		int totalBytes = -1;

		if (srcStream != null && destStream != null) {
			// A stream that is already buffered is used as it is, which avoids a second buffer
			// layer.
			InputStream safeSrcStream = srcStream instanceof BufferedInputStream ? srcStream
					: new BufferedInputStream(srcStream);

			OutputStream safeDestStream = destStream instanceof BufferedOutputStream ? destStream
					: new BufferedOutputStream(destStream);

			totalBytes = 0;
			byte[] byteBuffer = new byte[8 * 1024];
			int bytes;

			while ((bytes = safeSrcStream.read(byteBuffer, 0, byteBuffer.length)) > 0) {
				totalBytes += bytes;
				safeDestStream.write(byteBuffer, 0, bytes);
			}

			// Without this flush, bytes still held in a BufferedOutputStream wrapper made here
			// would never reach destStream; neither stream is closed here.
			safeDestStream.flush();
		}

		return totalBytes;
	}
}
