/*
 * Adds a ReportStateListener list to BaseProvider and passes pause and traffic-redirect changes on
 * to it, in each case over a copy taken under the list's lock.
 */
package auth.provider;

import app.cache3.ReportStateListener;
import app.core.Preconditions2;
import app.files.io.CsvFileManagerApi;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.Platform;
import com.velledex.web.net.SecureSockets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class StatusBroadcastProvider extends BaseProvider {
   /**
    * Raw synchronized list of ReportStateListener instances, separate from ApiProvider's ZTNA
    * listeners.
    */
   public final List listeners = Collections.synchronizedList(new ArrayList());

   public StatusBroadcastProvider(String name, AuthProviderConfig config, SecureSockets.SocketConnector protector, CsvFileManagerApi fileManagerApi, CryptoHelperAPI cryptoHelper) {
      super(name, config, protector, fileManagerApi, cryptoHelper);
   }

   @Override
   public void setPausedState(boolean paused) {
      Iterator iterator = this.getListenersCopy().iterator();

      while(iterator.hasNext()) {
         ReportStateListener listener = (ReportStateListener)iterator.next();
         // The paused flag is inverted to give setActive's argument.
         listener.setActive(!paused);
      }

   }

   /**
    * Copying under the list's monitor lets callbacks register more listeners without disturbing
    * the current round of dispatch.
    */
   public final List getListenersCopy() {
      synchronized(this.listeners) {
         return new LinkedList(this.listeners);
      }
   }

   public void addStatusListener(ReportStateListener listener) {
      // A listener is stored on iOS, on non-SDK builds, or inside the VPN process. On a non-iOS
      // SDK build outside the VPN process it is dropped, and a warning with a short stack trace is
      // logged.
      if (!Platform.isOS(Platform.OperatingSystem.IOS_ANY) && Platform.isSdk() && !Platform.isVpnProcess()) {
         BaseProvider.LOGGER.warn("Not registering status change listener in non-VPN process {}", Preconditions2.stackTrace(4));
      } else {
         this.listeners.add(listener);
      }

   }

   @Override
   public void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state) {
      Iterator iterator = this.getListenersCopy().iterator();

      while(iterator.hasNext()) {
         ReportStateListener listener = (ReportStateListener)iterator.next();
         // Listeners here receive the state object unchanged.
         listener.onNetworkTrafficRedirectingStateChange(state);
      }

   }
}
