/*
 * Tracks in-progress cache requests by a numeric handle, each mapped to a CacheEntry. An entry
 * ties a storage slot to its parsed response, header and body files, body resource and freshness.
 * addHandle registers an entry, closing the body of any entry it replaces, and also puts the
 * handle in a wait set when the calling thread's name matches none of the thread patterns.
 * removeHandle drops the handle from both, stamps the time of wait-set removals and releases the
 * entry; clearAll and close release every entry and empty both collections.
 */
package app.cache2;

import app.account.Account2;
import app.account.AppUtils;
import app.cache.CacheDataFile;
import app.cache.CacheDirectory;
import app.cache.CacheKey;
import app.cache.CacheMapFile;
import app.cache.engine.HeaderRange;
import app.core.Preconditions2;
import app.core.TaskScheduler;
import app.headers.Headers2.HeaderName;
import app.headers.HttpResponse;
import app.model.Preferences;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CachedRequestConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Checksum;

import org.slf4j.Logger;

public class RequestCache {
	public final static Logger log = MoboLogger.INSTANCE.getLogger(RequestCache.class.getName());
	/**
	 * Keys are boxed Longs; the long handles passed to get, put and remove autobox to Long, so
	 * lookups match.
	 */
	public final Map cacheHandles = Collections.synchronizedMap(new HashMap());
	// handles registered by threads that match no thread pattern
	public final Set cacheWaitSet = Collections.synchronizedSet(new HashSet());
	/**
	 * Regular expressions matched against whole thread names; with none added, the handle of every
	 * adding thread goes into the wait set.
	 */
	public final List threadPatterns = new LinkedList();
	/**
	 * Holds the wall-clock millis of the last removeHandle that took a handle out of the wait set,
	 * and stays 0 until then.
	 */
	public long lastWaitRemovalTime = 0L;

	public static Logger getLog() {
		return log;
	}

	public void addHandle(long cacheRequestHandle, CacheEntry entry, Preferences prefs) {

		// Replacing a handle closes the old entry's body resource before the new entry takes its
		// place.
		CacheEntry old = (CacheEntry) cacheHandles.get(cacheRequestHandle);

		if (old != null && old.getBodyResource() != null) {
			old.getBodyResource().close();
		}
		cacheHandles.put(cacheRequestHandle, entry);
		
		if (!matchesThreadPattern(Thread.currentThread().getName())) {
			cacheWaitSet.add(cacheRequestHandle);
		}
	}

	public final CacheEntry getHandle(long cacheRequestHandle) throws NotFoundException {
		CacheEntry rval = (CacheEntry) cacheHandles.get(cacheRequestHandle);

		if (rval == null) {
			// The message shows the handle in hex, so 255 appears as ff.
			throw new NotFoundException("unable to find cacheRequestHandle = "
					+ Long.toHexString(cacheRequestHandle));
		}
		return rval;
	}

	
	/**
	 * String.matches needs the whole name to match: the pattern "pool-.*" matches
	 * "pool-1-thread-2", but "pool" does not.
	 */
	public boolean matchesThreadPattern(String threadName) {
		for (String regex : (List<String>) threadPatterns) {
			if (threadName.matches(regex)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * State of one cached request: its lookup key and storage slot, plus CacheDataFile views of
	 * its header, body and, with diagnostics on, request-header files. It also holds the parsed
	 * response, the body resource, extra headers to write back, and freshness. Most fields are
	 * mutable and set by callers after construction.
	 */
	public static class CacheEntry {
		public final CacheStorage storage;
		public final String lookupKey;
		public final CacheDataFile bodyStorage;
		public final String url;
		public CachedRequestConfig cachedRequestConfig = null;
		public CacheDataFile headerStorage;
		public HttpResponse httpResponse;
		public volatile Map extraHeaders = null;
		public ResponseBody2 bodyResource;
		public String fileName;
		public boolean headersUpdated = false;
		public FileChannel fileChannel = null;
		public boolean truncated = false;
		public WriteRequestConfig.ReplacementValuesConfig[] replacementValues = null;
		public boolean revalidating = false;
		public boolean stale = false;
		public boolean serverChecked = false;
		public final Account2 account;
		public FreshnessInfo freshness;
		public boolean hashCodeLoaded = false;
		public String responseHashCode;
		public HeaderRange responseData = null;
		public final CacheDataFile requestHeaderStorage;
		public final String requestHeaders;
		public Checksum checksum;
		public boolean forceRevalidate = false;
		public CacheKey cacheKey;
		public AppConfig appConfig;
		public File primaryFile, secondaryFile;

		public CacheEntry(Account2 account, CacheKey key, CacheStorage entry, ResponseBody2 bodyResource, int currentFile, long multi,
				String url, String requestHeaders) {
			// The CacheKey object is kept only when diagnostics or debug logging are on; otherwise
			// getCacheKey returns null and only the string form is stored.
			this(account, key.toString(), entry, bodyResource, currentFile, multi, url,
					requestHeaders);
			if (Preconditions2.isDiagnosticsEnabled() || RequestCache.getLog().isDebugEnabled()) {
				cacheKey = key;
			}
		}

		public CacheEntry(Account2 account, String lookupKey, CacheStorage entry, ResponseBody2 bodyResource,
				int currentFile, long multi, String url, String requestHeaders) {
			this(account, lookupKey, entry, createResponse(entry), bodyResource, currentFile,
					multi, url, requestHeaders);

		}

		/**
		 * Parses the storage's primary file as a response. Any file or parse failure gives null,
		 * leaving the entry with no response and no hash code.
		 */
		public static HttpResponse createResponse(CacheStorage entry) {
			HttpResponse rval = null;
			try {
				rval = new HttpResponse(entry.getPrimaryFile());
			} catch (FileNotFoundException e) {
			} catch (ParseException e) {
			} catch (IOException e) {
			}
			return rval;
		}

		public CacheEntry(Account2 account, String lookupKey, CacheStorage entry,
				HttpResponse response, ResponseBody2 bodyResource, int currentFile, long multi,
				String url, String requestHeaders) {
			// Order matters: httpResponse is set before loadHashCode reads it, and bodyResource
			// and url are set before resolveBodyStorage, which uses all three. Without a storage
			// slot the header and body files stay null.
			this.account = account;
			this.appConfig = AppUtils.getAppFor(account);
			this.lookupKey = lookupKey;
			storage = entry;
			if ( entry != null) {
				headerStorage = new CacheDataFile(entry.getDirectory(), currentFile, multi, "hdr",
					entry.isValidated());
				bodyStorage = new CacheDataFile(entry.getDirectory(), currentFile, multi, "bdy",
					entry.isValidated());
			}
			else  {
				headerStorage = null;
				bodyStorage = null;
			}
			httpResponse = response;
			loadHashCode();
			this.bodyResource = bodyResource;
			this.url = url;
			this.requestHeaders = requestHeaders;
			boolean enableDatafileContentDisposition = MoboConfigInstance.get().getGlobal()
					.getEnableDatafileContentDisposition();
			resolveBodyStorage(lookupKey, account, enableDatafileContentDisposition, false);
			
			// The request-header file exists only with diagnostics enabled; otherwise
			// getRequestHeaderStorage returns null.
			if ((Preconditions2.isDiagnosticsEnabled()) && entry != null) {
				requestHeaderStorage = new CacheDataFile(entry.getDirectory(), currentFile, multi,
					"reqhdr", entry.isValidated());
			} else {
				requestHeaderStorage = null;
			}
		}
		
		public boolean isHeadersUpdated() {
			return headersUpdated;
		}
		
		public CacheDataFile getBodyStorage() {
			return bodyStorage;
		}
		
		public CacheDataFile getRequestHeaderStorage() {
			return requestHeaderStorage;
		}
		
		public CacheDataFile getHeaderStorage() {
			return headerStorage;
		}
		
		public String getUrl() {
			return this.url;
		}
		
		public FreshnessInfo getFreshness() {
			return this.freshness;
		}
		
		
		public boolean hasChecksum() {
			return this.checksum != null;
		}

		public void setCachedRequestConfig(CachedRequestConfig cachedRequestConfig) {
			this.cachedRequestConfig = cachedRequestConfig;
		}

		public void setResponse(HttpResponse response) {
			this.httpResponse = response;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public void setResponseData(HeaderRange responseData) {
			this.responseData = responseData;
		}

		public void setReplacementValues(
				WriteRequestConfig.ReplacementValuesConfig[] replacementValues) {
			this.replacementValues = replacementValues;
		}

		public void setFileChannel(FileChannel fileChannel) {
			this.fileChannel = fileChannel;
		}

		public void setHeadersUpdated(boolean headersUpdated) {
			this.headersUpdated = headersUpdated;
		}

		public void setForceRevalidate(boolean forceRevalidate) {
			this.forceRevalidate = forceRevalidate;
		}

		public void setFreshness(FreshnessInfo freshness) {
			this.freshness = freshness;
		}

		/**
		 * Static because it depends only on the status flag and the global setting, not on any
		 * entry.
		 */
		public static boolean isAgeDifferenceCheckEnabled(boolean statusOK) {
			GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
			return statusOK && globalConfig.isBrowserCheckResponseFilesAgeDifference();
		}

		/**
		 * Marks the body as just refreshed in one of two ways. When the age-difference check is on
		 * for an OK status and the body is a file, the current time is queued as an extra header
		 * and the method returns true. Otherwise, given storage and a writable header file, the
		 * primary file's modification time is set to now and the method returns false.
		 */
		public boolean refreshLastModified(boolean statusCodeOK) {
			boolean rval = false;

			if (isAgeDifferenceCheckEnabled(statusCodeOK) && bodyResource != null
					&& bodyResource instanceof FileResponseBody) {
				rval = true;
				addExtraHeader(HeaderName.MOBO_RESPONSE_BODY_LAST_MODIFIED, Long
						.toString(System.currentTimeMillis()));
			}
			// headerStorage is set by the constructor whenever storage is, so it is non-null here
			// unless reassigned elsewhere.
			if (storage != null && !headerStorage.isReadOnly() && !rval) {
				long last_modified = System.currentTimeMillis();
				File f = storage.getPrimaryFile();
				if (f != null) {
					try {
						// A false result from setLastModified is only logged, not treated as an
						// error.
						boolean r = f.setLastModified(last_modified);
						getLog().debug(
								"Update fresh: file=" + f.getName() + " last_modified="
										+ last_modified + " rval=" + r);
					} catch (RuntimeException e) {
						getLog().error(
								"Error updating last modified date for " + lookupKey + " exception: "
										+ e.getMessage(), e);
					}
				}

			}
			return rval;
		}

		public void resolveBodyStorage(String lookupKey, Account2 account,
				boolean enableDatafileContentDisposition, boolean ignoreCaseInUrl) {
			// Runs only for storage not yet validated, and only when readReference finds no
			// map-file reference for the lookup key, which it signals with NotFoundException.
			if (storage != null && !storage.isValidated()) {
				try {
					new CacheMapFile(lookupKey, CacheDirectory.accountDirPathOf(account))
							.readReference();
				} catch (NotFoundException notFound) {
					// The steps run in order: pick a name from the URL or response, give the body
					// data file a unique name, close the body so its file can be renamed, move the
					// file, write the map file, then point bodyResource and the storage's
					// secondary file at it. Each caught exception stops the sequence where it was
					// raised, and steps already taken stay in place.
					try {
						FileNameResolver resolver = new FileNameResolver(url, this.httpResponse);
						String resolvedName = resolver.resolveFileName(
								enableDatafileContentDisposition, ignoreCaseInUrl);
						bodyStorage.renameUnique(lookupKey, resolvedName);

						File oldFile = new File(CacheDirectory.accountDirPathOf(account),
								bodyResource.getName());
						bodyResource.close();
						// A missing old file skips the move; a failed rename is logged and ends
						// the steps through a NotFoundException caught below.
						if (oldFile.exists() && !oldFile.renameTo(bodyStorage.getFile())) {
							String msg = "Error renaming " + bodyResource.getName() + " to "
									+ bodyStorage.getFile();
							getLog().error(msg);
							throw new NotFoundException(msg);
						}

						bodyStorage.createMapFile();
						File bodyFile = new File(CacheDirectory.accountDirPathOf(account),
								bodyStorage.getFile().getName());
						bodyResource = new FileResponseBody(bodyFile);
						storage.setSecondaryFile(bodyFile);
					} catch (NotFoundException nfe) {

					} catch (AlreadyExistsException aee) {

					} catch (RuntimeException e) {
						// a response that can't be parsed for a name: carry on
					}

				}
			}
		}

		public void addExtraHeader(HeaderName headerName, String value) {
			// Double-checked creation: the volatile field lets a thread that sees a map use it
			// without locking, and the second check under the lock stops two threads creating
			// separate maps. Putting the same header twice keeps the last value, and
			// ConcurrentHashMap rejects a null value with NullPointerException.
			if (extraHeaders == null) {
				synchronized (this) {
					if (extraHeaders == null) {
						extraHeaders = new ConcurrentHashMap();
					}
				}
			}
			extraHeaders.put(headerName, value);
		}

		public void refreshHeaders(Random random) {
			writeHeaders(random, false);
		}

		public void writeHeaders(Random random, boolean forceDuplicate) {
			// Nothing is written unless there is both a response and at least one extra-header
			// map. Each extra header is copied into the response, and the response's header text
			// is written to headerStorage. With forceDuplicate, a new file is used first, named
			// with a random hex prefix: nextInt 255 gives "ff" plus the old name.
			if (this.getResponse() != null && extraHeaders != null) {
				HttpResponse newOrRefreshed = getResponse();
				Iterator it = extraHeaders.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					getLog().debug(
							"Updating header" + ": lookupKey=" + this.lookupKey + " header="
									+ entry.getKey() + " value=" + entry.getValue());
					newOrRefreshed.getHeaders().setHeader((HeaderName) entry.getKey(),
							(String) entry.getValue());
				}

				try {
					if (forceDuplicate) {
						headerStorage = new CacheDataFile(storage.getDirectory(), Integer
								.toHexString(random.nextInt())
								+ headerStorage.getFile().getName(), false);
					}
					headerStorage.writeBytes(newOrRefreshed.toHeaderString().getBytes(), false);
					headersUpdated = true;
				} catch (IOException e) {
					// A write failure is logged and leaves headersUpdated as it was.
					getLog().warn("Error updating headers: lookupkey=" + lookupKey, e);
				}
			}

			// Checks the flag rather than this call's outcome, so an entry updated earlier is
			// moved again even when nothing was written now.
			if (this.headersUpdated) {
				headerStorage.moveToDir(CacheDataFile.responseHeadersName(lookupKey), true);
			}
		}

		public void release() {
			// The channel and body close at once. The RandomAccessFile is closed on the scheduler
			// after a 5 second pause, and an interrupt cuts the pause short without skipping the
			// close.
			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (IOException e) {
					getLog().warn("Error closing FileChannel for lookupKey=" + lookupKey, e);
				}
			}
			if (bodyResource != null) {
				bodyResource.close();
			}
			if (file != null) {
				Runnable r = new Runnable() {
					public void run() {
						try {
							Thread.sleep(5000L);
						} catch (InterruptedException e2) {
						}
						if (file != null) {
							try {
								file.close();
							} catch (IOException e1) {
							}
							file = null;
						}
					}
				};

				TaskScheduler.INSTANCE.scheduleNow(r);
			}
		}

		public void finalize() throws Throwable {
			super.finalize();
			// Runs when garbage collection finalizes the entry, deleting the files named by the
			// entry's own primaryFile and secondaryFile fields.
			deleteFiles();
		}

		public void deleteFiles() {
			if (primaryFile != null) {
				primaryFile.delete();
			}
			if (secondaryFile != null) {
				secondaryFile.delete();
			}
		}

		public String toString() {
			return lookupKey + "@" + this.url;
		}

		public boolean hasCompleteBody() {
			// Only a file-backed body that exists counts as complete; other body kinds never do.
			return bodyResource != null &&
				bodyResource.exists() &&
				bodyResource instanceof FileResponseBody;
		}

		public final void loadHashCode() {
			if (this.httpResponse != null) {
				if (getLog().isDebugEnabled()) {
					getLog().debug(this.httpResponse.toHeaderString());
				}

				// This flag becomes true whenever a response exists, even one with no hash-code
				// header, in which case responseHashCode is null.
				hashCodeLoaded = true;
				responseHashCode = httpResponse.getHeaders().getFirst(
						HeaderName.MOBO_HASHCODE);
			}
		}

		public Account2 getAccount() throws NotFoundException {
			if (account != null) {
				return account;
			}
			throw new NotFoundException("No account set");
		}
		
		public AppConfig getAppConfig() {
			return appConfig;
		}

		public final ResponseBody2 getBodyResource() {
			return bodyResource;
		}

		public CachedRequestConfig getCachedRequestConfig() throws NotFoundException {
			if (cachedRequestConfig != null) {
				return cachedRequestConfig;
			}
			throw new NotFoundException("No CachedRequestConfig stored");

		}

		public long getBodyLastModified() {
			// Prefers the time that refreshLastModified stored as a header. A missing response,
			// missing header or unparsable value falls back to the body file's own time, which
			// needs bodyResource to be a FileResponseBody; another type throws ClassCastException.
			HttpResponse response = this.getResponse();
			if (response != null) {
				String s = response.getHeaders().getFirst(
						HeaderName.MOBO_RESPONSE_BODY_LAST_MODIFIED);

				if (s != null) {
					try {
						getLog().debug(
								"Lookupkey=" + lookupKey + " bodyLastModified=" + s);
						return Long.parseLong(s);
					} catch (NumberFormatException nfe) {
						getLog().error(
								"Error parsing header "
										+ HeaderName.MOBO_RESPONSE_BODY_LAST_MODIFIED + " val="
										+ s);

					}
				}
			}
			long bodyLastModified = ((FileResponseBody) bodyResource).getLastModified();
			getLog().debug(
					"Lookupkey=" + lookupKey + " bodyLastModified=" + bodyLastModified);
			return bodyLastModified;
		}

		public final HttpResponse getResponse() {
			return httpResponse;
		}

		public final String getLookupKey() {
			return lookupKey;
		}

		public CacheKey getCacheKey() {
			return cacheKey;
		}

		public CacheStorage getStorage() {
			return storage;
		}

		public String getFileName() {
			return fileName;
		}

		public String getHashCode() {
			return responseHashCode;
		}

		public HeaderRange getResponseData() {
			return responseData;
		}

		public String getRequestHeaders() throws NotFoundException {
			if (requestHeaders != null) {
				return requestHeaders;
			}
			throw new NotFoundException("No request headers stored");
		}

		/**
		 * @return Returns the fileChannel.
		 */
		public FileChannel getFileChannel() {
			return fileChannel;
		}

		/**
		 * @return Returns the checksum value.
		 */
		public long getChecksumValue() {
			// Needs a checksum to be set, so callers check hasChecksum first; a null checksum
			// throws NullPointerException.
			return checksum.getValue();
		}
		
		/**
		 * Closed and set to null by the delayed task that release schedules.
		 */
		public RandomAccessFile file = null;

	}

	public void logWaitSet() {
		if (log.isDebugEnabled()) {
			ArrayList list = new ArrayList();
			// Iterating a synchronized set needs its lock held by hand. Handles are copied as hex
			// strings inside the lock and logged outside it.
			synchronized (cacheWaitSet) {
				for (Long handle : (Set<Long>) cacheWaitSet) {
					list.add(Long.toHexString(handle.longValue()));
				}
			}
			log.debug("Cache Wait Set: " + list);
		}
	}

	public void removeHandle(long cacheRequestId) {
		// An unknown handle does nothing. The removal time is stamped only when the handle was
		// also in the wait set.
		CacheEntry e = (CacheEntry) cacheHandles.remove(cacheRequestId);

		if (e != null) {
			if (cacheWaitSet.remove(cacheRequestId)) {
				lastWaitRemovalTime = System.currentTimeMillis();
			}
			e.release();
		}
	}

	/**
	 * The values view is iterated and cleared while holding the map's lock, so adds wait until
	 * the loop is done.
	 */
	public void clearAll() {
		synchronized (cacheHandles) {
			for (CacheEntry e : (Collection<CacheEntry>) cacheHandles.values()) {
				e.release();
			}
			cacheHandles.clear();
		}
		// Cleared outside the map lock; lastWaitRemovalTime is left as it was.
		cacheWaitSet.clear();

	}

	/** Releases every registered entry: the store is closed when the engine shuts down. */
	public void close() {
		clearAll();
	}

	public void restoreHandle(long cacheRequestHandle, app.cache2.RequestCache.CacheEntry entry) {
		// Unlike addHandle, this neither closes a replaced entry's body nor adds the handle to the
		// wait set.
		cacheHandles.put(cacheRequestHandle, entry);
	}

}
