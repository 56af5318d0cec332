package com.telnorix.perdateenhance.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields and files for HttpClient.post, kept in the order they were put.
 */
public class RequestParams {

	final Map<String, String> params = new LinkedHashMap<String, String>();
	final Map<String, File> files = new LinkedHashMap<String, File>();

	public RequestParams() {
	}

	/** Starts with a copy of source. */
	public RequestParams(Map<String, String> source) {
		params.putAll(source);
	}

	public void put(String key, String value) {
		params.put(key, value);
	}

	/** Adds a file; the request then goes as multipart/form-data. */
	public void put(String key, File file) throws FileNotFoundException {
		if (!file.exists()) {
			throw new FileNotFoundException(file.getPath());
		}
		files.put(key, file);
	}
}
