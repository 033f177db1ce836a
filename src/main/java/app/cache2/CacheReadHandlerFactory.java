/*
 * Chooses the response handler for a cache read by trying three kinds in a fixed order. The first
 * is a policy-based handler, the second a cached-response handler, and the last a plain
 * CacheRequestHandler. The first two report that they do not apply by throwing NotFoundException,
 * and the second also by throwing AccountStateException. Either exception moves on to the next
 * option. Only the last option can fail outward.
 */
package app.cache2;

import com.velledex.common.config.AppConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.account.Account2;
import app.account.AppUtils;
import app.accounts.AccountStateException;
import app.cache.engine.BaseResponseHandler;
import app.cache.engine.CacheEngine;
import app.cache.engine.CacheRequestHandler;
import app.cache.engine.CachedResponseHandler;
import engine.PolicyResponseHandler;
import app.model.Preferences;
import state.AccountState;

public class CacheReadHandlerFactory
{
  public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CacheReadHandlerFactory.class.getSimpleName());

  public BaseResponseHandler createReadHandler(CacheEngine cacheEngine, Account2 account, AccountState accountState, boolean privacyMode, Preferences policy)
  {
    AppConfig mobohc = AppUtils.getAppFor(account);
    CacheUtils.loadAppExtender(account);

    // The Wi-Fi state is passed only to the policy handler. The other two options do not take it.
    boolean onWifi = cacheEngine.getNetworkMonitor().isOnWifi(account, cacheEngine.getContext().getProfile());

    try
    {
      return PolicyResponseHandler.create(onWifi, account, mobohc, accountState, cacheEngine, null);
    }
    catch (NotFoundException e)
    {
      // ignore and try next option
    }
    try
    {
      return CachedResponseHandler.create(account, mobohc, accountState, cacheEngine, null);
    }
    catch (NotFoundException e)
    {
      // ignore and try next option
    }
    catch (AccountStateException e)
    {
      // ignore and try next option
    }

    try
    {
      // This is the fallback when neither earlier handler applies. A RuntimeException here is
      // logged and rethrown, so the caller still sees the failure.
      return new CacheRequestHandler(cacheEngine, accountState, null);
    }
    catch (RuntimeException e)
    {
      LOGGER.warn("Error creating OpenCacheReadHandler", e);
      throw e;
    }
  }
}
