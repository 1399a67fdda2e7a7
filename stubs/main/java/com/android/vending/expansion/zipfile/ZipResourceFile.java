// Replacement for the APK-expansion zip library's ZipResourceFile, which no registry here serves:
// a small working one with only what MPMP calls. Apache Commons Compress reads the zip.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZipResourceFile {
	private final File zipFile;
	private final Map<String, ZipArchiveEntry> entries = new LinkedHashMap<>();

	/** @throws IOException when the zip can't be opened or read */
	public ZipResourceFile(String zipFileName) throws IOException {
		zipFile = new File(zipFileName);
		try (ZipFile zip = ZipFile.builder().setFile(zipFile).get()) {
			for (ZipArchiveEntry entry : Collections.list(zip.getEntries()))
				entries.put(entry.getName(), entry);
		}
	}

	/**
	 * The entry's bytes inside the zip file, so that a player reads them in place. Null when there
	 * is no such entry, or when it is compressed and has no bytes to read in place.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		ZipArchiveEntry entry = entries.get(assetPath);
		if (entry == null || entry.getMethod() != ZipArchiveEntry.STORED)
			return null;
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry.getDataOffset(), entry.getSize());
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Gives Commons Compress entries in this stub, where the library's own returns its ZipEntryRO
	 * objects.
	 */
	public ZipArchiveEntry[] getAllEntries() {
		return entries.values().toArray(new ZipArchiveEntry[0]);
	}
}
