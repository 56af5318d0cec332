package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social SDK's SHARE_MEDIA: the platforms to sign in with or share to.
 */
public enum SHARE_MEDIA {
	QQ, QZONE, WEIXIN, FACEBOOK
}
