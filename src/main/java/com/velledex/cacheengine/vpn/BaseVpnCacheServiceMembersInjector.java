/*
 * Writes dependencies into a BaseVpnCacheService by direct field assignment, with one static
 * method per field. Each method takes the target instance and one value and stores that value with
 * no check, so a null argument is stored as given and a later call replaces an earlier one. No
 * method reads another field, so the calls can run in any order. The service holds a complete set
 * of dependencies only once every setter it relies on has run. Because the writes go straight to
 * the fields, those fields must be visible to this class from its package.
 */
package com.velledex.cacheengine.vpn;

import app.accounts.VpnManager;
import activation.TcpHandler;
import app.cache2.DcpCacheState;
import app.cache2.NetworkStateTracker;
import app.cache3.BitrateManager;
import app.cache3.CacheSettings;
import app.cache3.DeviceInfo;
import app.cache3.ManagedConfiguration;
import app.cache3.ProblemReportService;
import app.cache3.TimeoutConfig;
import app.core.ConnectionManager;
import app.core.IpCaptureRuleRegistry;
import app.core.PreferenceApi;
import app.core.VpnController;
import app.dcp.AddressResolver;
import app.dcp.ProxyListener;
import app.dcp.ProxyTestState;
import app.dcp.ProxyTracker;
import app.dcp.UidResolverApi;
import app.dns.Dns64ManagerProvider;
import app.dns.DnsResolverPool;
import app.files.io.CsvFileManagerApi;
import app.identity.BlacklistStore;
import app.json.JsonParser;
import app.notification.StatusManager;
import app.problemreport.CacheFileManager;
import app.problemreport.ConnectionInfo;
import app.problemreport.ConnectionState;
import app.problemreport.FileStore;
import app.problemreport.Lifecycle;
import app.problemreport.NetworkConfig;
import app.problemreport.PlatformRestrictions;
import app.problemreport.ProblemReporterSubmitter;
import app.problemreport.ProxyController;
import problemreport.SharedPrefsListener;
import app.stats3.MmcSession;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.ConfigUpdateNotifierAPI;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.manager.EventBus;

import dagger.MembersInjector;

import datasource.DataSourceFactory;
import vpn.auth.EventBus2;

import client.ClientContext;

import app.events.EventLog;

import permissions.PermResultHandlerFactory;

import session.SessionTracker;
/**
 * The class holds no state of its own and every member is static, so callers use the setters
 * without creating an injector; being abstract, it cannot be instantiated directly.
 */
public abstract class BaseVpnCacheServiceMembersInjector implements MembersInjector<BaseVpnCacheService> {
  /**
   * Stores a SessionTracker in the field named mITMState; here the field name and the type differ,
   * so trace its uses by type.
   */
  public static void setMITMState(BaseVpnCacheService instance, SessionTracker mITMState) {
    instance.mITMState = mITMState;
  }

  public static void setManagedConfiguration(BaseVpnCacheService instance,
      ManagedConfiguration managedConfiguration) {
    instance.managedConfiguration = managedConfiguration;
  }

  public static void setMoboSharedPrefs(BaseVpnCacheService instance,
      PreferenceApi moboSharedPrefs) {
    instance.moboSharedPrefs = moboSharedPrefs;
  }

  /**
   * The field opcDirecter holds an EventLog. Whatever instance the service held before is
   * replaced.
   */
  public static void setOpcDirecter(BaseVpnCacheService instance, EventLog opcDirecter) {
    instance.opcDirecter = opcDirecter;
  }

  /**
   * This pathManager is a ProxyTracker, not the BondingConnectionManager that DnsOverHttpsClient
   * keeps under the same field name, and the two are not interchangeable.
   */
  public static void setPathManager(BaseVpnCacheService instance, ProxyTracker pathManager) {
    instance.pathManager = pathManager;
  }

  public static void setPermResultHandlerFactory(BaseVpnCacheService instance,
      PermResultHandlerFactory permResultHandlerFactory) {
    instance.permResultHandlerFactory = permResultHandlerFactory;
  }

  public static void setPlatformRestrictions(BaseVpnCacheService instance,
      PlatformRestrictions platformRestrictions) {
    instance.platformRestrictions = platformRestrictions;
  }

  /**
   * prHelper holds a ProblemReportService, which is separate from the ProblemReporterSubmitter set
   * just below.
   */
  public static void setPrHelper(BaseVpnCacheService instance, ProblemReportService prHelper) {
    instance.prHelper = prHelper;
  }

  public static void setProblemReporterSubmitter(BaseVpnCacheService instance,
      ProblemReporterSubmitter problemReporterSubmitter) {
    instance.problemReporterSubmitter = problemReporterSubmitter;
  }

  /**
   * procReader is typed UidResolverApi; only the type constrains what may be passed here.
   */
  public static void setProcReader(BaseVpnCacheService instance, UidResolverApi procReader) {
    instance.procReader = procReader;
  }

  /**
   * proxyPlatform is an AddressResolver, the same type DnsOverHttpsClient receives under the same
   * name and hands to its base class.
   */
  public static void setProxyPlatform(BaseVpnCacheService instance, AddressResolver proxyPlatform) {
    instance.proxyPlatform = proxyPlatform;
  }

  public static void setProxyServiceManager(BaseVpnCacheService instance,
      ProxyController proxyServiceManager) {
    instance.proxyServiceManager = proxyServiceManager;
  }

  public static void setResolverFactory(BaseVpnCacheService instance,
      DnsResolverPool resolverFactory) {
    instance.resolverFactory = resolverFactory;
  }

  /**
   * Despite its name, responseEventHandlerFactory holds a FileStore.
   */
  public static void setResponseEventHandlerFactory(BaseVpnCacheService instance,
      FileStore responseEventHandlerFactory) {
    instance.responseEventHandlerFactory = responseEventHandlerFactory;
  }

  /**
   * routeState holds an IpCaptureRuleRegistry.
   */
  public static void setRouteState(BaseVpnCacheService instance, IpCaptureRuleRegistry routeState) {
    instance.routeState = routeState;
  }

  public static void setServiceManagerState(BaseVpnCacheService instance,
      CacheService2 serviceManagerState) {
    // serviceManagerState is a CacheService2 instance.
    instance.serviceManagerState = serviceManagerState;
  }

  public static void setSharedPrefsListener(BaseVpnCacheService instance,
      SharedPrefsListener sharedPrefsListener) {
    instance.sharedPrefsListener = sharedPrefsListener;
  }

  public static void setSsidPrefs(BaseVpnCacheService instance, CacheSettings ssidPrefs) {
    instance.ssidPrefs = ssidPrefs;
  }

  /**
   * startServiceWaitLock holds a TcpHandler, and the assignment itself takes no lock, so any
   * ordering with readers is up to the caller.
   */
  public static void setStartServiceWaitLock(BaseVpnCacheService instance,
      TcpHandler startServiceWaitLock) {
    instance.startServiceWaitLock = startServiceWaitLock;
  }

  public static void setStatHandler(BaseVpnCacheService instance, ConnectionState statHandler) {
    instance.statHandler = statHandler;
  }

  /**
   * telephonyManager is a DeviceInfo, the same type ClientEngineFactory and ServiceProviderFactory
   * obtain through their telephonyManagerProvider.
   */
  public static void setTelephonyManager(BaseVpnCacheService instance,
      DeviceInfo telephonyManager) {
    instance.telephonyManager = telephonyManager;
  }

  public static void setUiHelper(BaseVpnCacheService instance, UiHelper uiHelper) {
    instance.uiHelper = uiHelper;
  }

  public static void setUiStatus(BaseVpnCacheService instance, StatusManager uiStatus) {
    instance.uiStatus = uiStatus;
  }

  public static void setActivationHandler(BaseVpnCacheService instance,
      NetworkConfig activationHandler) {
    instance.activationHandler = activationHandler;
  }

  public static void setAuthManager(BaseVpnCacheService instance, VpnManager authManager) {
    instance.authManager = authManager;
  }

  /**
   * authenticationPreference is an EventBus2, a different type from the EventBus that setEventBus
   * stores.
   */
  public static void setAuthenticationPreference(BaseVpnCacheService instance,
      EventBus2 authenticationPreference) {
    instance.authenticationPreference = authenticationPreference;
  }

  public static void setBitrateManager(BaseVpnCacheService instance,
      BitrateManager bitrateManager) {
    instance.bitrateManager = bitrateManager;
  }

  public static void setBroadcastReceiverFactory(BaseVpnCacheService instance,
      ConnectionInfo broadcastReceiverFactory) {
    instance.broadcastReceiverFactory = broadcastReceiverFactory;
  }

  /**
   * cacheEngineContext is a DcpCacheState, the type DnsOverHttpsClient passes to its base class.
   * ClientEngineFactory's cacheEngineContextProvider yields a GetDasNetworkAuth instead, so the
   * shared name does not mean a shared type.
   */
  public static void setCacheEngineContext(BaseVpnCacheService instance,
      DcpCacheState cacheEngineContext) {
    instance.cacheEngineContext = cacheEngineContext;
  }

  /**
   * ClientContext is the type that ClientContextFactory produces.
   */
  public static void setClientContext(BaseVpnCacheService instance,
      ClientContext clientContext) {
    instance.clientContext = clientContext;
  }

  public static void setClientController(BaseVpnCacheService instance,
      CacheFileManager clientController) {
    instance.clientController = clientController;
  }

  public static void setConfigUpdateNotifier(BaseVpnCacheService instance,
      ConfigUpdateNotifierAPI configUpdateNotifier) {
    instance.configUpdateNotifier = configUpdateNotifier;
  }

  /**
   * connectionClassManager holds a TimeoutConfig.
   */
  public static void setConnectionClassManager(BaseVpnCacheService instance,
      TimeoutConfig connectionClassManager) {
    instance.connectionClassManager = connectionClassManager;
  }

  /**
   * connectionDetailsManager holds a NetworkStateTracker.
   */
  public static void setConnectionDetailsManager(BaseVpnCacheService instance,
      NetworkStateTracker connectionDetailsManager) {
    instance.connectionDetailsManager = connectionDetailsManager;
  }

  public static void setCryptoHelper(BaseVpnCacheService instance, CryptoHelperAPI cryptoHelper) {
    instance.cryptoHelper = cryptoHelper;
  }

  public static void setCsvFileManager(BaseVpnCacheService instance,
      CsvFileManagerApi csvFileManager) {
    instance.csvFileManager = csvFileManager;
  }

  public static void setDataUsageFactory(BaseVpnCacheService instance,
      DataSourceFactory dataUsageFactory) {
    instance.dataUsageFactory = dataUsageFactory;
  }

  public static void setDcpLauncher(BaseVpnCacheService instance, Lifecycle dcpLauncher) {
    instance.dcpLauncher = dcpLauncher;
  }

  public static void setDcpManager(BaseVpnCacheService instance,
      DataCompressionProxyManager dcpManager) {
    instance.dcpManager = dcpManager;
  }

  public static void setDcpNotificationState(BaseVpnCacheService instance,
      ProxyListener dcpNotificationState) {
    instance.dcpNotificationState = dcpNotificationState;
  }

  public static void setDcpTestResults(BaseVpnCacheService instance,
      ProxyTestState dcpTestResults) {
    instance.dcpTestResults = dcpTestResults;
  }

  public static void setDns64ManagerProvider(BaseVpnCacheService instance,
      Dns64ManagerProvider dns64ManagerProvider) {
    instance.dns64ManagerProvider = dns64ManagerProvider;
  }

  /**
   * dnsStatisticsManager is an MmcSession.
   */
  public static void setDnsStatisticsManager(BaseVpnCacheService instance,
      MmcSession dnsStatisticsManager) {
    instance.dnsStatisticsManager = dnsStatisticsManager;
  }

  public static void setDomainBlacklist(BaseVpnCacheService instance,
      BlacklistStore domainBlacklist) {
    instance.domainBlacklist = domainBlacklist;
  }

  /**
   * effectiveOptimizationLevel is a ConnectionManager object, not a numeric level.
   */
  public static void setEffectiveOptimizationLevel(BaseVpnCacheService instance,
      ConnectionManager effectiveOptimizationLevel) {
    instance.effectiveOptimizationLevel = effectiveOptimizationLevel;
  }

  public static void setEventBus(BaseVpnCacheService instance, EventBus eventBus) {
    instance.eventBus = eventBus;
  }

  public static void setFeatureManager(BaseVpnCacheService instance,
      FeatureManager featureManager) {
    instance.featureManager = featureManager;
  }

  /**
   * gpsLocation holds a VpnController.
   */
  public static void setGpsLocation(BaseVpnCacheService instance, VpnController gpsLocation) {
    instance.gpsLocation = gpsLocation;
  }

  /**
   * The last setter, like the others, assigns without validation.
   */
  public static void setJsonParser(BaseVpnCacheService instance, JsonParser jsonParser) {
    instance.jsonParser = jsonParser;
  }
}
