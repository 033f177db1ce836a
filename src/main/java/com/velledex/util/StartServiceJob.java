/*
 * Starts the app's main service from a JobScheduler run. onCreate injects the dependencies.
 * onStartJob moves the work to TaskScheduler and returns true, which keeps the job alive until
 * jobFinished is called. The task launches the service; if the state checker reports it is not
 * running, it switches the helper to foreground mode and launches once more.
 */
package com.velledex.util;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.activation.ServiceLauncher;
import activation.TcpHandler;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.problemreport.PlatformRestrictions;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;

import client.ClientContext;

import org.slf4j.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StartServiceJob
				extends JobService {

	@Inject
	public CacheService2 serviceManager;

	@Inject
	public TcpHandler serviceStateChecker;

	@Inject
	public PlatformRestrictions foregroundHelper;

	@Inject
	public ClientContext serviceClassProvider;

	@Inject
	public PreferenceApi startHelper;
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(StartServiceJob.class.getSimpleName());

	public static Logger getLogger() {
		return logger;
	}

	@Override
	public void onCreate() {
		// Injection must finish before onStartJob, because the scheduled task uses every injected
		// field.
		super.onCreate();
		((CacheComponent) ComponentProvider
						.INSTANCE
						.forContext(getApplicationContext())
						.getComponent())
						.injectJob(this);
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
			@Override
			public void run() {
				getLogger().error("Attempting to start service");
				Context context = getApplicationContext();
				Intent intent = null;
				// Exceptions from either launch are logged and swallowed, so control still reaches
				// jobFinished.
				try {
					intent = new Intent(context, serviceClassProvider.getServiceClass());
					ServiceLauncher.launch(context,
						intent,
						foregroundHelper,
						serviceClassProvider,
						startHelper);
					// The state is checked straight after the first launch. Only one foreground
					// retry is made, and its outcome is not checked.
					if (!serviceStateChecker.isRunning()) {
						getLogger().error("Couldn't startService, startForeground");
						foregroundHelper.setForeground(true);
						ServiceLauncher.launch(context,
							intent,
							foregroundHelper,
							serviceClassProvider,
							startHelper);
					}
				} catch (Exception e) {
					getLogger().error("Error starting service", e);
				}
				// Passing false asks JobScheduler not to reschedule, whether or not the launch
				// succeeded.
				jobFinished(params, false);
			}
		});
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning false means a job stopped by the system is not rescheduled.
		return false;
	}
}
