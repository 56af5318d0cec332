package com.vk.sdk.api;

/**
 * Stand-in for the VK SDK's VKApiConst: request parameter names.
 */
public class VKApiConst {

	public static final String FIELDS = "fields";
}
