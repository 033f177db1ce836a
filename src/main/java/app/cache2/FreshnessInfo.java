/*
 * Decides, once at construction, whether a cached response may be served without revalidation, and
 * keeps the header values behind that choice. The constructor reads Cache-Control, Expires, ETag
 * and Last-Modified from the response and Cache-Control from the request, then settles which
 * max-age to use. It then either stops early on a directive or gets a lifetime from
 * computeFreshnessLifetime and compares it with the age from computeAge. computeFreshnessLifetime
 * also records expiresTime, responseDate, lastModifiedTime and usedHeuristic as side effects, so
 * those fields stay 0 or false when its branch is not reached.
 */
package app.cache2;

import app.account.Account2;
import app.headers.ConnectionCallback;
import app.headers.Headers2;
import app.headers.Headers2.HeaderName;
import app.headers.HttpDate;
import app.headers.HttpResponse;
import app.session.SessionRevalidator;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public class FreshnessInfo {
	
	public final static Logger log = MoboLogger.INSTANCE.getLogger(FreshnessInfo.class.getSimpleName());
	/**
	 * Field initialisers run before the constructor body, so this is ready when
	 * computeFreshnessLifetime reads it during construction.
	 */
	public final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
	
	public long expiresTime = 0L;
	public long responseDate = 0L;
	public long lastModifiedTime = 0L;
	public boolean usedHeuristic = false;
	public final CacheFlags cacheControl;
	public final String expires;
	public final String etag;
	public final String lastModified;
	public final boolean validatorsPresent;
	/**
	 * When non-null, this replaces the response max-age and turns off the no-cache,
	 * must-revalidate and private checks.
	 */
	public final Long overrideMaxAge;
	public final String maxAgeValue;
	public final boolean noCache;
	public final boolean mustRevalidate;
	public final Account2 account;
	public final String url;
	/**
	 * Final; each path through the constructor assigns it exactly once.
	 */
	public final boolean fresh;
	
	public FreshnessInfo(ConnectionCallback request, HttpResponse response, CacheFlags cacheControl, 
			long responseTime, Account2 account, String url, 
			Long overrideMaxAge, AppConfig appConfig, boolean serverChecked, SessionRevalidator revalidator) {	
		this.cacheControl = cacheControl;
		this.expires = response.getHeaders().getFirst(Headers2.HeaderName.EXPIRES);
		this.etag = response.getHeaders().getFirst(Headers2.HeaderName.ETAG);
		this.lastModified = response.getHeaders().getFirst(Headers2.HeaderName.LAST_MODIFIED);
		// Expires counts as a validator here along with ETag and Last-Modified, so an Expires-only
		// response reports hasValidators true.
		this.validatorsPresent = expires != null || etag != null || lastModified != null;
		this.overrideMaxAge = overrideMaxAge;		
		if( overrideMaxAge != null)	{
			if (log.isDebugEnabled()) {
				log.debug("overrideMaxAge=" + overrideMaxAge.longValue());
			}
		}
		String responseMaxAge = null;
		boolean isNoCache = false;
		boolean isMustRevalidate = false;
		String responseSMaxAge = null;
		String responseCacheControl = response.getHeaders().getFirst(HeaderName.CACHE_CONTROL);
		
		if( responseCacheControl != null ) {
			String[] values = responseCacheControl.split(",");
			
			for (String sCacheControl : values) {
				sCacheControl = sCacheControl.trim();

				// Directive names match case-insensitively and the value is everything after the
				// first '='. A later directive of the same name replaces an earlier one:
				// "max-age=60, max-age=120" leaves 120.
				if (sCacheControl.matches("(?i)max-age.*")
						&& sCacheControl.indexOf('=') != -1) {
					responseMaxAge = sCacheControl.substring(sCacheControl.indexOf('=') + 1);
				} else if (sCacheControl.matches("(?i)no-cache")) {
					isNoCache = true;
				} else if (sCacheControl.matches("(?i)must-revalidate")) {
					isMustRevalidate = true;
				} else if (sCacheControl.matches("(?i)s-maxage.*")
						&& sCacheControl.indexOf('=') != -1) {
					responseSMaxAge = sCacheControl.substring(sCacheControl.indexOf('=') + 1);
				}

			}
		}
		
		String requestMaxAge = null;
		String requestMinFresh = null;
		boolean requestMaxStaleValPresent = false;
		String requestMaxStale = null;

		String requestCacheControl = request.getHeaders().getFirst(HeaderName.CACHE_CONTROL);
		if( requestCacheControl != null ) {

			String[] values = requestCacheControl.split(",");

			for (String sCacheControl : values)	{
				sCacheControl = sCacheControl.trim();

				if (sCacheControl.matches("(?i)max-age.*")
						&& sCacheControl.indexOf('=') != -1) {
					requestMaxAge = sCacheControl.substring(sCacheControl.indexOf('=') + 1);
				} else if (sCacheControl
						.matches("(?i)min-fresh.*")
						&& sCacheControl.indexOf('=') != -1) {
					requestMinFresh = sCacheControl.substring(sCacheControl.indexOf('=') + 1);
				} else if (sCacheControl.matches("(?i)max-stale.*")) {
					if (sCacheControl.indexOf('=') != -1) {
						requestMaxStale = sCacheControl.substring(sCacheControl.indexOf('=') + 1);
					} else {
						requestMaxStaleValPresent = true;
					}
				}
			}
		}
		
		// A request max-age replaces the response one only when it is not larger. Example: request
		// 60, response 300 gives 60. A missing response max-age parses as 0, so then only a
		// request value of 0 or below wins.
		if (requestMaxAge != null && parseSeconds(requestMaxAge) <= parseSeconds(responseMaxAge))	{
			if (log.isInfoEnabled()) {
				log.info("Overriding max-age with request max-age: request_maxAge="
						+ requestMaxAge
						+ " response_maxAge="
						+ responseMaxAge
						+ " url=" + url);
			}
			responseMaxAge = requestMaxAge;
		}

		// Precedence is a configured override, then s-maxage, then the possibly lowered max-age.
		// With s-maxage=600 and max-age=60 the value is "600". The string is parsed only later, in
		// computeFreshnessLifetime.
		maxAgeValue = overrideMaxAge == null ? (responseSMaxAge != null ? responseSMaxAge
				: responseMaxAge)
				: overrideMaxAge.toString();
		
		this.noCache = isNoCache;
		this.mustRevalidate = isMustRevalidate;
		this.account = account;
		this.url = url;
		// This is a diagnostic dump only, built for immutable POST requests when debug logging is
		// on; it changes no state.
		if(log.isDebugEnabled()) {
			if (cacheControl.isImmutable()) {
				if (request.getRequestLine().getMethod().equals("POST")) {
					String requestBody = request.getBodyText();
					
					StringBuilder sb = new StringBuilder();
					sb.append("Forward/back button set");
					sb.append("\n");
					sb.append("forceReloadIfNoExpiration  =" + cacheControl.isPrivate());
					sb.append("\n");
					sb.append("expiresMissing             =" + ((expires == null || expires.length() == 0)));
					sb.append("\n");
					sb.append("lastModifiedMissing        =" + ((lastModified == null || lastModified.length() == 0)));
					sb.append("\n");
					sb.append("request:");
					sb.append("\n");
					sb.append("method                     =" + request.getRequestLine().getMethod() );
					sb.append("\n");
					sb.append("path                       =" + request.getRequestLine().getPath() );
					sb.append("\n");
					sb.append("requestBodyLen             =" + (requestBody == null ? 0 : requestBody.length()));
					log.debug(sb.toString());
				}
			}
		}
		
		// Immutable entries are fresh whatever else the request or response says, including
		// no-cache and a configured override.
		if (cacheControl.isImmutable()) {
			fresh = true;
			return;
		}
		
		if( overrideMaxAge == null ) {
			if( noCache || mustRevalidate || cacheControl.isNoCache()) {	
				fresh = false;
				return;
			}

			// A private response is stale when it has neither a non-empty Expires nor a non-empty
			// Last-Modified.
			if( cacheControl.isPrivate()){	
				if((expires == null || expires.length() == 0) &&
						(lastModified == null || lastModified.length() == 0)){
						fresh = false;
						return;
				}
			}			
		}

		// A bare max-stale makes the entry fresh without computing any lifetime.
		if( requestMaxStaleValPresent ) {
			fresh = true;
			return;
		}

		long freshnessLifetimeSeconds = computeFreshnessLifetime(url, request, response, 
				responseTime, appConfig, serverChecked, revalidator);
		long ageSeconds = getAge(response, responseTime);
		// Here min-fresh caps the lifetime: a lifetime of 300 with min-fresh=100 becomes 100, and
		// a larger min-fresh leaves it unchanged.
		if( requestMinFresh != null ) {
			if( parseSeconds(requestMinFresh) < freshnessLifetimeSeconds ) {
				if (log.isInfoEnabled()) {
						log.info("Request: min-fresh=" + requestMinFresh
								+ " old freshnessLifetime=" + freshnessLifetimeSeconds);
				}
				freshnessLifetimeSeconds = parseSeconds(requestMinFresh);
			}
		}
		
		if( requestMaxStale != null ) {
			if (log.isInfoEnabled()) {
				log.info("Request: max-stale=" + requestMaxStale
						+ " old freshnessLifetime=" + freshnessLifetimeSeconds);			}

			// Example: a lifetime of 300 with max-stale=60 and an age of 350 gives 360 > 350, so
			// the entry is fresh.
			freshnessLifetimeSeconds += parseSeconds(requestMaxStale);
		}

		// The comparison is strict: at an age equal to the lifetime the entry is stale, and a
		// lifetime of 0 is never fresh.
		this.fresh = freshnessLifetimeSeconds > ageSeconds;
	}
	
	
	/**
	 * Measures age from responseTime alone; the response and any Age header play no part.
	 */
	public final long getAge(HttpResponse response, long responseTime) {
		return computeAge(responseTime);
	}


	/**
	 * Takes the milliseconds since responseTime, floored at 0 for a time in the future, then
	 * truncates to whole seconds: 2500 ms gives 2.
	 */
	public final long computeAge(long responseTime) {
		long rval = System.currentTimeMillis() - responseTime;
		if (rval < 0) {
			rval = 0;
		}
		return rval / 1000;
	}


	/**
	 * Uses the first source that applies: maxAgeValue, then Expires, then a heuristic the global
	 * config enables for this URL and request. It returns 0 when none applies, or when the
	 * heuristic applies but serverChecked is false. Any throwable, such as a non-numeric max-age,
	 * ends the work and returns whatever seconds held at that point.
	 */
	public final long computeFreshnessLifetime(String url, ConnectionCallback request,
			HttpResponse response, long responseTime, AppConfig appConfig, boolean serverChecked, SessionRevalidator revalidator) {
		long seconds = 0L;

		try {

			if (maxAgeValue != null) {
				seconds = Long.parseLong(maxAgeValue);
			} else if (expires != null) {
				expiresTime = HttpDate.parseHttpDate(expires);

				String dateString = response.getHeaders().getFirst(HeaderName.DATE);
				if (dateString != null) {
					responseTime = HttpDate.parseHttpDate(dateString);
				}

				// Expiration is measured against the response's Date header
				// when present, so clock skew between client and server does
				// not affect staleness.
				responseDate = responseTime;

				// Example: an Expires 60 seconds after Date gives 60. An Expires at or before Date
				// gives 0 or less, which stays stale unless max-stale adds enough.
				seconds = (expiresTime - responseTime) / 1000;

			} else if (globalConfig.getUseHeuristicCacheLifetime(appConfig
					.isUrlIgnoreCase(), url, request.getHeaderString(),
					request.getBodyText())) {
				if (serverChecked) {
					try {
						usedHeuristic = true;
						// Heuristic lifetime: 10% of the time since the last
						// modification.
						lastModifiedTime = HttpDate.parseHttpDate(lastModified);
						// Example: a modification ten days (864,000,000 ms) before responseTime
						// gives 86,400 seconds, one day.
						seconds = (responseTime - lastModifiedTime) / 10 / 1000;
					} catch (NullPointerException e1) {
						// When parsing Last-Modified throws NullPointerException, the session
						// revalidator supplies the lifetime instead. It is given the account, the
						// URL and the configured interval in hours.
						int interval = globalConfig.getSessionRevalidationIntervalHours();
						seconds = revalidator.revalidate(account, url, interval);
					}
				}
			}

		} catch (Throwable t) {
			// carry on for now
		}
		return seconds;
	}


	public String getEtag() {
		return etag;
	}


	public boolean isFresh() {
		return fresh;
	}


	public String getLastModified() {
		return lastModified;
	}


	public Long getOverrideMaxAge() {
		return overrideMaxAge;
	}
	
	/**
	 * Unlike hasValidators, only a non-empty Last-Modified counts here.
	 */
	public boolean hasLastModified() {
		return lastModified != null && lastModified.length() > 0;
	}


	public boolean hasValidators() {
		return validatorsPresent;
	}
	
	public boolean isUsedHeuristic()	{
		return usedHeuristic;
	}

	/**
	 * True when the entry's freshness was worked out by the cache (a heuristic or a configured
	 * max-age) rather than given by the response, so the entry carries information of its own.
	 */
	public boolean isModified() {
		return usedHeuristic || overrideMaxAge != null;
	}
	
	/**
	 * Any parse failure yields 0, including null, on which Long.parseLong throws
	 * NumberFormatException. A missing directive value therefore compares as 0 seconds.
	 */
	public final long parseSeconds(String value)
	{
		try	{
			return Long.parseLong(value);
		}	catch(Exception e)	{
			return 0;
		}
	}

}
