/*
 * Dagger factory that yields a ConnectionInfo from VpnModule.provideBroadcastReceiverFactory,
 * which takes no inputs; each get() calls the module again.
 */
package com.velledex.cacheengine.vpn;

import app.problemreport.ConnectionInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BroadcastFactoryProvider implements Factory<ConnectionInfo> {
  public final VpnModule module;

  public BroadcastFactoryProvider(VpnModule module) {
    this.module = module;
  }

  @Override
  public ConnectionInfo get() {
    return provideInstance(module);
  }

  public static BroadcastFactoryProvider create(VpnModule module) {
    return new BroadcastFactoryProvider(module);
  }

  /**
   * checkNotNullFromProvides throws NullPointerException if the module returns null, rather than
   * passing null on.
   */
  public static ConnectionInfo provideInstance(VpnModule module) {
    return Preconditions.checkNotNullFromProvides(module.provideBroadcastReceiverFactory());
  }
}
