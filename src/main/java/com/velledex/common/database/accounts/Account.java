package com.velledex.common.database.accounts;

import app.account.Account2;
import com.velledex.agent.messaging.model.Day;
import com.velledex.agent.messaging.model.SyncSchedule;
import com.velledex.agent.messaging.model.TimeOfDay;
import com.velledex.common.config.AppConfig;
import com.velledex.common.crawl.CrawlStatus;
import com.velledex.common.manager.statistics.ClientStatistics;
import com.velledex.utilities.exceptions.ConfigurationException;
import com.velledex.utilities.exceptions.NotFoundException;

import f.a.b.a.MessageBuilder;
import f.e.d0.StringConstants;
import f.e.f0.c.HostPattern;
import f.e.f0.c.UrlPatterns;
import com.velledex.apache.commons.StringUtils;
import f.e.q.e.a.UidValidator;
import f.e.q.e.c.BaseEntity;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class Account extends BaseEntity implements Serializable, Cloneable
{
	public static final TimeOfDay							DEFAULT_DAILY_TOD									= TimeOfDay.from24HourClock( 17 , 0 );

	public static final TimeOfDay							DEFAULT_WEEKLY_TOD									= TimeOfDay.from24HourClock( 17 , 0 );

	public static final int									DEFAULT_HOURLY_INTERVAL								= 24;

	public static final int									DEFAULT_TEST_PORT									= 80;

	public static final int									DEFAULT_TEST_INTERVAL								= 10;

	private static final long								serialVersionUID									= 7356425867767818493L;

	/**
	 * Field _url.
	 */
	private String											_url;

	/**
	 * Field _user.
	 */
	@Deprecated
	private String											_user;

	@Deprecated
	private byte[]											_pw;

	@Deprecated
	private byte[]											_pwHashed;

	private String											_appTypeForce;

	/**
	 * Field _cacheMax.
	 */
	private int												_cacheMax											= 500;

	/**
	 * Field _cacheSize.
	 */
	private long											_cacheSize;

	/**
	 * Field _enabled.
	 */
	private boolean											_enabled											= true;

	/**
	 * Field _isPwRequired.
	 */
	@Deprecated
	private boolean											_isPwRequired;

	/**
	 * Field _formAuthDisabled.
	 */
	@Deprecated
	private boolean											_formAuthDisabled;

	/**
	 * Field _formAuthName.
	 */
	@Deprecated
	private String											_formAuthName;

	/**
	 * Field _detectedName.
	 */
	@Deprecated
	private String											_detectedName;

	/**
	 * Field _name.
	 */
	@Deprecated
	private String											_name;

	/**
	 * Field _hostAliases.
	 */
	@Deprecated
	private String[]										_hostAliases;

	/**
	 * Field _siteAliasesPatterns.
	 */
	@Deprecated
	private transient List<HostPattern>						_siteAliasesPatterns;

	/**
	 * Field _loginFormUrl.
	 */
	@Deprecated
	private String											_loginFormUrl;

	/**
	 * Field _loginTargetUrl.
	 */
	@Deprecated
	private String											_loginTargetUrl;

	@Deprecated
	private boolean											_isBranchedAccount;

	/**
	 * Field _appType.
	 */
	private String											_appType;

	/**
	 * Per-account application configuration file.
	 */
	private transient AppConfig								_appConfig											= null;

	/**
	 * Flag indicating whether or not to assume the support site config URL is correct.
	 */
	@Deprecated
	private boolean											_isAutoBaseUrl										= false;

	@Deprecated
	private ClientStatistics								_statsSync;

	@Deprecated
	private Integer											_testTcpPort;

	@Deprecated
	private String											_testHttpUrl;

	@Deprecated
	private int												_testInterval										= DEFAULT_TEST_INTERVAL;

	@Deprecated
	private int												_testTimeout										= Integer.MIN_VALUE;

	/**
	 * Local database reference to the OID of the site config associated to the account.
	 */
	private long											_siteConfigOid										= 0;

	private long											_serverOid											= 0;

	/**
	 * User-editable <code>Account</code> attributes.
	 */
	@Deprecated
	private boolean											_isUserEditable										= true;

	/**
	 * Field _isUserDisableable.
	 */
	@Deprecated
	private boolean											_isUserDisableable									= true;

	/**
	 * Field _isUserSyncable.
	 */
	@Deprecated
	private boolean											_isUserSyncable										= true;

	/**
	 * Field _isUserCanEditConnectivity.
	 */
	@Deprecated
	private boolean											_isUserCanEditConnectivity							= true;

	/**
	 * Field _isUserCanEditSyncSchedule.
	 */
	@Deprecated
	private boolean											_isUserCanEditSyncSchedule							= true;

	/**
	 * Field _isUserCanEditLocation.
	 */
	@Deprecated
	private boolean											_isUserCanEditLocation								= true;

	/**
	 * Field _isUserCanEditCacheDetails.
	 */
	@Deprecated
	private boolean											_isUserCanEditCacheDetails							= true;

	/**
	 * Field _isUserCanPurgeCache.
	 */
	@Deprecated
	private boolean											_isUserCanPurgeCache								= true;

	/**
	 * Flag to indicate if Integrated Windows Authentication (IWA) is enabled for this account.
	 */
	@Deprecated
	private boolean											_isIwaEnabled;

	/**
	 * Indicates if this account should only be sync'd when idle.
	 */
	@Deprecated
	private boolean											_isSyncOnlyWhenIdle									= true;

	/**
	 * Flag indicating whether or not 'customized' syncing is enabled.
	 */
	@Deprecated
	private boolean											_isSyncEnabled										= false;

	/**
	 * Flag indicating whether or not to purge before syncing.
	 */
	@Deprecated
	private boolean											_isPreSyncPurgeEnabled								= false;

	/**
	 * Sync type for custom accounts only.
	 */
	@Deprecated
	private SyncSchedule.Interval							interval											= SyncSchedule.Interval.HOURLY;

	@Deprecated
	private boolean											_rescheduleMissedWindow								= true;
	
	@Deprecated
	private boolean											onlyWhenIdle										= true;

	@Deprecated
	private SyncSchedule.StartType							startType											= SyncSchedule.StartType.RELATIVE;

	@Deprecated
	private SyncSchedule.SyncMode							_syncMode											= SyncSchedule.SyncMode.ALL;
	
	/**
	 * Last date/time the account was synced.
	 */
	@Deprecated
	private java.util.Date									_syncTimeLast										= null;

	/**
	 * The sync status of the last sync.
	 */
	@Deprecated
	private CrawlStatus										_syncStatusLast										= null;

	/**
	 * Next date/time that this account should be sync'd. <b>Note:</b>: this does not dictate the actual sync operation.
	 * It merely indicates to interested components when the action should or was scheduled to take place.
	 */
	@Deprecated
	private java.util.Date									_syncTimeNext										= null;

	@Deprecated
	private boolean											_isCacheDetailsCustomized;

	@Deprecated
	private boolean											_isConnectivityCustomized;

	@Deprecated
	private boolean											_isLocationCustomized;

	@Deprecated
	private boolean											_isSyncCustomized;

	/**
	 * Hour or minute values for the custom sync interval. Allowed values must be non-negative.
	 */
	@Deprecated
	private int												_syncIntervalHrs									= DEFAULT_HOURLY_INTERVAL;

	@Deprecated
	private int												_syncIntervalMins									= 0;

	/**
	 * Flag indicating whether or not the test mode is auto or manual.
	 */
	@Deprecated
	private boolean											_testModeAuto										= true;

	private ClientStatistics								_stats;

	/**
	 * The synchronization link depth.
	 */
	@Deprecated
	private int												_syncDepth											= 2;

	@Deprecated
	private int												_syncDepthMax										= -1;

	@Deprecated
	private String[]										_daysOfWeekOdb;

	/**
	 * View/list/menu sequence value for proper ordering when left to its own devices.
	 */
	@Deprecated
	private int												_viewSeq											= 0;

	/**
	 * Extended feature support.
	 */
	@Deprecated
	private ReadingListSyncInterval							_readingListPinnedIntervalType;

	@Deprecated
	private long											_readingListPinnedInterval;

	@Deprecated
	private Long											_lastSuccessfulPinnedSync;

	@Deprecated
	private ReadingListSyncInterval							_readingListFollowedIntervalType;

	@Deprecated
	private long											_readingListFollowedInterval;

	@Deprecated
	private Long											_lastSuccessfulFollowedSync;

	/**
	 * Template support.
	 */
	private boolean											_isAccountTemplate									= false;

	private Integer											_templateUid										= null;

	private boolean											_isUrlRegEx											= false;
	
	private final int										_uid;

	@Deprecated
	private ConnectTestType									_testType											= ConnectTestType.HTTP;

	/* Flag to indicate if this site config reflects an MMC confirmed config. */
	private Boolean											_mmcConfirmed										= null;

	private String											_siteConfigUrl										= null;

	@Deprecated
	private boolean											_usernameInLookupKey								= true;

	@Deprecated
	private boolean											_usageBasedAccount									= false;

	/**
	 * Internal testing enumeration for the connectivity test type (TCP/HTTP).
	 */
	public enum ConnectTestType
	{
		TCP ,
		HTTP;

		public static ConnectTestType getType( String type ) throws NotFoundException
		{
			if ( type.equalsIgnoreCase( TCP.toString() ) )
			{
				return TCP;
			}
			if ( type.equalsIgnoreCase( HTTP.toString() ) )
			{
				return HTTP;
			}
			throw new NotFoundException( MessageBuilder.concat( "Unknown test type: " , type ) );
		}
	}

	/**
	 * Default constructor
	 */
	public Account()
	{
		int tmpUid = 0;
		do
		{
			tmpUid = UUID.randomUUID().hashCode();
		}
		while ( UidValidator.isReserved( tmpUid ) || tmpUid < 0 );
		_uid = tmpUid;
	}

	public Account( int uid )
	{
		_uid = uid;
	}

	/**
	 * Determine the default port based on the URL or the default for its protocol. If default cannot be derived assume
	 * port 80.
	 */
	private int getDefaultPort()
	{
		int port = -1;
		try
		{
			URL url = new URL( _url );
			port = url.getPort();
			if ( port == -1 )
			{
				port = url.getDefaultPort();
			}
		}
		catch ( MalformedURLException ignoreInvalidUrls )
		{
		}
		return (port != -1) ? port : DEFAULT_TEST_PORT;
	}

	/**
	 * Add new host alias satellite sites.
	 */
	@Deprecated
	public void addHostAliases( String[] hosts )
	{
		// Make sure input value is always lower case.
		List<String> aliases = (_hostAliases == null) ? new ArrayList<String>() : new ArrayList<String>( Arrays
		                .asList( _hostAliases ) );
		for ( String host : hosts )
		{
			host = host.toLowerCase();
			if ( !aliases.contains( host ) )
			{
				aliases.add( host );
			}
		}
		setHostAliases( aliases.toArray( new String[0] ) );
	}

	/**
	 * Determine if this account requires credentials.
	 */
	@Deprecated
	public boolean areCredentialsRequired()
	{
		return isPwRequired() && !_isIwaEnabled;
	}

	@Deprecated
	public void clearPw()
	{
		_pw = null;
		_pwHashed = null;
	}

	/**
	 * Override clone().
	 * 
	 * Creates and returns a copy of this object. The precise meaning of "copy" may depend on the class of the object.
	 * The general intent is that, for any object <code>x</code>, the expression: <blockquote>
	 * 
	 * <pre>
	 * x.clone() != x
	 * </pre>
	 * 
	 * </blockquote> will be true, and that the expression:
	 * 
	 * <blockquote>
	 * 
	 * <pre>
	 * x.clone().getClass() == x.getClass()
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * will be <code>true</code>, but these are not absolute requirements. While it is typically the case that:
	 * 
	 * <blockquote>
	 * 
	 * <pre>
	 * x.clone().equals( x )
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * will be true, this is not an absolute requirement.
	 * <p>
	 * 
	 * By convention, the returned object should be obtained by calling
	 * <code>super.clone</code>. If a class and all of its superclasses (except <code>Object</code>) obey this
	 * convention, it will be the case that:
	 * 
	 * <pre>
	 * x.clone().getClass() == x.getClass()
	 * </pre>
	 * 
	 * </p>
	 * <p>
	 * 
	 * By convention, the object returned by this method should be independent of this object (which is being cloned).
	 * To achieve this independence, it may be necessary to modify one or more fields of the object returned by
	 * <code>super.clone</code> before returning it. Typically, this means copying any mutable objects that comprise the
	 * internal "deep structure" of the object being cloned and replacing the references to these objects with references
	 * to the copies. If a class contains only primitive fields or references to immutable objects, then it is usually
	 * the case that no fields in the object returned by <code>super.clone</code> need to be modified.
	 * </p>
	 * <p>
	 * 
	 * The method <code>clone</code> for class <code>Object</code> performs a specific cloning operation. First, if the
	 * class of this object does not implement the interface <code>Cloneable</code>, then a
	 * <code>CloneNotSupportedException</code> is thrown. Note that all arrays are considered to implement the interface
	 * <code>Cloneable</code>. Otherwise, this method creates a new instance of the class of this object and initializes
	 * all its fields with exactly the contents of the corresponding fields of this object, as if by assignment; the
	 * contents of the fields are not themselves cloned. Thus, this method performs a "shallow copy" of this object, not
	 * a "deep copy" operation.
	 * </p>
	 * <p>
	 * 
	 * The class <code>Object</code> does not itself implement the interface <code>Cloneable</code>, so calling the
	 * <code>clone</code> method on an object whose class is <code>Object</code> will result in throwing an exception at
	 * run time.
	 * </p>
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone()
	{
		Account clone = null;
		try
		{
			clone = (Account) super.clone();
			clone._daysOfWeekOdb = (_daysOfWeekOdb != null) ? _daysOfWeekOdb.clone() : null;
			clone.setEntityToken( getEntityToken() );
		}
		catch ( CloneNotSupportedException cnse )
		{
			// This exception should never be thrown.
			throw new UnsupportedOperationException( "Base class is not cloneable" , cnse );
		}
		return clone;
	}

	/**
	 * Evaluate comparison of objects.
	 * 
	 * @param obj
	 * @return true if equivalent. Otherwise false.
	 */
	@Override
	public boolean equals( Object obj )
	{
		if ( obj instanceof Account && ((Account) obj).getUid() == getUid() )
		{
			return true;
		}
		return super.equals( obj );
	}

	public AppConfig getAppConfig() throws NotFoundException
	{
		if ( _appConfig == null )
		{
			throw new NotFoundException( "App not set" );
		}
		return _appConfig;
	}

	public String getAppType() throws NotFoundException
	{
		if ( _appType == null )
		{
			throw new NotFoundException( "App type not set" );
		}
		return _appType;
	}

	public String getAppTypeForce()
	{
		return _appTypeForce;
	}

	/**
	 * Direct access to the internal reference for the app type, which may be null. <b>Note:</b>This method is intended
	 * for limited visibility outside of this class. The <code>getAppType()</code> method should be used in most cases.
	 */
	public String getAppTypeOrNull()
	{
		return _appType;
	}

	/**
	 * Retrieve the exact cache size in effect.
	 */
	public final int getCacheMax()
	{
		return _cacheMax;
	}

	public long getCacheSize()
	{
		return _cacheSize;
	}

	/**
	 * @return the daysOfWeek
	 */
	@Deprecated
	public Set<Day> getDaysOfWeek()
	{
		Set<Day> daysOfWeek = new HashSet<Day>();
		if ( _daysOfWeekOdb != null )
		{
			for ( String dayName : _daysOfWeekOdb )
			{
				if ( dayName == null )
				{
					continue;
				}
				Day day = null;
				try
				{
					day = Day.valueOf( dayName );
				}
				catch ( RuntimeException ignored )
				{
				}
				if ( day != null )
				{
					daysOfWeek.add( day );
				}
			}
		}
		return daysOfWeek;
	}

	/**
	 * @return the detectedName
	 * @throws NotFoundException
	 */
	@Deprecated
	public String getDetectedName() throws NotFoundException
	{
		if ( _detectedName == null )
		{
			throw new NotFoundException( "No name defined" );
		}
		return _detectedName;
	}

	/**
	 * Returns the most appropriate name for this account. The algorithm is as follows:
	 * <ol>
	 * <li>Provides user-defined name, or</li>
	 * <li>Detected web server name, or</li>
	 * <li>account URL.</li>
	 * </ol>
	 * The name that is returned is <b>not</b> abbreviated; it is the complete name or URL.
	 */
	public String getDisplayName()
	{
		return getDisplayName( null );
	}

	/**
	 * @return the _formAuthName
	 */
	@Deprecated
	public String getFormAuthName()
	{
		return _formAuthName;
	}

	/**
	 * Retrieve the known host aliases.
	 * 
	 * @return an array of host names.
	 */
	@Deprecated
	public String[] getHostAliases()
	{
		return ( _hostAliases == null ) ? new String[] {} : _hostAliases;
	}

	/**
	 * Return the interval of synchronization.
	 * 
	 * @return the interval
	 */
	@Deprecated
	public SyncSchedule.Interval getInterval()
	{
		return interval;
	}

	@Deprecated
	public Long getLastSuccessfulFollowedSync()
	{
		return _lastSuccessfulFollowedSync;
	}

	@Deprecated
	public Long getLastSuccessfulPinnedSync()
	{
		return _lastSuccessfulPinnedSync;
	}

	/**
	 * @return the loginUrl
	 * @throws NotFoundException
	 */
	@Deprecated
	public String getLoginFormUrl() throws NotFoundException
	{
		if ( _loginFormUrl == null )
		{
			throw new NotFoundException( "Login form not configured" );
		}
		return _loginFormUrl;
	}

	/**
	 * @return the _loginTargetUrl
	 * @throws NotFoundException if no URL defined.
	 */
	@Deprecated
	public String getLoginTargetUrl() throws NotFoundException
	{
		return ( _loginTargetUrl == null ) ? getLoginFormUrl() : _loginTargetUrl;
	}

	/**
	 * @return the name
	 * @throws NotFoundException
	 */
	@Deprecated
	public String getName() throws NotFoundException
	{
		if ( _name == null || _name.length() == 0 )
		{
			throw new NotFoundException( "No name is set" );
		}
		return _name;
	}

	/**
	 * Return the raw value for the customer-modifiable name.
	 */
	@Deprecated
	public String getNameRaw()
	{
		int constantValue = StringUtils.CONSTANT_VALUE;
		return _name == null ? "" : _name;
	}

	/**
	 * Return the stored password, decrypted with the given key.
	 * 
	 * @return pw
	 * @throws NotFoundException if no password is set.
	 */
	@Deprecated
	public final String getPw( Key theKey ) throws NotFoundException
	{
		if ( _pw == null )
		{
			throw new NotFoundException( "No password set" );
		}
		try
		{
			Cipher cipher = Cipher.getInstance( theKey.getAlgorithm() );
			cipher.init( Cipher.DECRYPT_MODE , theKey );
			return new String( cipher.doFinal( _pw ) );
		}
		catch ( GeneralSecurityException e )
		{
			throw new IllegalStateException( "Password could not be decrypted" , e );
		}
	}

	@Deprecated
	public long getReadingListFollowedInterval()
	{
		return _readingListFollowedInterval;
	}

	/**
	 * Return the interval type for followed articles.
	 */
	@Deprecated
	public ReadingListSyncInterval getReadingListFollowedIntervalType()
	{
		return _readingListFollowedIntervalType;
	}

	/**
	 * @return the readingListInterval
	 */
	@Deprecated
	public long getReadingListPinnedInterval()
	{
		return _readingListPinnedInterval;
	}

	/**
	 * Return the interval type for pinned articles.
	 */
	@Deprecated
	public ReadingListSyncInterval getReadingListPinnedIntervalType()
	{
		return _readingListPinnedIntervalType;
	}

	/**
	 * Associated MMC Server OID (AOID).
	 */
	public long getServerOid()
	{
		return _serverOid;
	}

	/**
	 * Build in a thread-safe manner the list of host aliasing patterns.
	 */
	@Deprecated
	public synchronized List<HostPattern> getSiteAliasesPatterns()
	{
		if ( _siteAliasesPatterns == null )
		{
			_siteAliasesPatterns = new LinkedList<HostPattern>();
			if ( _hostAliases != null )
			{
				for ( String host : _hostAliases )
				{
					_siteAliasesPatterns.add( new HostPattern( host ) );
				}
			}
		}
		return _siteAliasesPatterns;
	}

	public long getSiteConfigOid()
	{
		return _siteConfigOid;
	}

	/**
	 * Retrieve the server lookup URL for the application config file.
	 */
	public String getSiteConfigUrl()
	{
		return _siteConfigUrl;
	}

	/**
	 * @return the startType
	 */
	@Deprecated
	public SyncSchedule.StartType getStartType()
	{
		return startType;
	}

	public synchronized ClientStatistics getStats()
	{
		if ( _stats == null )
		{
			_stats = new ClientStatistics( _uid );
		}
		return _stats;
	}

	@Deprecated
	public synchronized ClientStatistics getStatsSync()
	{
		if ( _statsSync == null )
		{
			_statsSync = new ClientStatistics( _uid );
		}
		return _statsSync;
	}

	@Deprecated
	public int getSyncDepth() throws NotFoundException
	{
		if ( _syncDepth <= 0 )
		{
			throw new NotFoundException( "No custom sync depth defined" );
		}
		return _syncDepth;
	}

	@Deprecated
	public int getSyncDepthMax() throws NotFoundException
	{
		if ( _syncDepthMax < 0 )
		{
			throw new NotFoundException( "Max sync depth not specified." );
		}
		return _syncDepthMax;
	}

	/**
	 * @return the syncIntervalHrs
	 */
	@Deprecated
	public final int getSyncIntervalHrs()
	{
		return _syncIntervalHrs;
	}

	/**
	 * @return the syncIntervalMins
	 */
	@Deprecated
	public final int getSyncIntervalMins()
	{
		return _syncIntervalMins;
	}

	/**
	 * @return the syncStatusLast
	 * @throws NotFoundException
	 */
	@Deprecated
	public CrawlStatus getSyncStatusLast() throws NotFoundException
	{
		if ( _syncStatusLast == null )
		{
			throw new NotFoundException( "No status for last sync" );
		}
		return _syncStatusLast;
	}

	/**
	 * @return the syncTimeLast
	 * @throws NotFoundException
	 */
	@Deprecated
	public Date getSyncTimeLast() throws NotFoundException
	{
		if ( _syncTimeLast == null )
		{
			throw new NotFoundException( "Last sync time not set" );
		}
		return _syncTimeLast;
	}

	/**
	 * Return the finishing date/time for the last sync operation. If the sync operation has not yet completed, return
	 * the last sync time.
	 */
	@Deprecated
	public Date getSyncTimeLastEx() throws NotFoundException
	{
		if ( _syncStatusLast != null && _syncStatusLast.getEndTime() != null )
		{
			return _syncStatusLast.getEndTime();
		}
		return getSyncTimeLast();
	}

	/**
	 * @return the syncTimeNext
	 * @throws NotFoundException
	 */
	@Deprecated
	public Date getSyncTimeNext() throws NotFoundException
	{
		if ( _syncTimeNext == null )
		{
			throw new NotFoundException( "Next sync time not set" );
		}
		return _syncTimeNext;
	}

	/**
	 * Template support.
	 * 
	 * @throws NotFoundException if no associated template.
	 */
	public int getTemplateUid() throws NotFoundException
	{
		if ( _templateUid == null )
		{
			throw new NotFoundException( MessageBuilder.builder( "No associated template UID for acct UID=" ).append( _uid )
			                .toString() );
		}
		return _templateUid;
	}

	public Integer getTemplateUidOrNull()
	{
		return _templateUid;
	}

	/**
	 * @return the testHttpUrl
	 */
	@Deprecated
	public final String getTestHttpUrl()
	{
		return ( _testModeAuto || (_testHttpUrl == null) ) ? _url : _testHttpUrl;
	}

	/**
	 * @return the testInterval
	 */
	@Deprecated
	public final int getTestInterval()
	{
		return _testInterval;
	}

	/**
	 * @return the testTcpPort
	 */
	@Deprecated
	public final int getTestTcpPort()
	{
		return ( _testModeAuto || (_testTcpPort == null) ) ? getDefaultPort() : _testTcpPort;
	}

	/**
	 * @return the testTimeout
	 * @throws NotFoundException
	 */
	@Deprecated
	public int getTestTimeout() throws NotFoundException
	{
		if ( _testTimeout == Integer.MIN_VALUE )
		{
			throw new NotFoundException( "No test timeout set" );
		}
		return _testTimeout;
	}

	/**
	 * @return the unprocessed timeout value
	 */
	@Deprecated
	public int getTestTimeoutRaw()
	{
		return _testTimeout;
	}

	/**
	 * @return the _testType
	 */
	@Deprecated
	public final ConnectTestType getTestType()
	{
		if ( isTestModeAuto() )
		{
			// Is auto so test method is HTTP.
			return ConnectTestType.HTTP;
		}
		return _testType;
	}

	/**
	 * @return the unique account identification number.
	 */
	public int getUid()
	{
		return _uid;
	}

	public final String getUrl()
	{
		return _url;
	}

	/**
	 * @return the user
	 */
	@Deprecated
	public final String getUser()
	{
		return ( _user == null ? "" : _user );
	}

	/**
	 * @return Returns the viewSeq.
	 */
	@Deprecated
	public int getViewSeq()
	{
		return _viewSeq;
	}

	/**
	 * Returns a hash code value for the object.
	 * 
	 * <a name="hashCode">In theory</a>, this method should be overridden whenever the {@link #equals equals} method is
	 * overridden, so as to maintain the universal contract "equal objects must have equal hash codes".
	 * </p>
	 * <p>
	 * By default, this method returns the unique account identification number, as returned by {@link #getUid()}.
	 * 
	 * @return a hash code value for this object.
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return _uid;
	}

	/**
	 * Template support.
	 */
	public boolean isAccountCreatedFromTemplate()
	{
		try
		{
			getTemplateUid();
			return true;
		}
		catch ( NotFoundException notDefined )
		{
			return false;
		}
	}

	/**
	 * Template support.
	 */
	public boolean isAccountTemplate()
	{
		return _isAccountTemplate;
	}

	/**
	 * Reference to a (transient) application configuration file.
	 */
	public boolean isAppConfigSet()
	{
		return (_appConfig != null);
	}

	/**
	 * Direct query of the app-type reference parameter for this account.
	 */
	public boolean isAppTypeSet()
	{
		return _appType != null;
	}

	/**
	 * @return Returns the isAutoBaseUrl.
	 */
	@Deprecated
	public boolean isAutoBaseUrl()
	{
		return _isAutoBaseUrl;
	}

	/**
	 * @return the isBranchedAccount
	 */
	@Deprecated
	public boolean isBranchedAccount()
	{
		return _isBranchedAccount;
	}

	/**
	 * @return the isCacheDetailsCustomized
	 */
	@Deprecated
	public boolean isCacheDetailsCustomized()
	{
		return _isCacheDetailsCustomized;
	}

	/**
	 * @return the isConnectivityCustomized
	 */
	@Deprecated
	public boolean isConnectivityCustomized()
	{
		return _isConnectivityCustomized;
	}

	/**
	 * Localized convenience version of the <b>enabled</b> field. A non-<code>null</code> return is guaranteed.
	 */
	public final Boolean isEnabled()
	{
		return _enabled;
	}

	/**
	 * @return the isFormAuthDisabled
	 */
	@Deprecated
	public boolean isFormAuthDisabled()
	{
		return _formAuthDisabled;
	}

	@Deprecated
	public boolean isIwaEnabled()
	{
		return _isIwaEnabled;
	}

	/**
	 * @return the isLocationCustomized
	 */
	@Deprecated
	public boolean isLocationCustomized()
	{
		return _isLocationCustomized;
	}	

	public boolean isMmcConfirmedSiteConfig()
	{
		return _mmcConfirmed == null ? false : _mmcConfirmed;
	}

	/**
	 * @return the isOnlyWhenIdle
	 */
	@Deprecated
	public boolean isOnlyWhenIdle()
	{
		return onlyWhenIdle;
	}

	@Deprecated
	public boolean isPreSyncPurgeEnabled()
	{
		return _isPreSyncPurgeEnabled;
	}

	/**
	 * @return true if a password is required for this account profile, either because the flag is set or because a
	 *         user name is defined.
	 */
	@Deprecated
	public boolean isPwRequired()
	{
		return _isPwRequired || !StringUtils.isEmpty( _user );
	}

	/**
	 * @return true if the hash of <em>pwRaw</em> matches the stored hash.
	 */
	@Deprecated
	public boolean isPwSame( String pwRaw )
	{
		return _pwHashed != null && MessageDigest.isEqual( _pwHashed , Account2.hashPassword( pwRaw , Arrays.copyOf( _pwHashed , 16 ) ) );
	}

	/**
	 * @return the rescheduleMissedWindow
	 */
	@Deprecated
	public boolean isRescheduleMissedWindow()
	{
		return _rescheduleMissedWindow;
	}

	/**
	 * @return the isSyncCustomized
	 */
	@Deprecated
	public boolean isSyncCustomized()
	{
		return _isSyncCustomized;
	}

	/**
	 * Was customized sync enabled?
	 */
	@Deprecated
	public boolean isSyncEnabled()
	{
		return _isSyncEnabled;
	}

	/**
	 * Return the state of the 'sync when idle' attribute.
	 */
	@Deprecated
	public boolean isSyncOnlyWhenIdle()
	{
		return _isSyncOnlyWhenIdle;
	}

	/**
	 * @return the testModeAuto
	 */
	@Deprecated
	public boolean isTestModeAuto()
	{
		return _testModeAuto;
	}

	/**
	 * Template support.
	 */
	public boolean isUrlRegEx()
	{
		return _isUrlRegEx;
	}

	@Deprecated
	public boolean isUsageBasedAccount()
	{
		return _usageBasedAccount;
	}

	/**
	 * @return Returns the isUserCanEditCacheDetails.
	 */
	@Deprecated
	public boolean isUserCanEditCacheDetails()
	{
		return _isUserCanEditCacheDetails;
	}

	/**
	 * @return Returns the isUserCanEditConnectivity.
	 */
	@Deprecated
	public boolean isUserCanEditConnectivity()
	{
		return _isUserCanEditConnectivity;
	}

	/**
	 * @return Returns the isUserCanEditLocation.
	 */
	@Deprecated
	public boolean isUserCanEditLocation()
	{
		return _isUserCanEditLocation;
	}

	/**
	 * @return Returns the isUserCanEditSyncSchedule.
	 */
	@Deprecated
	public boolean isUserCanEditSyncSchedule()
	{
		return _isUserCanEditSyncSchedule;
	}

	@Deprecated
	public boolean isUserCanPurgeCache()
	{
		return _isUserCanPurgeCache;
	}
	/**
	 * @return the isUserDisableable
	 */
	@Deprecated
	public boolean isUserDisableable()
	{
		return _isUserDisableable;
	}

	/**
	 * @return the isUserEditable
	 */
	@Deprecated
	public boolean isUserEditable()
	{
		return _isUserEditable;
	}

	/**
	 * @return the isUserSyncable
	 */
	@Deprecated
	public boolean isUserSyncable()
	{
		return _isUserSyncable;
	}

	@Deprecated
	public boolean isUsernameInLookupKey()
	{
		return _usernameInLookupKey;
	}

	/**
	 * Template support.
	 */
	public boolean matchTemplate( String url ) throws NotFoundException
	{
		boolean match = false;
		if ( _isAccountTemplate )
		{
			try
			{
				match = _isUrlRegEx ? url.matches( _url ) : url.equalsIgnoreCase( _url );
			}
			catch ( RuntimeException ignored )
			{
			}
		}
		else
		{
			throw new NotFoundException( "Account is not a template" );
		}
		return match;
	}

	/**
	 * Reset all counters to 0.
	 */
	public synchronized void resetStats()
	{
		if ( _stats != null )
		{
			_stats.resetCounters();
		}
		if ( _statsSync != null )
		{
			_statsSync.resetCounters();
		}
	}

	/**
	 * Reset the last sync status, sync time and next sync time.
	 */
	@Deprecated
	public void resetSyncStatus()
	{
		_syncStatusLast = null;
		_syncTimeLast = null;
		_syncTimeNext = null;
	}

	/**
	 * Template support.
	 */
	public void setAccountTemplate( boolean isAccountTemplate )
	{
		_isAccountTemplate = isAccountTemplate;
	}

	/**
	 * Reference to a (transient) application configuration file. <b>Note:</b>This method takes priority over the
	 * <code>setAppType()</code> method and if invoked will cause that method to be ignored for resolving the effective
	 * applications type for this associated account.
	 */
	public void setAppConfig( AppConfig appConfig )
	{
		_appConfig = appConfig;
		if ( appConfig != null )
		{
			_appType = null;
		}
	}

	/**
	 * Identify the application type to support the initial runtime configuration.
	 * 
	 * @param appType the appType to set
	 */
	public void setAppType( String appType )
	{
		_appType = appType;
	}

	public void setAppTypeForce( String appTypeForce )
	{
		_appTypeForce = appTypeForce;
	}

	/**
	 * @param isAutoBaseUrl The isAutoBaseUrl to set.
	 */
	@Deprecated
	public void setAutoBaseUrl( boolean isAutoBaseUrl )
	{
		_isAutoBaseUrl = isAutoBaseUrl;
	}

	/**
	 * @param isBranchedAccount the isBranchedAccount to set
	 */
	@Deprecated
	public void setBranchedAccount( boolean isBranchedAccount )
	{
		_isBranchedAccount = isBranchedAccount;
	}

	/**
	 * @param isCacheDetailsCustomized the isCacheDetailsCustomized to set
	 */
	@Deprecated
	public void setCacheDetailsCustomized( boolean isCacheDetailsCustomized )
	{
		_isCacheDetailsCustomized = isCacheDetailsCustomized;
	}

	/**
	 * Set the value for the maximum cache size to the smaller of the two given values.
	 * 
	 * @param cacheMax the requested maximum cache capacity.
	 * @param newMax the upper limit for the maximum cache capacity.
	 * @see #setCacheMaxDirect(int)
	 */
	public final void setCacheMax( int cacheMax, int newMax )
	{
		_cacheMax = Math.min( cacheMax, newMax );
	}

	/**
	 * Failsafe direct value assignment ONLY to be used when the input value is know to be within allowed constraints.
	 * 
	 * @param cacheMax the maximum cache capacity.
	 */
	public final void setCacheMaxDirect( int cacheMax )
	{
		_cacheMax = cacheMax;
	}

	public void setCacheSize( long cacheSize )
	{
		_cacheSize = cacheSize;
	}

	/**
	 * @param isConnectivityCustomized the isConnectivityCustomized to set
	 */
	@Deprecated
	public void setConnectivityCustomized( boolean isConnectivityCustomized )
	{
		_isConnectivityCustomized = isConnectivityCustomized;
	}

	/**
	 * Set the weekdays that will be synchronized on when interval is weekly. The days are stored by name.
	 */
	@Deprecated
	public void setDaysOfWeek( Set<Day> daysOfWeek )
	{
		Set<String> dayNames = new HashSet<String>();
		if ( daysOfWeek != null )
		{
			for ( Day day : daysOfWeek )
			{
				if ( day != null )
				{
					dayNames.add( day.name() );
				}
			}
		}
		_daysOfWeekOdb = dayNames.toArray( new String[] {} );
	}

	/**
	 * Set the localized detected name for the content delivery agent. This value should only be set from automatically
	 * discovered processes and not be user-defined.
	 */
	@Deprecated
	public void setDetectedName( String detectedName )
	{
		_detectedName = detectedName;
	}

	/**
	 * Localized convenience version of the <b>enabled</b> field.
	 * 
	 * @param enabled Set to <code>true</code> if the state should reflect <em>enabled</em>, otherwise disabled.
	 */
	public final void setEnabled( Boolean enabled )
	{
		_enabled = enabled;
	}

	/**
	 * @param isFormAuthDisabled the isFormAuthDisabled to set
	 */
	@Deprecated
	public void setFormAuthDisabled( boolean isFormAuthDisabled )
	{
		_formAuthDisabled = isFormAuthDisabled;
	}

	/**
	 * @param formAuthName the form auth name (ID/NAME attribute of the &lt;form ...&gt;tag)
	 */
	@Deprecated
	public void setFormAuthName( String formAuthName )
	{
		_formAuthName = formAuthName;
	}

	/**
	 * Record the <i>other</i> satellite sites acceptable for this account.
	 */
	@Deprecated
	public synchronized void setHostAliases( String[] hosts )
	{
		// Force object rebuild from the internal pattern list.
		_siteAliasesPatterns = null;
		_hostAliases = hosts;
	}

	/**
	 * Set the interval of synchronization.
	 * 
	 * @param interval the interval to set
	 */
	@Deprecated
	public void setInterval( SyncSchedule.Interval interval )
	{
		this.interval = interval;
	}

	/**
	 * Is Integrated Windows Authentication (IWA) enabled?
	 */
	@Deprecated
	public void setIwaEnabled( boolean isEnabled )
	{
		_isIwaEnabled = isEnabled;
	}

	@Deprecated
	public void setLastSuccessfulFollowedSync( Long lastSuccessfulSync )
	{
		_lastSuccessfulFollowedSync = lastSuccessfulSync;
	}

	@Deprecated
	public void setLastSuccessfulPinnedSync( Long lastSuccessfulSync )
	{
		_lastSuccessfulPinnedSync = lastSuccessfulSync;
	}

	/**
	 * @param isLocationCustomized the isLocationCustomized to set
	 */
	@Deprecated
	public void setLocationCustomized( boolean isLocationCustomized )
	{
		_isLocationCustomized = isLocationCustomized;
	}

	/**
	 * Set the account form URL location to authentication.
	 * 
	 * @param loginFormUrl the loginUrl to set
	 */
	@Deprecated
	public void setLoginFormUrl( String loginFormUrl )
	{
		_loginFormUrl = loginFormUrl;
	}

	/**
	 * @param loginTargetUrl the _loginTargetUrl to set
	 */
	@Deprecated
	public void setLoginTargetUrl( String loginTargetUrl )
	{
		_loginTargetUrl = loginTargetUrl;
	}

	public void setMmcConfirmedSiteConfig( boolean mmcConfirmedSiteConfig )
	{
		_mmcConfirmed = mmcConfirmedSiteConfig;
	}

	/**
	 * Set the defined name for this account.
	 * 
	 * @param name the name to set
	 */
	@Deprecated
	public void setName( String name )
	{
		_name = name;
	}

	/**
	 * @param isOnlyWhenIdle the isOnlyWhenIdle to set
	 */
	@Deprecated
	public void setOnlyWhenIdle( boolean isOnlyWhenIdle )
	{
		onlyWhenIdle = isOnlyWhenIdle;
	}

	@Deprecated
	public void setPreSyncPurgeEnabled( boolean isPreSyncPurgeEnabled )
	{
		_isPreSyncPurgeEnabled = isPreSyncPurgeEnabled;
	}

	/**
	 * Set the plaintext password for the account; it is kept encrypted with the given key.
	 */
	@Deprecated
	public final void setPw( String pw, Key theKey )
	{
		byte[] mybytes = pw.getBytes();
		try
		{
			Cipher cipher = Cipher.getInstance( theKey.getAlgorithm() );
			cipher.init( Cipher.ENCRYPT_MODE , theKey );
			_pw = cipher.doFinal( mybytes );
		}
		catch ( GeneralSecurityException e )
		{
			throw new IllegalStateException( "Password could not be encrypted" , e );
		}
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes( salt );
		_pwHashed = Account2.hashPassword( pw , salt );
	}

	/**
	 * @param isPwRequired Set <code>true</code> if a user-defined password is required to access this profile, and
	 *        <code>false</code> otherwise.
	 */
	@Deprecated
	public void setPwRequired( boolean isPwRequired )
	{
		_isPwRequired = isPwRequired;
	}

	/**
	 * @param readingListInterval the readingListInterval to set
	 */
	@Deprecated
	public void setReadingListFollowedInterval( long readingListInterval )
	{
		_readingListFollowedInterval = readingListInterval;
	}

	@Deprecated
	public void setReadingListFollowedIntervalType( ReadingListSyncInterval readingListFollowedIntervalType )
	{
		_readingListFollowedIntervalType = readingListFollowedIntervalType;
	}

	/**
	 * @param readingListInterval the readingListInterval to set
	 */
	@Deprecated
	public void setReadingListPinnedInterval( long readingListInterval )
	{
		_readingListPinnedInterval = readingListInterval;
	}

	@Deprecated
	public void setReadingListPinnedIntervalType( ReadingListSyncInterval readingListPinnedIntervalType )
	{
		_readingListPinnedIntervalType = readingListPinnedIntervalType;
	}

	/**
	 * @param rescheduleMissedWindow the rescheduleMissedWindow to set
	 */
	@Deprecated
	public void setRescheduleMissedWindow( boolean rescheduleMissedWindow )
	{
		_rescheduleMissedWindow = rescheduleMissedWindow;
	}

	/**
	 * Associate the MMC server to this account and mark the site config as MMC confirmed.
	 */
	public void setServerOid( long oid )
	{
		_mmcConfirmed = Boolean.TRUE;
		this._serverOid = oid;
	}

	/**
	 * Associate site configuration to this account and mark the site config as MMC confirmed.
	 */
	public void setSiteConfigOid( long oid )
	{
		_mmcConfirmed = Boolean.TRUE;
		this._siteConfigOid = oid;
	}

	/**
	 * Set the server lookup URL for the application config file.
	 */
	public void setSiteConfigUrl( String url )
	{
		_siteConfigUrl = url;
	}

	/**
	 * @param startType the startType to set
	 */
	@Deprecated
	public void setStartType( SyncSchedule.StartType startType )
	{
		this.startType = startType;
	}

	/**
	 * @param isSyncCustomized the isSyncCustomized to set
	 */
	@Deprecated
	public void setSyncCustomized( boolean isSyncCustomized )
	{
		_isSyncCustomized = isSyncCustomized;
	}

	/**
	 * Set the maintenance sync link depth.
	 * 
	 * @param syncDepth gt 0
	 */
	@Deprecated
	public void setSyncDepth( int syncDepth )
	{
		// The depth is capped only when a positive maximum is known.
		_syncDepth = (_syncDepthMax > 0) ? (syncDepth > _syncDepthMax ? _syncDepthMax : syncDepth)
		                : syncDepth;
	}

	/**
	 * Record the maximum synchronization depth supported for this account in the context of the entire system. Any
	 * values larger than 99 are capped at 99.
	 * 
	 * @param syncDepthMax
	 */
	@Deprecated
	public void setSyncDepthMax( int syncDepthMax )
	{
		_syncDepthMax = syncDepthMax > 99 ? 99 : syncDepthMax;
		setSyncDepth( _syncDepth );
	}

	/**
	 * @param isSyncEnabled the isSyncEnabled to set
	 */
	@Deprecated
	public void setSyncEnabled( boolean isSyncEnabled )
	{
		_isSyncEnabled = isSyncEnabled;
	}

	/**
	 * Minimum sync interval in hours.
	 * 
	 * @param syncIntervalHrs the syncIntervalHrs to set
	 */
	@Deprecated
	public final void setSyncIntervalHrs( int syncIntervalHrs )
	{
		if ( syncIntervalHrs < 0 )
		{
			throw new IllegalArgumentException( "Sync interval must be non-negative" );
		}
		_syncIntervalHrs = syncIntervalHrs;
	}

	/**
	 * Minimum sync interval in minutes.
	 * 
	 * @param syncIntervalMins the syncIntervalMins to set
	 */
	@Deprecated
	public final void setSyncIntervalMins( int syncIntervalMins )
	{
		if ( syncIntervalMins < 0 )
		{
			throw new IllegalArgumentException( "Sync interval must be non-negative" );
		}
		_syncIntervalMins = syncIntervalMins;
	}

	/**
	 * Set the state of the 'sync when idle' attribute.
	 */
	@Deprecated
	public void setSyncOnlyWhenIdle( boolean isSyncOnlyWhenIdle )
	{
		_isSyncOnlyWhenIdle = isSyncOnlyWhenIdle;
	}

	/**
	 * Set the status returned from a sync operation.
	 * 
	 * @param syncStatus
	 */
	@Deprecated
	public void setSyncStatusLast( CrawlStatus syncStatus )
	{
		_syncStatusLast = syncStatus;
		syncStatus.setCallerId( _uid );
	}

	/**
	 * Set the time the last sync was initiated.
	 * 
	 * @param syncTime
	 */
	@Deprecated
	public void setSyncTimeLast( Date syncTime )
	{
		_syncTimeLast = syncTime;
	}

	/**
	 * Set the next time the account should be synced.
	 * 
	 * @param syncTime the syncTimeNext to set
	 */
	@Deprecated
	public void setSyncTimeNext( Date syncTime )
	{
		_syncTimeNext = syncTime;
	}

	/**
	 * Template support.
	 */
	public void setTemplateUid( int templateUid )
	{
		_templateUid = templateUid;
	}

	/**
	 * @param testHttpUrl Set the URL to be used for testing account connectivity values.
	 */
	@Deprecated
	public final void setTestHttpUrl( String testHttpUrl )
	{
		_testHttpUrl = testHttpUrl;
	}

	/**
	 * @param testInterval the testInterval to set
	 */
	@Deprecated
	public final void setTestInterval( int testInterval )
	{
		_testInterval = testInterval;
	}

	/**
	 * @param testModeAuto the testModeAuto to set
	 */
	@Deprecated
	public void setTestModeAuto( boolean testModeAuto )
	{
		_testModeAuto = testModeAuto;
	}

	/**
	 * @param testTcpPort the testTcpPort to set
	 */
	@Deprecated
	public final void setTestTcpPort( int testTcpPort )
	{
		_testTcpPort = testTcpPort;
	}

	/**
	 * @param testTimeout the testTimeout to set
	 */
	@Deprecated
	public void setTestTimeout( Integer testTimeout )
	{
		if ( testTimeout == null )
		{
			_testTimeout = Integer.MIN_VALUE;
		}
		else
		{
			_testTimeout = testTimeout;
		}
	}

	/**
	 * @param testType the testType to set
	 */
	@Deprecated
	public final void setTestType( ConnectTestType testType )
	{
		_testType = testType;
	}

	/**
	 * Set the default account URL. A URL without a path is given the root path "/".
	 * 
	 * @param url the default account URL.
	 * @throws MalformedURLException
	 */
	public final void setUrl( String url ) throws MalformedURLException
	{
		setUrl( false , false , url );
	}

	/**
	 * Failsafe direct value assignment ONLY to be used when the input value is know to be within allowed constraints.
	 * 
	 * @param url the account URL.
	 */
	public final void setUrlDirect( String url )
	{
		_url = url;
	}
	
	/**
	 * Template support.
	 */
	public void setUrlRegEx( boolean isUrlRegEx )
	{
		_isUrlRegEx = isUrlRegEx;
	}

	/**
	 * Indicates if this account was AUTO-assigned when it was enabled by a change in state.
	 */
	@Deprecated
	public void setUsageBasedAccount( boolean usageBasedAccount )
	{
		_usageBasedAccount = usageBasedAccount;
	}

	@Deprecated
	public final void setUser( String user )
	{
		_user = user;
	}

	/**
	 * @param isUserCanEditCacheDetails the isUserCanEditCacheDetails to set
	 */
	@Deprecated
	public void setUserCanEditCacheDetails( boolean isUserCanEditCacheDetails )
	{
		_isUserCanEditCacheDetails = isUserCanEditCacheDetails;
	}

	/**
	 * @param isUserCanEditConnectivity the isUserCanEditConnectivity to set
	 */
	@Deprecated
	public void setUserCanEditConnectivity( boolean isUserCanEditConnectivity )
	{
		_isUserCanEditConnectivity = isUserCanEditConnectivity;
	}

	/**
	 * @param isUserCanEditLocation the isUserCanEditLocation to set
	 */
	@Deprecated
	public void setUserCanEditLocation( boolean isUserCanEditLocation )
	{
		_isUserCanEditLocation = isUserCanEditLocation;
	}

	/**
	 * @param isUserCanEditSyncSchedule the isUserCanEditSyncSchedule to set
	 */
	@Deprecated
	public void setUserCanEditSyncSchedule( boolean isUserCanEditSyncSchedule )
	{
		_isUserCanEditSyncSchedule = isUserCanEditSyncSchedule;
	}

	/**
	 * @param isUserCanPurgeCache the isUserCanPurgeCache to set
	 */
	@Deprecated
	public void setUserCanPurgeCache( boolean isUserCanPurgeCache )
	{
		_isUserCanPurgeCache = isUserCanPurgeCache;
	}

	/**
	 * @param isUserDisableable the isUserDisableable to set
	 */
	@Deprecated
	public void setUserDisableable( boolean isUserDisableable )
	{
		_isUserDisableable = isUserDisableable;
	}

	/**
	 * @param isUserEditable the isUserEditable to set
	 */
	@Deprecated
	public void setUserEditable( boolean isUserEditable )
	{
		_isUserEditable = isUserEditable;
	}

	/**
	 * @param isUserSyncable the isUserSyncable to set
	 */
	@Deprecated
	public void setUserSyncable( boolean isUserSyncable )
	{
		_isUserSyncable = isUserSyncable;
	}

	@Deprecated
	public void setUsernameInLookupKey( boolean usernameInLookupKey )
	{
		_usernameInLookupKey = usernameInLookupKey;
	}

	/**
	 * Set the view sequence value for proper ordering when left to its own devices.
	 */
	@Deprecated
	public void setViewSeq( int viewSeq )
	{
		_viewSeq = viewSeq;
	}

	/**
	 * Retrieve a formatted string representation indicating some of the defining attributes of this account. Returns
	 * the text representation of User@URL, or just the URL if no user is set.
	 * 
	 * @return a String object representing this <code>Account</code>.
	 */
	@Override
	public String toString()
	{
		return ( _user == null || _user.length() == 0 ) ? _url : _user + '@' + _url;
	}

	/**
	 * Transfer the defining login credentials supplied by <code>newAccount</code> to this account.
	 */
	@Deprecated
	public void updatePw( Account newAccount )
	{
		_user = newAccount._user;

		// Do NOT SHARE references.
		_pw = ( newAccount._pw != null ) ? newAccount._pw.clone() : null;
		_pwHashed = ( newAccount._pwHashed != null ) ? newAccount._pwHashed.clone() : null;
	}

	/**
	 * Validate this account profile.
	 * 
	 * @throws ConfigurationException for any inconsistencies.
	 */
	@Deprecated
	public void validate() throws ConfigurationException
	{
		if ( _syncDepth < 1 )
		{
			throw new ConfigurationException( "Sync depth must be greater than 1" );
		}
	}

	/**
	 * Returns the most appropriate name for this account. The algorithm is as follows:
	 * <ol>
	 * <li>Provides an abbreviated user-defined name, or</li>
	 * <li>An abbreviated detected web server name, or</li>
	 * <li>An abbreviated account URL.</li>
	 * </ol>
	 * The name that is returned is abbreviated if the size exceeds the <em>size</em> amount.
	 */
	public String getDisplayName( Integer size )
	{
		String name;
		try
		{
			name = getName();
		}
		catch ( NotFoundException userNameNotFound )
		{
			String detected;
			try
			{
				detected = getDetectedName();
			}
			catch ( NotFoundException exept )
			{
				detected = "";
			}
			name = MessageBuilder.builder( detected.length() > 0 ? MessageBuilder.concat( detected , " - " ) : detected )
			                .append( getUrl() ).toString();
		}
		return size != null ? StringConstants.abbreviate( name , size , 3 ) : name;
	}

	/**
	 * Return the configured interval as defined by the units parameter.
	 */
	@Deprecated
	public long getReadingListFollowedInterval( TimeUnit units )
	{
		return _readingListFollowedIntervalType != null ? _readingListFollowedIntervalType.convert( units,
		                _readingListFollowedInterval ) : -1;
	}

	/**
	 * Return the 'pinned configured interval' as defined by the units parameter.
	 */
	@Deprecated
	public long getReadingListPinnedInterval( TimeUnit units )
	{
		return _readingListPinnedIntervalType != null ? _readingListPinnedIntervalType.convert( units,
		                _readingListPinnedInterval ) : -1;
	}

	/**
	 * Set the test type for the account using its string equivalent.
	 * 
	 * @param type
	 * @throws NotFoundException
	 */
	@Deprecated
	public final void setTestType( String type ) throws NotFoundException
	{
		_testType = ConnectTestType.getType( type );
	}

	/**
	 * Set the default account URL. If both <em>trust</em> and <em>postTweak</em> are set, the URL is stored as given.
	 * Otherwise the URL is parsed, given the root path "/" if it has no path, and the detected name is reset when the
	 * stored URL changes.
	 * 
	 * @param trust store the URL as given (together with <em>postTweak</em>).
	 * @param postTweak store the URL as given (together with <em>trust</em>).
	 * @param url the default account URL.
	 * @throws MalformedURLException
	 */
	public final void setUrl( boolean trust, boolean postTweak, String url ) throws MalformedURLException
	{
		if ( trust && postTweak )
		{
			_url = url;
		}
		else
		{
			Pattern p = UrlPatterns.URL_PATTERN;
			URL myURL = new URL( url );
			// Tweak bare URLs specified without a path reference.
			if ( myURL.getPath().length() == 0 )
			{
				myURL = new URL( myURL , "/" );
			}
			if ( _url == null || !_url.equals( myURL.toString() ) )
			{
				// The URL changed. Reset the detected name.
				_url = myURL.toString();
				setDetectedName( null );
			}
		}
	}

}
