/*
 * Android service that schedules one heartbeat task each time it is started. onCreate starts a
 * Foregrounder and then injects the service's dependencies from the application component.
 * onStartCommand hands the intent and the current traffic redirecting state to that helper, clears
 * the shared running flag and calls runHeartbeat. runHeartbeat resolves the DNS protocol config
 * for the current connection, looks up the matching profile and passes its heartbeat runnable to
 * TaskScheduler. The two static flags are shared by the whole process; onDestroy stops the helper
 * and only after that sets heartbeatStopped.
 */
package com.velledex.cacheengine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;
import org.slf4j.Logger;

import app.accounts.VpnManager;
import app.core.PreferenceApi;
import app.core.BlockingValue;
import app.core.TaskScheduler;
import app.core.Preconditions2;
import app.cache2.ConnectionMonitor;
import app.activation.Foregrounder;
import client.ClientContext;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.cacheengine.manager.CacheService2;

public class AndroidCasHeartbeatService extends Service
{
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(AndroidCasHeartbeatService.class.getSimpleName());

	public static final BlockingValue<Boolean> heartbeatRunning = new BlockingValue<Boolean>(false);

	public static final BlockingValue<Boolean> heartbeatStopped = new BlockingValue<Boolean>(false);

	@Inject
	public PreferenceApi moboSharedPrefs;
	@Inject
	public ConnectionMonitor connDetailsManager;
	public UiHelper stateManager;
	@Inject
	public VpnManager heartbeatFactory;
	@Inject
	public CacheService2 serviceManagerState;
	@Inject
	public ClientContext clientContext;

	/**
	 * Not injected: onCreate builds it before injection runs, and onDestroy passes the injected
	 * fields to it.
	 */
	public Foregrounder
	        heartbeatHelper;

	public final void runHeartbeat()
	{
		logger.debug("HB: Starting heartbeat runnable");
		// Assigned only when the profile lookup fails, which is the only path that reaches the
		// state check at the end.
		Throwable ex;
		try
		{
			DnsProtocolConfig dnsConfig = DnsProtocolConfig.getDnsProtocolConfig(moboSharedPrefs, connDetailsManager.getCurrentConnection().getNetworkKey());
			try
			{
				Runnable task = heartbeatFactory.findProfile(dnsConfig.getProvider()).getHeartbeatRunnable();
				TaskScheduler.INSTANCE.scheduleNow(task);
				return;
			}
			catch (NotFoundException e)
			{
				ex = e;
			}
		}
		catch (NotFoundException e)
		{
			// A NotFoundException while reading the current connection or its DNS config means
			// there is no usable network. That case is logged and skipped rather than reported as
			// an error.
			logger.warn("HB: skipped, no network");
			return;
		}

		// Reached only through the inner catch; the check always fails and carries the profile
		// lookup error.
		Preconditions2.checkState(false, "Error running heartbeat, error=" + ex.getMessage());
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		// we are not supposed to be bound
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		heartbeatHelper = new Foregrounder(this);
		heartbeatHelper.start();

		((CacheComponent) ComponentProvider.INSTANCE.getHost(getApplicationContext()).getComponent()).injectAndroidCasHeartbeatService(this);
	}

	@Override
	public void onDestroy()
	{
		logger.debug("onDestroy");
		heartbeatHelper.stop(getApplicationContext(), clientContext, serviceManagerState, connDetailsManager);
		super.onDestroy();
		heartbeatStopped.set(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		logger.debug("HB: onStartCommand()");
		heartbeatHelper.handleStartCommand(intent, serviceManagerState.getNetworkTrafficRedirectingState());
		heartbeatRunning.set(false);
		runHeartbeat();
		// START_STICKY asks Android to recreate the service after the system kills it.
		return Service.START_STICKY;
	}
}
