/*
 * Rewrites a request by deleting every match of the configured regular expressions from its URI
 * and from the text form of its headers, then building a new ConnectionCallback from the original
 * method, the filtered URI and the filtered headers. Patterns run in array order, each replaceAll
 * working on the output of the one before. The pattern arrays and the canned response are plain
 * bean properties with no checks.
 */
package com.velledex.common.config;

import app.headers.ConnectionCallback;

import java.text.ParseException;

public class CachedRequestFilterConfig extends RequestMatcherConfig implements CachedRequestFilterAPI {
	private static final long serialVersionUID = -5651483664227808426L;

	private WriteRequestConfig.WriteResponseConfig cannedResponse;
	
	private String[] filterHeaderPatterns;

	private String[] filterUrlPatterns;

	@Override
	public ConnectionCallback apply(ConnectionCallback callback) throws ParseException {
		String url = filterUrl(callback.getRequestLine().getUri());
		// Headers are flattened with toString before filtering, so header patterns must match that
		// text form rather than individual header entries.
		String headers = filterHeaders(callback.getHeaders().toString());

		ConnectionCallback newCallback = new ConnectionCallback(callback.getRequestLine().getMethod(), url, headers, null);
		return newCallback;
	}

	/**
	 * A null pattern array or null input returns the input unchanged, as does an empty array; a
	 * malformed pattern makes replaceAll throw PatternSyntaxException.
	 */
	public String filterHeaders(String headers) {
		if (filterHeaderPatterns == null || headers == null) {
			return headers;
		}

		for (int i = 0; i < filterHeaderPatterns.length; i++) {
			headers = headers.replaceAll(filterHeaderPatterns[i], "");
		}
		return headers;
	}

	public String filterUrl(String url) {
		if (filterUrlPatterns == null || url == null) {
			return url;
		}

		for (int i = 0; i < filterUrlPatterns.length; i++) {
			url = url.replaceAll(filterUrlPatterns[i], "");
		}
		return url;
	}

	public WriteRequestConfig.WriteResponseConfig getCannedResponse() {
		return cannedResponse;
	}

	public String[] getFilterHeaderPatterns() {
		return filterHeaderPatterns;
	}

	public String[] getFilterUrlPatterns() {
		return filterUrlPatterns;
	}

	public void setCannedResponse(WriteRequestConfig.WriteResponseConfig cannedResponse) {
		this.cannedResponse = cannedResponse;
	}

	public void setFilterHeaderPatterns(String[] filterHeaderPatterns) {
		this.filterHeaderPatterns = filterHeaderPatterns;
	}

	public void setFilterUrlPatterns(String[] filterUrlPatterns) {
		this.filterUrlPatterns = filterUrlPatterns;
	}

}
