/*
 * Helpers for files the game downloads: unZipFiles writes each entry of an archive under a folder,
 * creating the folders it needs.
 */
package com.netease.stzb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** File helpers for the game's downloads. */
public class Utils {
	/**
	 * Extracts every entry of zip under destDir, making folders as needed. A bad archive throws IOException.
	 */
	public static void unZipFiles(File zip, String destDir) throws IOException {
		File dest = new File(destDir);
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			byte[] buf = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are taken relative to dest, so "a/b.txt" lands at dest/a/b.txt.
				File out = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					mkdirs(out);
					continue;
				}
				// Parent folders are made even when the archive lists no directory entry for them.
				mkdirs(out.getParentFile());
				InputStream in = zipFile.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					// read returns -1 at the end of the entry, which ends the copy.
					while ((n = in.read(buf)) > 0) {
						os.write(buf, 0, n);
					}
				} finally {
					os.close();
					in.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}

	private static void mkdirs(File dir) throws IOException {
		// mkdirs gives false for a folder that already exists, so that case is checked first and
		// is not an error.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("can't make " + dir);
		}
	}
}
