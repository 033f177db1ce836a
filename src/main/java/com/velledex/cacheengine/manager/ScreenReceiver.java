/*
 * Turns system screen on and off broadcasts into ACTION_COMMAND broadcasts carrying command 30 or
 * 31, but only when UiHelper reports a change. Every screen event also updates the posture
 * checker's sleep state, and every received intent posts the current screen state to the event
 * bus.
 */
package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.manager.EventBus;
import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.core.BooleanFlag;
import broadcast.BroadcastHelper;

import app.cache3.ActivityMonitor;

public class ScreenReceiver extends BroadcastReceiver {
  public static final Logger logger = MoboLogger.INSTANCE.getLogger(
      ScreenReceiver.class.getSimpleName());

  @Inject public com.velledex.common.posture.PostureChecker postureChecker;

  public static boolean enabled = true;

  public UiHelper uiHelper;
  @Inject public EventBus eventBus;
  @Inject public ActivityMonitor activityMonitor;

  /**
   * Injection must come before activityMonitor.start(), since that field is filled by it.
   */
  public ScreenReceiver(Context context, UiHelper uiHelper) {
    ((CacheComponent) ComponentProvider.INSTANCE.get(
        context.getApplicationContext()).getComponent())
        .injectScreenReceiver(this);

    this.uiHelper = uiHelper;

    activityMonitor.start();
  }

  public void dispatchIntent(Context ctx, Intent i) {
    BroadcastHelper.sendBroadcast(ctx, i);
  }

  public void notifySleepStateChanged(boolean isAsleep) {
    logger.debug("SCREEN: onSleepStateChanged, asleep={}", isAsleep);
    postureChecker.onSleepStateChange(isAsleep);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    ((CacheComponent) ComponentProvider.INSTANCE.get(context.getApplicationContext()).getComponent())
        .injectScreenReceiver(this);

    // A null intent or action becomes an empty string, which matches neither branch; the screen
    // state is still posted.
    String action = "";
    if (intent != null && intent.getAction() != null) {
      action = intent.getAction();
    }

    if (action.equals("android.intent.action.SCREEN_OFF")) {
      //SCREEN OFF logic here
      if (uiHelper.setScreenOn(false)) {
        Intent i = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra(
            "com.velledex.cacheengine.command", 31);

        dispatchIntent(context, i);
      }

      notifySleepStateChanged(true);
    } else if (action.equals("android.intent.action.SCREEN_ON")) {
      //SCREEN ON logic here
      if (uiHelper.setScreenOn(true)) {
        Intent i = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra(
            "com.velledex.cacheengine.command", 30);

        dispatchIntent(context, i);
      }

      notifySleepStateChanged(false);
    }

    eventBus.post(new BooleanFlag(uiHelper.isScreenOn()));
  }
}
