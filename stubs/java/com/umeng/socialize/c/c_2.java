package com.umeng.socialize.c;

/**
 * Stand-in for the Umeng social SDK's SHARE_MEDIA under its obfuscated name (WelActivity): the
 * same platforms, matched to SHARE_MEDIA by name.
 */
public enum c_2 {
	QQ, WEIXIN, FACEBOOK
}
