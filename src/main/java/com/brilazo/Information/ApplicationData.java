package com.brilazo.Information;

/**
 * Application-wide settings.
 */
public class ApplicationData {
	/** Target width and height, in pixels, that an uploaded picture is downsampled to. */
	public static final int UPLOAD_PIC_SIZE = 800;
	/** Smaller size tried when decoding at UPLOAD_PIC_SIZE runs out of memory. */
	public static final int UPLOAD_PIC_LOW_QUALITY_SIZE = 480;
}
