/*
 * Downloads an absolute URL into a new temp file in the cache's temp directory and pairs the file
 * with the name Cache.getCacheFileName gives for that URL.
 */
package com.brareno.core.internal.request;

import com.brareno.core.internal.request.dto.UrlFile;
import com.brareno.core.internal.util.Cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/** Downloads an absolute URL into a temp file. */
public class UrlFileGetRequest extends UrlRequest<UrlFile, File> {
	private final String url;

	public UrlFileGetRequest(String url) {
		this.url = url;
	}

	@Override
	protected HttpUriRequest build(String baseUrl) {
		return new HttpGet(url);
	}

	@Override
	protected File read(HttpEntity entity) throws IOException {
		File file = File.createTempFile("download", ".tmp", Cache.getTmpDir());
		OutputStream out = new FileOutputStream(file);
		// The stream is closed even if copying fails; the partly written file stays on disk.
		try {
			entity.writeTo(out);
		} finally {
			out.close();
		}
		return file;
	}

	@Override
	protected UrlFile convert(File raw) {
		return new UrlFile(raw, Cache.getCacheFileName(url));
	}
}
