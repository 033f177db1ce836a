/*
 * Declares what every authentication provider offers the rest of the app: callbacks for
 * connection, session, VPN, request, login, user, error and traffic-redirect changes, address
 * checks, asynchronous activation calls, config pushes and access to its NetworkController.
 * BaseProvider supplies defaults for most of it, StatusBroadcastProvider adds pause and
 * traffic-redirect handling, and subclasses supply getAuthenticator and sendMessage.
 */
package auth.provider;

import app.core.ActivityInjector;
import app.core.BooleanValue;
import app.core.IpHandler;
import app.core.OtherVpnActiveEvent;
import app.core.PrefChangedEvent;
import app.dns2.NetworkController;
import app.problemreport.ConfigChangeEvent;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.CaptureRulesConfig;
import com.velledex.common.config.DnsCaptureConfig;
import com.velledex.common.config.OpenVpnServersConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.DnsRouteInfo;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public interface AuthProvider {
   void setPausedState(boolean paused);

   boolean isExcluded(InetSocketAddress address);

   void notifyOutsideProtocol(OutsideProtocolConfig.OutsideProtocol protocol);

   void onConnectionStatusChanged(BooleanValue status);

   void onSessionStatusChanged(IpHandler status);

   /**
    * ApiProvider ignores both flags and BaseProvider does nothing, so callers can't rely on either
    * flag having an effect.
    */
   void refreshState(boolean andSettings, boolean clearIps);

   /**
    * Implementations may build the controller on the first call, so calling this can have a side
    * effect.
    */
   NetworkController getAuthenticator();

   AuthProviderConfig getConfig();

   /**
    * NotFoundException means the provider has no fallback port; BaseProvider always throws it.
    */
   int getFallbackPort() throws NotFoundException;

   boolean isBypassed(InetSocketAddress address);

   void onVpnStateChanged(OtherVpnActiveEvent status);

   String getName();

   void setActive(boolean active);

   void onMessage(PrefChangedEvent message);

   void onRequestStatusChanged(ActivityInjector status);

   DeeplinkHandlerProvider getDeeplinkHandler() throws NotFoundException;

   boolean isSupported();

   boolean requiresLogin();

   void sendMessage(ConfigChangeEvent message);

   void onUserChanged(String username);

   /**
    * BaseProvider's version answers through the authenticator's isLocal check, and answers false
    * when there is no authenticator.
    */
   boolean isAllowedAddress(InetSocketAddress address);

   void onLoginStateChanged(boolean loggedIn);

   boolean isReady();

   void onErrorCode(int id);

   void requestAsync(SimpleCallbackAPI callback);

   boolean isValidKey(String key);

   void fetchAsync(SimpleCallbackAPI callback);

   void fetchWithKey(String key, SimpleCallbackAPI callback);

   void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state);

   boolean isDirectAddress(InetSocketAddress address);

   void checkAsync(SimpleCallbackAPI callback);

   void setCaptureRulesConfig(CaptureRulesConfig captureRulesConfig);

   /**
    * ApiProvider passes this exception up unchanged from its authenticator.
    */
   void setDnsCaptureConfig(DnsCaptureConfig dnsCaptureConfig) throws UnknownHostException;

   void setOpenVpnServersConfig(OpenVpnServersConfig openVpnServersConfig);

   void setDebugMode(boolean debugMode);

   void setHandler(DnsRouteInfo handler);

   void checkWithFlag(boolean flag, SimpleCallbackAPI callback);
}
