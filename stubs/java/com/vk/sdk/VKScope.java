package com.vk.sdk;

/**
 * Stand-in for the VK SDK's VKScope: the permission names a VK sign-in asks for.
 */
public class VKScope {

	public static final String FRIENDS = "friends";
	public static final String WALL = "wall";
	public static final String PHOTOS = "photos";
	public static final String NOHTTPS = "nohttps";
}
