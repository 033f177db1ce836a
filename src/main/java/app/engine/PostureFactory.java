/*
 * Returns a new PostureCheckImpl made with its no-argument constructor, so every call yields a
 * separate instance.
 */
package app.engine;

import com.velledex.common.posture.PostureCheck;
import com.velledex.common.posture.PostureCheckImpl;
import com.velledex.common.posture.PostureProvider;

import app.cache3.DeviceInfo;
import client.ClientContext;

public abstract class PostureFactory {

  public static PostureCheck createPosture(ClientContext connectivityManager,
      PostureProvider vpnManager, DeviceInfo deviceTraits)
  {
    return new PostureCheckImpl();
  }
}
