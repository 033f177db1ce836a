package com.velledex.common.config;

import sync.SyncProcess;

import app.account.Account2;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * Configuration for a crawl: depth limits, timeouts, download and exclusion matching, error
 * classification and sync process behaviour. Most members are plain properties; the logic sits in
 * the depth setters, the sub-path lookups, isDownload and the error checks.
 */
public class CrawlConfig implements MoboConfigBase
{
  public static final String MOBO_SYNC_ELEM_ATTR = "MOBO_SYNC";

  private static RequestMatcherConfig[] DOWNLOADS_URLS = null;
  /**
   * Builds the built-in download patterns once, on first use. The method is synchronized so
   * concurrent first callers share one array instead of racing to assign it. The array is static
   * and shared by every instance, so callers must not change its elements.
   */
  private static synchronized RequestMatcherConfig[] getDownloadsUrls()
  {
    if ( DOWNLOADS_URLS == null )
    {
      // A trailing ".?" allows one optional extra character after the extension, so ".doc" and
      // ".docx" are both covered by one entry, and likewise for ".ppt", ".pps", ".xls" and ".zip".
      DOWNLOADS_URLS = new RequestMatcherConfig[]
        {
          new RequestMatcherConfig (".*\\.pdf"),         //adobe
          new RequestMatcherConfig (".*\\.doc.?"),       //word
          new RequestMatcherConfig (".*\\.ppt.?"),       //powerpoint
          new RequestMatcherConfig (".*\\.pps.?"),       //powerpoint-show
          new RequestMatcherConfig (".*\\.xls.?"),       //excel
          new RequestMatcherConfig (".*\\.xs[nf]"),      //excel
          new RequestMatcherConfig (".*\\.xml"),         //xml
          new RequestMatcherConfig (".*\\.msg"),         //email

          new RequestMatcherConfig (".*\\.bmp"),         //image
          new RequestMatcherConfig (".*\\.jpg"),         //image
          new RequestMatcherConfig (".*\\.jpeg"),        //image
          new RequestMatcherConfig (".*\\.gif"),         //image
          new RequestMatcherConfig (".*\\.png"),         //image
          
          new RequestMatcherConfig (".*\\.wmv"),         //media: windows
          new RequestMatcherConfig (".*\\.mov"),         //media: quicktime
          new RequestMatcherConfig (".*\\.mpg"),         //media: mpeg
          new RequestMatcherConfig (".*\\.mpeg"),        //media: mpeg
          new RequestMatcherConfig (".*\\.mp4"),         //media: mpeg4
          new RequestMatcherConfig (".*\\.mp4v"),        //media: mpeg4
          new RequestMatcherConfig (".*\\.wav"),         //media: audio
          new RequestMatcherConfig (".*\\.mp3"),         //media: audio
          
          new RequestMatcherConfig (".*\\.zip.?"),       //application: zip packed files

          new RequestMatcherConfig (".*\\.exe")          //application: executable
        };
    }
    
    return DOWNLOADS_URLS;
  }

  /**
   * The bounds for crawl depth. setDepthMax applies the upper bound of 99 using its own local
   * constant with the same value.
   */
  public static final int MIN_SYNC_DEPTH = 1;
  public static final int MAX_SYNC_DEPTH = 99;

  private static final long serialVersionUID = 307821354678616323L;

  /**
   * <p>Compare configurations, selected by sub-path in {@link #getComparesBySubPath(String, boolean)}.</p>
   */
  private CompareConfig[] compares;

  /**
   * Starting crawl depth. Capped by {@link #depthMax} when that is positive.
   */
  private int depth = 1;

  /**
   * <p>Maximum crawl depth, at most {@link #MAX_SYNC_DEPTH}.</p>
   * 
   * <p>Defaults to -1, which means no maximum is set.</p>
   */
  private int depthMax = -1;

  /**
   * <p>Data change threshold.</p>
   * 
   * <p>Defaults to zero.</p>
   */
  private double threshold = 0.0;
  
  /**
   * <p>Time to wait for browser to load a link, in milliseconds.</p>
   * 
   * <p>Default is 60 seconds.</p>
   */
  private int timeout = 60000;

  /**
   * <p>File download timeout in milliseconds.</p>
   * 
   * <p>Defaults to five minutes.</p>
   */
  private long timeoutFile = TimeUnit.MINUTES.toMillis (5);

  /**
   * <p>Whether or not to stop the extraction process when an error occurs.</p>
   * 
   * <p>Defaults to 'false'.</p>
   */
  private boolean stopOnError = false;

  /**
   * <p>List of regular expressions designating downloadable URLs.</p>
   */
  private RequestMatcherConfig[] downloads = new RequestMatcherConfig[0];

  /**
   * <p>Whether or not to wait for the window to quiesce before proceeding.</p>
   * 
   * <p>Defaults to 'true'.</p>
   */
  private boolean waitQuiesced = true;

  /**
   * The time in milliseconds a URL is considered fresh.
   * 
   * <p>Defaults to -1.</p>
   */
  private long minFreshTime = -1;

  /**
   * Whether or not attribute names are in lower case.
   * <p>
   * Defaults to {@code true}.
   */
  private boolean attrNameLowerCase = true;

  /**
   * Whether or not URLs are scoped.
   * <p>
   * Defaults to {@code true}, i.e. the URL <b>is</b> scoped.
   */
  private boolean urlScoped = true;
  
  /**
   * Whether or not to consider the account being extracted when creating
   * a URL scope.
   * <p>
   * Defaults to {@code false} meaning the account is not considered when
   * using {@link #urlScoped} nesting.
   */
  private boolean urlAccountScoped = false;

  /**
   * <p>When a resource completes loading, check if it is a file download.</p>
   * 
   * <p>Defaults to {@code true}.</p>
   */
  private boolean detectDownload = true;
  
  /**
   * <p>Whether or not a download indicates that the extracting navigation is complete.</p>
   * 
   * <p>Defaults to {@code false}.</p>
   */
  private boolean downloadEndsNav = false;
  
  /**
   * <p>Whether or not downloadable resources should be loaded without
   * tracking navigation history.</p>
   * 
   * <p>Defaults to 'false'.</p>
   */
  private boolean downloadWithoutNav = false;

  /**
   * <p>Whether or not opening a new window ends the current navigation.</p>
   * <p>Defaults to 'true'.</p>
   */
  private boolean newWindowEndsNav = true;
  
  /**
   * <p>List of regular expressions for URLs that should be excluded
   * from synchronization and traversal.</p>
   */
  private RequestMatcherConfig[] excludes;

  /**
   * <p>List of regular expressions for URLs that should be included
   * in synchronization and traversal.</p>
   */
  private AccountMatchConfig[] includes;

  /**
   * <p>Maximum number of concurrent async application sync threads.</p>
   * 
   * <p>Defaults to 5.</p>
   */
  private int maxAsyncConcurrent = 5;
  
  /**
   * <p>Whether or not an incremental sync can be paused.</p>
   * 
   * <p>Defaults to 'false'.</p>
   */
  private boolean incrSyncPausable = false;

  /**
   * <p>Whether or not an incremental sync can be cancelled.</p>
   * 
   * <p>Defaults to 'false'.</p>
   */
  private boolean incrSyncCancellable = false;

  /**
   * <p>Whether or not an incremental sync should run in the background.</p>
   * 
   * <p>Defaults to 'true'.</p>
   */
  private boolean incrSyncInBackground = true;
  
  /**
   * Whether or not a remote sync should be allowed to pause.
   * <p>
   * Defaults to {@code true}.
   */
  private boolean remoteSyncPausable = true;
  
  /**
   * Whether or not a remote sync should be allowed to cancel.
   * <p>
   * Defaults to {@code true}.
   */
  private boolean remoteSyncCancellable = true;

  /**
   * <p>Amount of time to wait for a {@link SyncProcess} process to exit when an
   * incremental sync is occurring, in milliseconds.</p>
   * 
   * <p>Defaults to 10 seconds.</p>
   */
  private int incrSyncProcessExitDelay = 10000;
  
  /**
   * Whether or not to run a remote sync as a background process.
   * <p>
   * Defaults to {@code false}.
   */
  private boolean remoteSyncInBackground = false;
  
  /**
   * <p>Amount of time to wait for a {@link SyncProcess} process to exit when extracting
   * application data, in milliseconds.</p>
   * 
   * <p>Defaults to 10 seconds.</p>
   */
  private int remoteSyncProcessExitDelay = 10000;
  
  /**
   * <p>Priority of this configuration.</p>
   * 
   * <p>Can be negative or positive. Defaults to -1.</p>
   */
  private int priority = -1;
  
  /**
   * <p>Whether or not HTTP values are decoded automatically.</p>
   * 
   * <p>Defaults to 'true'</p>
   */
  private boolean autoHttpDecode = true;
  
  /**
   * Dialog configurations.
   */
  private DialogConfig[] dialogs = new DialogConfig[0];
  
  /**
   * <p>Whether or not a restore should re-load the browser's URL.</p>
   * 
   * <p>Defaults to 'false'.</p>
   */
  private boolean restoreToBrowserUrl = false;

  /**
   * Eventable configurations, selected by sub-path.
   */
  private EventableConfig[] eventables;

  /**
   * Candidate eventable configurations, selected by sub-path.
   */
  private EventableConfig[] eventableCandidates;

  /**
   * <p>Progress timeout in milliseconds.</p>
   * 
   * <p>Defaults to NULL, in which case {@link #timeout} multiplied by
   * {@link #DEFAULT_PROGRESSTIMEOUT_MULTIPLIER} is used.</p>
   */
  private Long progressTimeout = null;
  /**
   * This is an instance field, not a constant, despite its name. It is used only when
   * progressTimeout is null.
   */
  private int DEFAULT_PROGRESSTIMEOUT_MULTIPLIER = 5;

  /**
   * <p>Exception names that are treated as fatal.</p>
   * 
   * <p>NOTE: Names can also match the exception message as a regular expression.</p>
   * 
   * <p>Defaults to {@link IllegalAccessException} and {@link InterruptedException}.</p>
   */
  private String[] fatalErrors = new String[] {IllegalAccessException.class.getSimpleName(), InterruptedException.class.getSimpleName()};

  /**
   * <p>Similar to {@link #fatalErrors} except in this case, retries are allowed for the erroneous
   * element.</p>
   * 
   * <p>Defaults to {@link TimeoutException}.</p>
   */
  private String[] resettableErrors = new String[] {TimeoutException.class.getSimpleName()};
    
  /**
   * <p>Specify how many times an element can be retried before failing.</p>
   * 
   * <p>Defaults to 3.</p>
   */
  private int maxPendingRetries = 3;
  
  /**
   * <p>Whether or not to skip the navigation reload on the last node extracted.</p>
   * 
   * <p>Defaults to 'true'.</p>
   */
  private boolean skipNavReloadOnLast = true;
  
  /**
   * <p>Whether the current URL should be reloaded after an eventable error.</p>
   * 
   * <p>Defaults to 'true'.</p>
   */
  private boolean reloadOnEventableError = true;

  /**
   * <p>Whether the application should be restarted after an eventable error.</p>
   * 
   * <p>Defaults to 'false'.</p>
   */
  private boolean restartOnEventableError = false;

  /**
   * Attribute name used to mark the current element.
   * <p>
   * Defaults to {@link #MOBO_SYNC_ELEM_ATTR}.
   */
  private String currentElementAttr = CrawlConfig.MOBO_SYNC_ELEM_ATTR;
  
  /**
   * The value is kept here and exposed through its getter and setter. This class does not read it
   * itself.
   */
  private int idleCpuThreshold = 30;
  
  private boolean requireIdleCpu = false;

  /**
   * Always throws a {@link NullPointerException}.
   */
  public int getSyncProcessExitDelay (SyncProcess syncProcess)
  {
    throw null;
  }

  private String restoreMode;

  public String getCurrentElementAttr()
  {
    return currentElementAttr;
  }

  public CompareConfig[] getCompares()
  {
    return compares;
  }

  /**
   * <p>Returns the compare configurations matching the given sub-path.</p>
   * 
   * @param subPath The subpath to match.
   * @param required Passed on to the match.
   * @return The matching configurations, or an empty list if none are configured.
   * @see {@link SubPathConfigAbstract#isMatch(String, boolean)}.
   */
  public List<CompareConfig> getComparesBySubPath (String subPath, boolean required)
  {
    // Returns early so that a config with no compare entries gives an empty result rather than
    // failing in the loop.
    if (compares == null) { return Collections.emptyList(); }

    List<CompareConfig> ret = new LinkedList<CompareConfig>();
    for (CompareConfig matchConfig : compares)
    {
      if (matchConfig.isMatch (subPath, required))
      {
        ret.add (matchConfig);
      }
    }

    return ret;
  }

  /**
   * @return The starting crawl depth, 1 by default.
   */
  public int getDepth()
  {
    return depth;
  }

  /**
   * @return The maximum crawl depth.
   * @throws NotFoundException If no maximum depth is set.
   */
  public int getDepthMax() throws NotFoundException
  {
    if ( depthMax < 0 )
    {
      throw new NotFoundException ("No custom sync depth defined");
    }
  
    return depthMax;
  }

  /**
   * @return {@link #dialogs}
   */
  public DialogConfig[] getDialogs()
  {
    return dialogs;
  }

  /**
   * @return {@link #downloads}
   */
  public RequestMatcherConfig[] getDownloads()
  {
    return downloads;
  }

  /**
   * @return {@link #eventableCandidates}
   */
  public EventableConfig[] getEventableCandidates()
  {
    return eventableCandidates;
  }

  /**
   * Unlike getEventablesBySubPath, this method throws when nothing is configured. Callers must
   * catch NotFoundException instead of testing for an empty list.
   */
  public List<EventableConfig> getEventableCandidatesBySubPath (String subPath, boolean required) throws NotFoundException
  {
    if ( eventableCandidates == null )
    {
      throw new NotFoundException ("No candidates configured");
    }

    return EventableConfig.getEventablesHelper (eventableCandidates, subPath, required);
  }

  /**
   * @return {@link #eventables}
   */
  public EventableConfig[] getEventables()
  {
    return eventables;
  }

  public List<EventableConfig> getEventablesBySubPath (String subPath, boolean required)
  {
    return EventableConfig.getEventablesHelper (eventables, subPath, required);
  }

  /**
   * @return {@link #excludes}
   */
  public RequestMatcherConfig[] getExcludes()
  {
    return excludes;
  }

  /**
   * @return {@link #fatalErrors}
   */
  public String[] getFatalErrors()
  {
    return fatalErrors;
  }

  /**
   * @return {@link #idleCpuThreshold}
   */
  public int getIdleCpuThreshold()
  {
    return idleCpuThreshold;
  }

  /**
   * @return {@link #includes}
   */
  public AccountMatchConfig[] getIncludes()
  {
    return includes;
  }

  /**
   * @return {@link #incrSyncProcessExitDelay}
   */
  public int getIncrSyncProcessExitDelay()
  {
    return incrSyncProcessExitDelay;
  }

  /**
   * Passes all arguments through to AccountMatchConfig.getFirstMatch, along with the includes
   * array. Any NotFoundException raised there propagates to the caller.
   */
  public AccountMatchConfig getMatchingInclude (Account2 account, boolean prependStar, String subPath, String task, String value) throws NotFoundException
  {
    return AccountMatchConfig.getFirstMatch (includes, account, prependStar, subPath, task, value);
  }

  /**
   * @return {@link #maxAsyncConcurrent}
   */
  public int getMaxAsyncConcurrent()
  {
    return maxAsyncConcurrent;
  }

  /**
   * @return {@link #maxPendingRetries}
   */
  public int getMaxPendingRetries()
  {
    return maxPendingRetries;
  }

  /**
   * @return {@link #minFreshTime}
   */
  public long getMinFreshTime()
  {
    return minFreshTime;
  }

  /**
   * @return {@link #priority}
   */
  public int getPriority()
  {
    return priority;
  }

  /**
   * @return {@link #progressTimeout}
   */
  public long getProgressTimeout()
  {
    return progressTimeout == null ? timeout * DEFAULT_PROGRESSTIMEOUT_MULTIPLIER : progressTimeout;
  }

  /**
   * @return {@link #remoteSyncProcessExitDelay}
   */
  public int getRemoteSyncProcessExitDelay()
  {
    return remoteSyncProcessExitDelay;
  }

  /**
   * @return {@link #resettableErrors}
   */
  public String[] getResettableErrors()
  {
    return resettableErrors;
  }

  /**
   * @return {@link #restoreMode}
   */
  public String getRestoreMode() throws NotFoundException
  {
    if ( restoreMode == null )
    {
      throw new NotFoundException ("No restore mode set");
    }
    
    return restoreMode;
  }

  /**
   * @return {@link #threshold}
   */
  public double getThreshold()
  {
    return threshold;
  }

  /**
   * @return {@link #timeout}
   */
  public int getTimeout()
  {
    return timeout;
  }

  /**
   * @return {@link #timeoutFile}
   */
  public long getTimeoutFile()
  {
    return timeoutFile;
  }

  /**
   * @return {@link #attrNameLowerCase}
   */
  public boolean isAttrNameLowerCase()
  {
    return attrNameLowerCase;
  }

  /**
   * @return {@link #autoHttpDecode}
   */
  public boolean isAutoHttpDecode()
  {
    return autoHttpDecode;
  }

  /**
   * @return {@link #detectDownload}
   */
  public boolean isDetectDownload()
  {
    return detectDownload;
  }

  public boolean isDownload (boolean includeAccount, String url, String task, String value)
  {
    //Match only the last path segment, without its anchor.
    String subPath = url.lastIndexOf ('/') >= 0 && url.lastIndexOf ('/') < url.length() - 1 ? url.substring (url.lastIndexOf ('/') + 1) : url;
    subPath = (subPath.indexOf ('#') > 0) ? subPath.substring (0, subPath.indexOf ('#')) : subPath;

    // A null downloads array throws here, because the for-each loop dereferences it. The field
    // starts out as an empty array, but setDownloads can replace it with anything.
    for (RequestMatcherConfig download : downloads)
    {
      if ( download.isMatch (includeAccount, subPath, task, value) )
      {
        return true;
      }
    }

    for (RequestMatcherConfig download : getDownloadsUrls())
    {
      if ( download.isMatch (includeAccount, subPath, task, value) )
      {
        return true;
      }
    }

    return false;
  }

  /**
   * @return {@link #downloadEndsNav}
   */
  public boolean isDownloadEndsNav()
  {
    return downloadEndsNav;
  }

  /**
   * @return {@link #downloadWithoutNav}
   */
  public boolean isDownloadWithoutNav()
  {
    return downloadWithoutNav;
  }

  /**
   * Returns true when getFirstMatch finds an entry. getFirstMatch signals that nothing matched by
   * throwing NotFoundException, and that exception is turned into false here.
   */
  public boolean isExcluded (boolean includeAccount, String subPath, String task, String value)
  {
    try
    {
      RequestMatcherConfig.getFirstMatch (excludes, includeAccount, subPath, task, value);
     
      return true;
    }
    catch (NotFoundException e)
    {
      return false;
    }
  }

  /**
   * @return Whether the error matches one of {@link #fatalErrors}
   */
  public boolean isFatalError (Throwable e)
  {
    for (String fatal : fatalErrors)
    {
      if ( e.getClass().getSimpleName().equals (fatal) || (e.getMessage() != null && e.getMessage().matches (fatal)) )
      {
        return true;
      }
    }
    
    return false;
  }

  /**
   * @return {@link #incrSyncCancellable}
   */
  public boolean isIncrSyncCancellable()
  {
    return incrSyncCancellable;
  }

  /**
   * @return {@link #incrSyncInBackground}
   */
  public boolean isIncrSyncInBackground()
  {
    return incrSyncInBackground;
  }

  /**
   * @return {@link #incrSyncPausable}
   */
  public boolean isIncrSyncPausable()
  {
    return incrSyncPausable;
  }

  /**
   * @return {@link #newWindowEndsNav}
   */
  public boolean isNewWindowEndsNav()
  {
    return newWindowEndsNav;
  }

  /**
   * @return {@link #reloadOnEventableError}
   */
  public boolean isReloadOnEventableError()
  {
    return reloadOnEventableError;
  }

  public boolean isRemoteSyncCancellable()
  {
    return remoteSyncCancellable;
  }

  public boolean isRemoteSyncInBackground()
  {
    return remoteSyncInBackground;
  }

  public boolean isRemoteSyncPausable()
  {
    return remoteSyncPausable;
  }

  /**
   * @return {@link #requireIdleCpu}
   */
  public boolean isRequireIdleCpu()
  {
    return requireIdleCpu;
  }

  /**
   * @param e The error to check.
   * @return Whether the error matches one of {@link #resettableErrors}
   */
  public boolean isResettableError (Throwable e)
  {
    for (String fatal : resettableErrors)
    {
      if ( e.getClass().getSimpleName().equals (fatal) || (e.getMessage() != null && e.getMessage().matches (fatal)) )
      {
        return true;
      }
    }
    
    return false;
  }

  /**
   * @return {@link #restartOnEventableError}
   */
  public boolean isRestartOnEventableError()
  {
    return restartOnEventableError;
  }

  /**
   * @return {@link #restoreToBrowserUrl}
   */
  public boolean isRestoreToBrowserUrl()
  {
    return restoreToBrowserUrl;
  }

  /**
   * @return {@link #skipNavReloadOnLast}
   */
  public boolean isSkipNavReloadOnLast()
  {
    return skipNavReloadOnLast;
  }

  /**
   * @return {@link #stopOnError}
   */
  public boolean isStopOnError()
  {
    return stopOnError;
  }

  public boolean isUrlAccountScoped()
  {
    return urlAccountScoped;
  }

  public boolean isUrlScoped()
  {
    return urlScoped;
  }

  /**
   * @return {@link #waitQuiesced}
   */
  public boolean isWaitQuiesced()
  {
    return waitQuiesced;
  }

  /**
   * @param attrNameLowerCase {@link #attrNameLowerCase}
   */
  public void setAttrNameLowerCase (boolean attrNameLowerCase)
  {
    this.attrNameLowerCase = attrNameLowerCase;
  }

  /**
   * @param autoHttpDecode {@link #autoHttpDecode}
   */
  public void setAutoHttpDecode (boolean autoHttpDecode)
  {
    this.autoHttpDecode = autoHttpDecode;
  }

  /**
   * @param compares {@link #compares}
   */
  public void setCompares (CompareConfig[] compares)
  {
    this.compares = compares;
  }

  /**
   * @param currentElementAttr {@link #currentElementAttr}
   */
  public void setCurrentElementAttr (String currentElementAttr)
  {
    this.currentElementAttr = currentElementAttr;
  }

  /**
   * The depth is capped only by a depthMax that is already set and positive. Call setDepthMax
   * before setDepth. Setting the maximum afterwards does not lower a depth that was stored
   * earlier. For example, with depthMax 10, setDepth(25) stores 10. With no maximum set (-1) or a
   * maximum of 0, it stores 25.
   */
  public void setDepth (int depth)
  {
    if ( depthMax > 0 )
    {
      this.depth = depth > depthMax ? depthMax : depth;
    }
    else
    {
      this.depth = depth;
    }
  }

  /**
   * <p>Specify a maximum depth, capped at 99.</p>
   * 
   * @param maxDepth {@link #depthMax}
   */
  public void setDepthMax (int maxDepth)
  {
    // Values above 99 are stored as 99. Values below that, including zero and negatives, are
    // stored as given. A negative value makes getDepthMax throw again, and zero does not cap
    // setDepth.
    int MAX_DEPTH = 99;
    this.depthMax = maxDepth > MAX_DEPTH ? MAX_DEPTH : maxDepth;
  }

  /**
   * @param detectDownload {@link #detectDownload}
   */
  public void setDetectDownload (boolean detectDownload)
  {
    this.detectDownload = detectDownload;
  }

  /**
   * @param dialogs {@link #dialogs}
   */
  public void setDialogs (DialogConfig[] dialogs)
  {
    this.dialogs = dialogs;
  }

  /**
   * @param downloadEndsNav {@link #downloadEndsNav}
   */
  public void setDownloadEndsNav (boolean downloadEndsNav)
  {
    this.downloadEndsNav = downloadEndsNav;
  }

  /**
   * @param downloadWithoutNav {@link #downloadWithoutNav}
   */
  public void setDownloadWithoutNav (boolean downloadWithoutNav)
  {
    this.downloadWithoutNav = downloadWithoutNav;
  }

  /**
   * @param downloads {@link #downloads}
   */
  public void setDownloads (RequestMatcherConfig[] downloads)
  {
    this.downloads = downloads;
  }

  public void setEventableCandidates (EventableConfig[] eventableCandidates)
  {
    this.eventableCandidates = eventableCandidates;
  }

  /**
   * @param eventables {@link #eventables}
   */
  public void setEventables (EventableConfig[] eventables)
  {
    this.eventables = eventables;
  }

  /**
   * @param excludes {@link #excludes}
   */
  public void setExcludes (RequestMatcherConfig[] excludes)
  {
    this.excludes = excludes;
  }

  /**
   * @param fatalErrors {@link #fatalErrors}
   */
  public void setFatalErrors (String[] fatalErrors)
  {
    this.fatalErrors = fatalErrors;
  }

  /**
   * @param idleCpuThreshold {@link #idleCpuThreshold}
   */
  public void setIdleCpuThreshold (int idleCpuThreshold)
  {
    this.idleCpuThreshold = idleCpuThreshold;
  }

  /**
   * @param includes {@link #includes}
   */
  public void setIncludes (AccountMatchConfig[] includes)
  {
    this.includes = includes;
  }

  /**
   * @param incrSyncCancellable {@link #incrSyncCancellable}
   */
  public void setIncrSyncCancellable (boolean incrSyncCancellable)
  {
    this.incrSyncCancellable = incrSyncCancellable;
  }

  /**
   * @param incrSyncInBackground {@link #incrSyncInBackground}
   */
  public void setIncrSyncInBackground (boolean incrSyncInBackground)
  {
    this.incrSyncInBackground = incrSyncInBackground;
  }

  /**
   * @param incrSyncPausable {@link #incrSyncPausable}
   */
  public void setIncrSyncPausable (boolean incrSyncPausable)
  {
    this.incrSyncPausable = incrSyncPausable;
  }

  /**
   * @param incrSyncProcessExitDelay {@link #incrSyncProcessExitDelay}
   */
  public void setIncrSyncProcessExitDelay (int incrSyncProcessExitDelay)
  {
    this.incrSyncProcessExitDelay = incrSyncProcessExitDelay;
  }

  /**
   * @param maxAsyncConcurrent {@link #maxAsyncConcurrent}
   */
  public void setMaxAsyncConcurrent (int maxAsyncConcurrent)
  {
    this.maxAsyncConcurrent = maxAsyncConcurrent;
  }

  /**
   * @param maxPendingRetries {@link #maxPendingRetries}
   */
  public void setMaxPendingRetries (int maxPendingRetries)
  {
    this.maxPendingRetries = maxPendingRetries;
  }

  /**
   * @param minFreshTime {@link #minFreshTime}
   */
  public void setMinFreshTime (long minFreshTime)
  {
    this.minFreshTime = minFreshTime;
  }

  /**
   * @param newWindowEndsNav {@link #newWindowEndsNav}
   */
  public void setNewWindowEndsNav (boolean newWindowEndsNav)
  {
    this.newWindowEndsNav = newWindowEndsNav;
  }

  /**
   * @param priority New {@link #priority}.
   */
  public void setPriority (int priority)
  {
    this.priority = priority;
  }

  /**
   * @param progressTimeout New {@link #progressTimeout}
   */
  public void setProgressTimeout (long progressTimeout)
  {
    this.progressTimeout = progressTimeout;
  }

  /**
   * @param reloadOnEventableError {@link #reloadOnEventableError}
   */
  public void setReloadOnEventableError (boolean reloadOnEventableError)
  {
    this.reloadOnEventableError = reloadOnEventableError;
  }

  /**
   * @param remoteSyncCancellable {@link #remoteSyncCancellable}
   */
  public void setRemoteSyncCancellable (boolean remoteSyncCancellable)
  {
    this.remoteSyncCancellable = remoteSyncCancellable;
  }

  /**
   * @param remoteSyncInBackground {@link #remoteSyncInBackground}
   */
  public void setRemoteSyncInBackground (boolean remoteSyncInBackground)
  {
    this.remoteSyncInBackground = remoteSyncInBackground;
  }

  /**
   * @param remoteSyncPausable {@link #remoteSyncPausable}
   */
  public void setRemoteSyncPausable (boolean remoteSyncPausable)
  {
    this.remoteSyncPausable = remoteSyncPausable;
  }

  /**
   * @param remoteSyncProcessExitDelay {@link #remoteSyncProcessExitDelay}
   */
  public void setRemoteSyncProcessExitDelay (int remoteSyncProcessExitDelay)
  {
    this.remoteSyncProcessExitDelay = remoteSyncProcessExitDelay;
  }

  /**
   * @param requireIdleCpu {@link #requireIdleCpu}
   */
  public void setRequireIdleCpu (boolean requireIdleCpu)
  {
    this.requireIdleCpu = requireIdleCpu;
  }

  /**
   * @param resettableErrors {@link #resettableErrors}
   */
  public void setResettableErrors (String[] resettableErrors)
  {
    this.resettableErrors = resettableErrors;
  }

  /**
   * @param restartOnEventableError {@link #restartOnEventableError}
   */
  public void setRestartOnEventableError (boolean restartOnEventableError)
  {
    this.restartOnEventableError = restartOnEventableError;
  }

  /**
   * @param restoreMode {@link #restoreMode}
   */
  public void setRestoreMode (String restoreMode)
  {
    this.restoreMode = restoreMode;
  }

  /**
   * @param restoreToBrowserUrl {@link #restoreToBrowserUrl}
   */
  public void setRestoreToBrowserUrl (boolean restoreToBrowserUrl)
  {
    this.restoreToBrowserUrl = restoreToBrowserUrl;
  }

  /**
   * @param skipNavReloadOnLast {@link #skipNavReloadOnLast}
   */
  public void setSkipNavReloadOnLast (boolean skipNavReloadOnLast)
  {
    this.skipNavReloadOnLast = skipNavReloadOnLast;
  }

  /**
   * @param stopOnError {@link #stopOnError}
   */
  public void setStopOnError (boolean stopOnError)
  {
    this.stopOnError = stopOnError;
  }

  /**
   * @param threshold {@link #threshold}
   */
  public void setThreshold (double threshold)
  {
    this.threshold = threshold;
  }

  /**
   * @param timeout
   * @see {@link #timeout}
   */
  public void setTimeout (int timeout)
  {
    this.timeout = timeout;
  }

  /**
   * @param timeoutFile {@link #timeoutFile}
   */
  public void setTimeoutFile (long timeoutFile)
  {
    this.timeoutFile = timeoutFile;
  }

  /**
   * @param urlAccountScoped {@link #urlAccountScoped}
   */
  public void setUrlAccountScoped (boolean urlAccountScoped)
  {
    this.urlAccountScoped = urlAccountScoped;
  }

  /**
   * @param urlScoped {@link #urlScoped}
   */
  public void setUrlScoped (boolean urlScoped)
  {
    this.urlScoped = urlScoped;
  }

  /**
   * @param waitQuiesced {@link #waitQuiesced}
   */
  public void setWaitQuiesced (boolean waitQuiesced)
  {
    this.waitQuiesced = waitQuiesced;
  }

  /**
   * Validates only eventables and compares, and either may be null. The other arrays, such as
   * dialogs, downloads and excludes, are not checked here.
   */
  @Override
  public void validate()
  {
    if ( eventables != null )
    {
      for (EventableConfig e : eventables)
      {
        e.validate();
      }
    }
    
    if ( compares != null )
    {
      for (CompareConfig c : compares)
      {
        c.validate();
      }
    }
  }
  
  /**
   * A dialog rule pairing a text pattern with an action. The pattern is compiled once, when the
   * text is set.
   */
  public static class DialogConfig extends SubPathConfigAbstract
  {
    private static final long serialVersionUID = -3076908109981834340L;
    
    private String action;
    
    private String text;
    
    private Pattern textPattern;
    
    public DialogConfig (String text, String action)
    {
      // The constructor goes through setText so that text and textPattern are always set together
      // and cannot get out of step.
      setText (text);
      this.action = action;
    }
    
    public String getAction()
    {
      return action;
    }

    public String getText()
    {
      return text;
    }

    public Pattern getTextPattern()
    {
      return textPattern;
    }

    public void setAction (String action)
    {
      this.action = action;
    }

    /**
     * Pattern.DOTALL lets '.' match line breaks, so a pattern can span a multi-line dialog text. A
     * null text throws NullPointerException from Pattern.compile, and invalid syntax throws
     * PatternSyntaxException. If compiling throws, text has already been updated, but textPattern
     * keeps its old value.
     */
    public void setText (String text)
    {
      this.text = text;
      this.textPattern = Pattern.compile (text, Pattern.DOTALL);
    }
  }

}
