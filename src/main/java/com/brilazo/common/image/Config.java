package com.brilazo.common.image;

/**
 * Settings of the image loader.
 */
public class Config {
	/** Turns on debug logging of cache hits and downloads. */
	public static boolean DEBUG = false;
}
