package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK's AppsFlyerConversionListener: the callbacks the app implements;
 * the stand-in SDK never calls them.
 */
public interface AppsFlyerConversionListener {

	void onInstallConversionDataLoaded(Map<String, String> conversionData);

	void onAppOpenAttribution(Map<String, String> attributionData);

	void onInstallConversionFailure(String errorMessage);

	void onAttributionFailure(String errorMessage);
}
