/*
 * Dagger factory that builds a ClientContext by handing the ClientDependencies from its provider
 * to VpnModule.provideClientContext. Each get() asks the provider for a value and calls the module
 * again, with no caching here. If the module returns null, checkNotNullFromProvides rejects it
 * with a NullPointerException.
 */
package com.velledex.cacheengine.vpn;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import client.ClientContext;

public final class ClientContextFactory implements Factory<ClientContext> {
  public final VpnModule module;

  public final Provider<ClientDependencies> dependencyProvider;

  public ClientContextFactory(VpnModule module,
      Provider<ClientDependencies> dependencyProvider) {
    this.module = module;
    this.dependencyProvider = dependencyProvider;
  }

  @Override
  public ClientContext get() {
    return provideInstance(module, dependencyProvider.get());
  }

  public static ClientContextFactory create(VpnModule module,
      Provider<ClientDependencies> dependencyProvider) {
    return new ClientContextFactory(module, dependencyProvider);
  }

  public static ClientContext provideInstance(VpnModule module,
      ClientDependencies dependency) {
    return Preconditions.checkNotNullFromProvides(module.provideClientContext(dependency));
  }
}
