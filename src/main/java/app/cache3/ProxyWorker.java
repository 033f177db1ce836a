/*
 * Static helpers that link account storage to the account syncer, build HTTP requests with the
 * client's identifying headers, and fetch URLs. Adding an account checks for duplicates, stores
 * the account, asks for a backup and then passes the account to the syncer's checkConsistency, the
 * same route that removal takes. The fetch helpers build their requests through createRequest, so
 * each is an AsdkAgentKtImpl carrying the configured user agent and version headers. Text, byte
 * and response fetches go through fetchFollowingRedirects, which recurses on redirects, while
 * downloadToFile executes a single request and reports failure as a status code. The remaining
 * helpers record fatal errors before exiting, and describe heap and cache disk use.
 */
package app.cache3;

import com.velledex.cacheengine.manager.UiHelper;
import platform.AppVersion;
import com.velledex.cacheengine.manager.UiHelper.NotificationType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.FatalError;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.net.HttpHelper;
import com.velledex.web.net.UrlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import lombok.SneakyThrows;
import org.slf4j.Logger;

import managers.AccountManager;
import objectstore.ObjectStoreException;
import app.account.Account2;
import app.account.AppUtils;
import app.agent.AsdkAgentKtImpl;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.core.Utf8;
import app.headers.ConnectionVerifier;
import app.headers.HttpEngine;
import app.headers.HttpEngine.RequestOption;
import app.headers.HttpRequest;
import app.headers.HttpRequestApi;
import app.headers.HttpResponse;
import app.headers.HttpResponse.StatusLine;
import app.headers.Headers2.HeaderName;

/**
 * Static helper methods for account handling, HTTP requests and diagnostics.
 */
public abstract class ProxyWorker {
	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ProxyWorker.class.getName());

	/**
	 * Backs up the accounts, then hands the given account to the account syncer.
	 */
	public static void backupAndRemoveAccount(AccountManager accounts, Account2 acct,
			boolean wasSaved, final CacheUsage accountSyncer) {
		// backup accounts
		if (!accounts.backupAccounts()) {
			// A failed backup is only logged; the account is still passed to the syncer below.
			LOG.info("Accounts not backed up");
		}
		removeAccount(acct,accountSyncer);
		
	}

	/**
	 * Adds an account to the database, backs up the accounts and hands the
	 * account to the account syncer.
	 * 
	 * @throws AlreadyExistsException
	 */
	public static void addAccount(AccountManager accounts, Account2 acct,boolean overwriteDuplicate,
			final CacheUsage accountSyncer) throws AlreadyExistsException, ObjectStoreException {
		// With overwriteDuplicate true the duplicate scan is skipped, so an account matching an
		// existing host and username is stored anyway.
		if (!overwriteDuplicate && isDuplicateAccount(accounts, acct)) {
			throw new AlreadyExistsException("Acct: "+ acct +" not added, already exists");
		}
		
		// If createObject throws, neither the backup nor the syncer call runs.
		accounts.createObject(acct);
		
		// backup accounts
		backupAndRemoveAccount(accounts, acct, true,accountSyncer);
	}
	
	/**
	 * The GET, download and redirect helpers build requests here, so they always get the agent
	 * request type and the default headers.
	 */
	public static HttpRequestApi createRequest(String method, String url, String enc
			, byte[] data) throws MalformedURLException {
		return buildRequest(method, url, enc, data, true);
	}
	
	/**
	 * Unlike createRequest, this also attaches an engine and certificate pinning, and tags the
	 * user agent with the calling thread's name.
	 */
	public static HttpRequestApi createRequestWithOptions(String method, String url, String enc
			, byte[] data,HttpEngine engine,ConnectionVerifier connectionVerifier) throws MalformedURLException {
		return buildConfiguredRequest(method, url, enc, data, true,engine,connectionVerifier);
	}
	
	public static HttpRequestApi buildRequest(String method, String url, String enc
			, byte[] data, boolean agent) throws MalformedURLException {
		HttpRequest result;
		// true picks the AsdkAgentKtImpl subtype, and false builds a plain HttpRequest; both get
		// the same headers.
		if (agent) {
			result = new AsdkAgentKtImpl(method, url, enc, data);
		} else {
			result = new HttpRequest(method, url, enc, data);
		}
		// The configured user agent is handed to parseLine as a whole header line, and then the
		// version and no-alias headers are set, so every request built here carries all three.
		result.getRequestData().getHeaders().parseLine(MoboConfigInstance.get().getGlobal().getUserAgent());
		result.getRequestData().getHeaders().setHeader(HeaderName.MOBO_CLIENT_VERSION, AppVersion.current().toString());
		result.getRequestData().getHeaders().setHeader(HeaderName.MOBO_CLIENT_NO_ALIAS, "yes");
		return result;
	}
	
	public static HttpRequestApi buildConfiguredRequest(String method, String url, String enc
			, byte[] data, boolean agent,HttpEngine engine,ConnectionVerifier connectionVerifier) throws MalformedURLException {
		HttpRequest result;
		if (agent) {
			result = new AsdkAgentKtImpl(method, url, enc, data);
		} else {
			result = new HttpRequest(method, url, enc, data);
		}
		// The thread name is appended in parentheses: a configured line ending in Client/2, built
		// on thread sync-1, ends in Client/2 (sync-1).
		result.getRequestData().getHeaders().parseLine(MoboConfigInstance.get().getGlobal().getUserAgent()
				+ " (" + Thread.currentThread().getName() + ")");
		result.getRequestData().getHeaders().setHeader(HeaderName.MOBO_CLIENT_VERSION, AppVersion.current().toString());
		result.getRequestData().getHeaders().setHeader(HeaderName.MOBO_CLIENT_NO_ALIAS, "yes");
		result.setEngine(engine);
		// The CA fingerprints come from the global getMmcConfig section and are read again on
		// every call.
		result.setPinning(connectionVerifier,MoboConfigInstance.get().getGlobal().getMmcConfig().getCaFingerprints());
		return result;
	}

	/**
	 * Inherits fetchResponse's rules: FileNotFoundException on 404 and IOException on any other
	 * non-200 status.
	 */
	public static byte[] fetchBytes(String url) 
	throws IOException  { 
		return fetchResponse(url).getBytes();
	}
	
	/**
	 * Downloads data from the given URL and writes it into the file at filePath.
	 * Failures are logged and reported through the returned HTTP status code
	 * instead of being thrown.
	 */
	public static int downloadToFile(String url, String filePath) {
		HttpRequestApi request = null;
		try {
			request = createRequest("GET", url, null, null);
		} catch (MalformedURLException e) {
			LOG.error("Malformed URL "+ url, e);
			// A malformed URL, a failed request and a failed write all return 404, so only the log
			// line tells them apart from a real 404.
			return HttpURLConnection.HTTP_NOT_FOUND;
		}		
		HttpResponse response = null;
		try {
			 // The request is executed once and redirects are not followed, so a redirect status
			 // is returned as its own code.
			 response = request.execute(60 * 1000L, RequestOption.FORCE_ORIGIN
					, RequestOption.REFRESH_SETTINGS);
		} catch (Exception e) {
			LOG.error("Exception requesting "+ url, e);
			return HttpURLConnection.HTTP_NOT_FOUND;	
		}
		// A null response falls to the else branch, which logs it and returns 404.
		if (response != null && response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
			FileOutputStream fos;
			try {
				// The body is read before FileOutputStream is created, so a failure here leaves no
				// file at filePath.
				final byte[] imgBytes = response.getBytes();
				// An existing file at filePath is truncated.
				fos = new FileOutputStream(filePath);
				try {
					fos.write(imgBytes);
					fos.flush();
				} catch (Throwable t) {
					// The stream is closed and the error rethrown to the outer catch, which logs
					// it and returns 404; any partly written file is left in place.
					fos.close();
					throw t;
				}
			} catch (Exception e) {
				LOG.error("Exception writing response from "+ url +
						" to"+ filePath, e);
				return HttpURLConnection.HTTP_NOT_FOUND;
			}
			try {
				fos.close();
				return HttpURLConnection.HTTP_OK;
			} catch (Exception e) {
				// the data has been written; a failed close is logged but still reported as success
				LOG.error("Exception writing response from "+ url +
						" to"+ filePath, e);
				return HttpURLConnection.HTTP_OK;
			}
		}
		else {
			LOG.warn((response == null ? "No response" : response.getStatusLine()) 
					+" returned for " + url);
			// Other statuses pass through unchanged: a 500 from the server returns 500.
			return response == null ? HttpURLConnection.HTTP_NOT_FOUND
				: response.getStatusLine().getStatusCode();
		}
	}
	
	/**
	 * Redirects have already been followed by fetchGet, so the status checked is the final one,
	 * and only a final 200 is returned.
	 */
	public static HttpResponse fetchResponse(String url) 
	throws IOException {
		final HttpResponse response = fetchGet(url);			
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() == HttpURLConnection.HTTP_OK)
			return response;
		else if (status.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)
			throw new FileNotFoundException(status.getReasonPhrase());
		else
			throw new IOException(status.getReasonPhrase());
	}
	
	/**
	 * clearAuth is always passed as true.
	 */
	public static HttpResponse fetchGet(String url) {
		return requestGet(url, true);
	}
	
	/** The redirects one request follows at most. */
	public static final int MAX_REDIRECTS = 20;

	/**
	 * Sends the request and follows redirects.
	 */
	public static HttpResponse fetchFollowingRedirects(String method, String url, boolean clearAuth
			, String[] allowedMethods, String postContent) {
		return fetchFollowingRedirects(method, url, clearAuth, allowedMethods, postContent, 0);
	}

	@SneakyThrows
	private static HttpResponse fetchFollowingRedirects(String method, String url, boolean clearAuth
			, String[] allowedMethods, String postContent, int redirects) {
		// redirects counts the hops already followed, and the call with 21 throws before sending,
		// so at most 21 requests go out: the first plus 20 redirects.
		if (redirects > MAX_REDIRECTS) {
			throw new IOException("Too many redirects at: "+ url);
		}
		HttpRequestApi request = null;
		// A non-null postContent is encoded as UTF-8 for the request body and is also set as post
		// data below.
		request = createRequest(method, url.toString(), null,
                 postContent == null ? null : postContent.getBytes(Utf8.UTF8));
		if (allowedMethods != null)
			request.getRequestData().setAllowedUrls(allowedMethods);
		if (postContent != null)
			request.getRequestData().setPostData(postContent);
		HttpResponse response = null;
		try {
			response = request.execute(60 * 1000L, RequestOption.FORCE_ORIGIN,
					RequestOption.REFRESH_SETTINGS);
		} 
		catch (IOException e){
			// IOExceptions are rethrown unchanged, and any other exception is wrapped in an
			// IOException.
			throw e;			
		}
		catch (Exception e) {
			throw new IOException(e);
		}
		if (response == null) {
			throw new IOException("No http response from: "+ url);
		}
		// Redirects are followed by recursion with the same method and body, up to MAX_REDIRECTS
		// hops.
		if (HttpHelper.isRedirectResponse(response)) {
			try {
				String location = HttpHelper.getLocationHeader(response);
				// The Location value becomes the next URL; clearAuth and allowedMethods are also
				// carried over to every hop.
				return fetchFollowingRedirects(method,location, clearAuth, allowedMethods, postContent, redirects + 1);
			} 
			catch (NotFoundException e) {
				//If a redirect with no location header, return last response
				Preconditions2.check(false, "Invalid response (redirect without location) "+ response);
			}
		}
		return response;
	}
	
	public static HttpResponse requestGet(String url, boolean clearAuth
			) {
		return fetchFollowingRedirects("GET", url, clearAuth, null, null);
	}
	
	public static String fetchText(String url) 
	throws IOException  {
		return fetchResponse(url).getText();
	}	
	
	/**
	 * Records the shutdown reason, notifies the user and exits with the
	 * error's exit code.
	 */
	public static void handleFatalError(FatalError e, PreferenceApi prefs, UiHelper uiHelper) {
		// A null prefs skips both the stored reason and the notification, so uiHelper is only used
		// when prefs is set; logging and exit happen either way.
		if (prefs != null) {
			prefs.setStringPref(PrefKey.UNEXPECTED_SHUTDOWN_REASON, e.getMessage());
			uiHelper.showNotification(NotificationType.UNEXPECTED_SHUTDOWN, "Exiting", e.getMessage());
		}
		LOG.error("Forcing restart", e);		
		// Called last, after the reason has been stored and logged.
		Platform.exit(e.getExitCode());
	}
	
	/**
	 * Format a description of our memory consumption.
	*/
	public static String describeMemory() {
		 // All figures are in bytes, since Runtime reports heap sizes in bytes and
		 // File.getFreeSpace returns bytes.
		 Runtime rt = Runtime.getRuntime();
		 StringBuilder result = new StringBuilder();
		 result.append("VM max heap size: " 
				 + rt.maxMemory()).append("\n");
		 result.append("VM current heap size: " 
				 + rt.totalMemory()).append("\n");
		 result.append("Free memory: " 
				 + rt.freeMemory()).append("\n");
		 // Used memory is derived: a current heap of 256 MB with 64 MB free reports 192 MB,
		 // written in bytes.
		 result.append("Used VM memory: " 
				+ (rt.totalMemory() 
				- rt.freeMemory())).append("\n");
		 // This line comes last and has no trailing newline, and getFreeSpace gives 0 for a path
		 // that names no partition.
		 result.append("Free disk space: " 
				 + new File(MoboPaths.CACHE_DIR.getValue()).getFreeSpace());
		 return result.toString();
	}
	
	/**
	 * @return true if another account with the same url (host) and the same
	 * username as acctToAdd already exists.
	 */
	public static boolean isDuplicateAccount(AccountManager accounts,
			Account2 acctToAdd) throws ObjectStoreException {
		boolean isDup = false;
		// The scan stops at the first match, and an empty store yields false.
		for (Account2 acct : accounts.getAll()) {
			// An account equal to acctToAdd is skipped so it is not its own duplicate. The URL
			// check ignores case if either account's app asks for it, and the username is matched
			// against acctToAdd's label.
			if (!acct.equals(acctToAdd) &&
						UrlUtils.isSameUrl(acct.getUrl(), acct.getUrlObjects(), 
							acctToAdd.getUrl(), 
							AppUtils.getAppFor(acct).isUrlIgnoreCase()
								|| AppUtils.getAppFor(acctToAdd).isUrlIgnoreCase(), 
							true, false) && 
						AppUtils.matchesUsername(acct, acctToAdd.getLabel())
					) {
				isDup = true;
				break;
			}
		}
		return isDup;
	}

	/**
	 * Wraps the single account in a one-element array so it takes the bulk path.
	 */
	public static void removeAccount(final Account2 acct, final CacheUsage accountSyncer) {
		removeAccounts(new Account2[]{acct}, accountSyncer);
	}
	
	public static void removeAccounts(final Account2[] accounts, final CacheUsage accountSyncer) {
		// Removal is delegated wholly to the syncer's checkConsistency with false; no
		// AccountManager is touched here.
		accountSyncer.checkConsistency(accounts, false);		
	}

	/**
	 * Hands all accounts of the database to the account syncer.
	 */
	public static void removeAllAccounts(AccountManager accounts,
			final CacheUsage accountSyncer) throws ObjectStoreException {
		// getAll is read at call time, and every stored account is passed in one array.
		removeAccounts(accounts.getAll(),accountSyncer);
	}
}
