/*
 * Unpacks a zip file into a folder and packs named files of a folder into a zip, both through one
 * shared buffered copy.
 */
package com.talk51.afast.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	/**
	 * Extracts every entry of the zip under dir.
	 */
	public static void unzip(String zipPath, String dir) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				File out = new File(dir, entry.getName());
				// Canonical paths resolve "..", so an entry named "../x" lands outside dir, fails
				// the prefix test and stops extraction with an IOException.
				String base = new File(dir).getCanonicalPath();
				String path = out.getCanonicalPath();
				// The separator is appended so that a sibling such as "/data/out2" is not taken as
				// inside "/data/out".
				if (!path.equals(base) && !path.startsWith(base + File.separator)) {
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					// Entries can come without their folder entries, so the parent folders are
					// made before each file is written.
					out.getParentFile().mkdirs();
					try (OutputStream os = new FileOutputStream(out)) {
						copy(in, os);
					}
				}
			}
		}
	}

	/**
	 * Writes the named files of dir into the zip, each under its name.
	 */
	public static void zip(File zipFile, File dir, String[] names) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (String name : names) {
				// Entry names are the names as given, so a name with slashes keeps that folder
				// path inside the zip.
				out.putNextEntry(new ZipEntry(name));
				try (InputStream in = new FileInputStream(new File(dir, name))) {
					copy(in, out);
				}
				out.closeEntry();
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		// Copies in 8 KB chunks until read returns -1 at the end of the stream; neither stream is
		// closed here.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
	}
}
