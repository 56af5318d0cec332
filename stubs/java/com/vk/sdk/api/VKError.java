package com.vk.sdk.api;

/**
 * Stand-in for the VK SDK's VKError: why a VK sign-in or request failed.
 */
public class VKError {

	public static final int VK_CANCELED = -102;

	public final int errorCode;

	public VKError(int errorCode) {
		this.errorCode = errorCode;
	}
}
