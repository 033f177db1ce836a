/*
 * Decides whether Wi-Fi privacy applies to each new connection while the engine's service is
 * starting or started, and signals the engine through ACTION_COMMAND broadcasts: 300 and 301
 * switch privacy on and off, and 400 and 401 report protection starting and stopping. The service
 * state arrives through onStateChanged and gates both onRequest and onStart. onStart latches
 * maxQuotaReached and turns privacy off. After that, onRequest does nothing until onPause resets
 * every flag and the remembered connection. The flags and service state are read and written under
 * the inherited lock.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;

import java.util.Objects;

import app.problemreport.AutoSecureController;

import app.dcp.DcpNotificationState;
import app.dcp.ProxyTestState;

import app.core.ConnectionInfo;
import app.core.ConnectionManager;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.SecuritySubType;

import app.cache3.CacheSettings;
import app.cache2.DcpCacheState;

import broadcast.BroadcastHelper;

public class DcpWifiPrivacyManager extends DcpNotificationState implements CommandListener {
   /**
    * Dereferenced by onStart and onRequest while the service runs, so it must be set before either
    * is called in that state.
    */
   public CacheSettings networkSettings;
   /**
    * The last connection evaluated. An equal connection in onRequest is skipped, and onPause
    * clears it so the next request is evaluated again.
    */
   public ConnectionInfo connectionInfo;
   /**
    * Mirrors what was last broadcast to the engine. It changes only together with a 300 or 301
    * command, except in onPause, which clears it without a broadcast.
    */
   public boolean wifiPrivacyEnabled;
   /**
    * Once set by onStart, it stays set until onPause and blocks both onStart and onRequest.
    */
   public boolean maxQuotaReached;
   /** When the connection was last secured (the proxy's progress reports, while protection is on). */
   public long lastSecureConnectionTime;
   /**
    * Starts as STOPPED and changes only through onStateChanged.
    */
   public CacheService2.ServiceState2 serviceState;
   public final Context context;
   public final AutoSecureController privacyConfig;

   public DcpWifiPrivacyManager(Context context, ProxyTestState testState, PreferenceApi settings, DcpCacheState connectionState, DataCompressionProxyManager proxyManager, ConnectionManager connectionManager, AutoSecureController privacyConfig) {
      super(testState, settings, connectionState, proxyManager, connectionManager);
      this.wifiPrivacyEnabled = false;
      this.maxQuotaReached = false;
      this.serviceState = CacheService2.ServiceState2.STOPPED;
      this.context = context;
      this.privacyConfig = privacyConfig;
   }

   private void broadcast(Intent intent) {
      BroadcastHelper.sendBroadcast(this.context, intent);
   }

   @Override
   public void onProtectionChanged(boolean start) {
      // Starting protection always sends 400. Stopping sends 401 only when the global config
      // enables the disable broadcast.
      if (start) {
         this.broadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("com.velledex.cacheengine.command", 400));
      } else if (MoboConfigInstance.get().getGlobal().isSendDcpDisableBroadcast()) {
         this.broadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("com.velledex.cacheengine.command", 401));
      }

   }

   @Override
   public void onStart() {
      // Acts only once per quota episode, and only while the service is starting or started. The
      // callback result is reported before the state is changed under the lock.
      if (this.isServiceRunning() && !this.maxQuotaReached) {
         this.onResult(false, this.networkSettings.getCallback());
         LOG.warn("Max quota reached!");
         synchronized(this.lock) {
            // A 301 is sent only if privacy was on, so the engine does not get a redundant
            // disable.
            if (this.wifiPrivacyEnabled) {
               this.sendWifiPrivacyDisabled();
               this.wifiPrivacyEnabled = false;
            }

            this.maxQuotaReached = true;
            this.setState(null);
         }

      }
   }

   @Override
   public void onProgress(long current) {
      // The time is recorded only while protection is on; progress reported at other times is
      // dropped.
      if (this.protectionEnabled) {
         this.lastSecureConnectionTime = current;
      }

   }

   @Override
   public void onPause() {
      // Resets privacy, quota, connection and protection together under the lock. The engine gets
      // no 301 here.
      synchronized(this.lock) {
         this.wifiPrivacyEnabled = false;
         this.maxQuotaReached = false;
         this.connectionInfo = null;
         this.setState(null);
         this.protectionEnabled = false;
      }
   }

   @Override
   public void onRequest(ConnectionInfo connInfo) {
      // For example, two requests with equal ConnectionInfo evaluate the config once. A broadcast
      // goes out only when the computed privacy flag differs from the stored one.
      if (this.isServiceRunning() && !this.maxQuotaReached) {
         if (this.connectionInfo != null && this.connectionInfo.equals(connInfo)) {
            LOG.debug("DCP: onConnectionOrPreferenceChange() - no change");
         } else {
            this.connectionInfo = connInfo;
            LOG.warn("DCP: onConnectionOrPreferenceChange() - connInfo={}", connInfo);
            DataCompressionProxyForwardingConfig config = this.proxyManager.getDcpConfig(connInfo, this.settings, this.dcpContext);
            boolean wifiPrivacyEnabled = DataCompressionProxyForwardingConfig.isWifiPrivacyEnabled(config, this.networkSettings, this.privacyConfig, this.networkSettings.getValue(), connInfo.getSsid(), this.settings.getBoolean(PrefKey.SWF_TEMPORARILY_DISABLED_FOR_SSID));
            synchronized(this.lock) {
               if (wifiPrivacyEnabled != this.wifiPrivacyEnabled) {
                  this.wifiPrivacyEnabled = wifiPrivacyEnabled;
                  if (wifiPrivacyEnabled) {
                     LOG.warn("Wifi privacy enabled, connection={}", connInfo);
                     this.sendWifiPrivacyEnabled(connInfo);
                  } else {
                     LOG.warn("Wifi privacy disabled, connection={} config={}", connInfo, config);
                     this.sendWifiPrivacyDisabled();
                  }
               }

               // The state is refreshed after every evaluated connection, whether or not the
               // privacy flag changed.
               this.setState(null);
               WifiManager wifiManager = (WifiManager)this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
               // A different network than the last secured one clears the protection state
               if (wifiManager.isWifiEnabled() && !Objects.equals(this.mostRecentSsid, this.lastSsid)) {
                  this.protectionEnabled = false;
                  this.lastSsid = "";
               }

            }
         }
      }
   }

   @Override
   public boolean isRunning() {
      // Reports the Wi-Fi privacy flag, not the service state.
      return this.wifiPrivacyEnabled;
   }

   @Override
   public void onStateChanged(Context context, CacheService2.ServiceState2 state) {
      synchronized(this.lock) {
         this.serviceState = state;
      }
   }

   @Override
   public void onCommand(Context context, int command, int extra, String text) {
   }

   public final boolean isServiceRunning() {
      // STARTING counts as running, so requests are evaluated while the service is still coming
      // up.
      synchronized(this.lock) {
         return this.serviceState == CacheService2.ServiceState2.STARTED || this.serviceState == CacheService2.ServiceState2.STARTING;
      }
   }

   // Command 301 switches Wi-Fi privacy off in the engine
   public final void sendWifiPrivacyDisabled() {
      this.broadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("com.velledex.cacheengine.command", 301));
   }

   // Command 300 switches Wi-Fi privacy on, passing the network's security type
   public final void sendWifiPrivacyEnabled(ConnectionInfo connInfo) {
      // An unsecured connection always reports OPEN. A secured one sends its own security type's
      // string.
      this.broadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("com.velledex.cacheengine.command", 300).putExtra("com.velledex.cacheengine.string", connInfo.isSecured() ? connInfo.getSecurityType().toString() : SecuritySubType.OPEN.toString()));
   }
}
