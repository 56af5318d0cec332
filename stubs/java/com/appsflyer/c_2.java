package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK's AppsFlyerConversionListener: the callbacks the app implements;
 * the stand-in SDK never calls them.
 */
public interface c_2 {

	/** onInstallConversionDataLoaded */
	void a(Map<String, String> conversionData);

	/** onAppOpenAttribution */
	void b(Map<String, String> attributionData);

	/** A conversion or attribution failure. */
	void a(String errorMessage);

	/** A conversion or attribution failure. */
	void b(String errorMessage);
}
