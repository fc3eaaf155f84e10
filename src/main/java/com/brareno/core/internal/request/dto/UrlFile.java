package com.brareno.core.internal.request.dto;

import java.io.File;

/** A downloaded file: the temp file it is in, and the cache name of its URL. */
public class UrlFile {
	private final File tempFile;
	private final String fileName;

	public UrlFile(File tempFile, String fileName) {
		this.tempFile = tempFile;
		this.fileName = fileName;
	}

	public File getTempFile() {
		return tempFile;
	}

	public String getFileName() {
		return fileName;
	}
}
