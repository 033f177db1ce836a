/*
 * Keeps one process-wide ProxyApi per authenticator type, creating it on the first request and
 * returning it on every later one. Type names are matched without regard to case against API, DCP
 * and EtpLite, and anything else, null included, shares one NullAuthenticator.
 */
package auth.provider;

import app.cache3.ManagedConfiguration;
import client.ClientContext;
import app.core.IpCaptureRuleRegistry;
import app.core.PreferenceApi;
import app.dns2.ConfigBackedSettings;
import app.dns2.DcpProxy;
import app.dns2.EtpLiteProxy;
import app.dns2.ProxyApi;
import app.noauth.NullAuthenticator;
import app.parser.ParserApi;
import app.stats3.MmcSession;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.ConfigUpdateNotifierAPI;

public abstract class AuthenticatorRegistry {
   /**
    * Public, non-final static slots, each null until its type is first requested.
    */
   public static ProxyApi defaultAuthenticator = null;
   public static ProxyApi dcpAuthenticator = null;
   public static ProxyApi etpLiteAuthenticator = null;
   public static ProxyApi nullAuthenticator = null;

   public static ProxyApi getDefaultAuthenticator(ConfigUpdateNotifierAPI configBroadcaster, IpCaptureRuleRegistry captureRuleRegistry, PreferenceApi settingsStore, ClientContext clientContext, ParserApi credentialStore, MmcSession mmcSession, ManagedConfiguration managedConfiguration, UiHelper uiHelper) {
      // Passes a null type, which matches no name, so this returns the NullAuthenticator from the
      // final branch.
      return getAuthenticatorByType((String)null, configBroadcaster, captureRuleRegistry, settingsStore, clientContext, credentialStore, mmcSession, managedConfiguration, uiHelper);
   }

   /**
    * Synchronized on the class, so concurrent first calls create only one instance per type. Once
    * a type exists, later arguments are ignored and the first caller's configBroadcaster,
    * captureRuleRegistry and settingsStore stay bound to it.
    */
   public static synchronized ProxyApi getAuthenticatorByType(String type, ConfigUpdateNotifierAPI configBroadcaster, IpCaptureRuleRegistry captureRuleRegistry, PreferenceApi settingsStore, ClientContext clientContext, ParserApi credentialStore, MmcSession mmcSession, ManagedConfiguration managedConfiguration, UiHelper uiHelper) {
      // Calling equalsIgnoreCase on the literal keeps a null type from throwing; it just fails
      // each comparison.
      if ("API".equalsIgnoreCase(type)) {
         if (defaultAuthenticator == null) {
            // The API slot holds a ConfigBackedSettings, which is the type ProviderFactory casts
            // vpnConfig to when it builds API providers.
            defaultAuthenticator = new ConfigBackedSettings("API", configBroadcaster, captureRuleRegistry, settingsStore);
         }

         return defaultAuthenticator;
      } else if ("DCP".equalsIgnoreCase(type)) {
         if (dcpAuthenticator == null) {
            dcpAuthenticator = new DcpProxy(configBroadcaster, captureRuleRegistry, settingsStore);
         }

         return dcpAuthenticator;
      } else if ("EtpLite".equalsIgnoreCase(type)) {
         if (etpLiteAuthenticator == null) {
            etpLiteAuthenticator = new EtpLiteProxy(configBroadcaster, captureRuleRegistry, settingsStore);
         }

         return etpLiteAuthenticator;
      } else {
         if (nullAuthenticator == null) {
            nullAuthenticator = new NullAuthenticator();
         }

         return nullAuthenticator;
      }
   }
}
