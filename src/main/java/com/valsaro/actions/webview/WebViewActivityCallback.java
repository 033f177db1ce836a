/*
 * Wraps a WebViewActivity reference as the BaseStatisticsDataSource that initComponents gives to
 * CookieWatcher.
 */
package com.valsaro.actions.webview;

import app.auth.BaseStatisticsDataSource;

public final class WebViewActivityCallback implements BaseStatisticsDataSource {

	public final WebViewActivity activity;

	public WebViewActivityCallback(WebViewActivity activity)
	{
		this.activity = activity;
	}
}
