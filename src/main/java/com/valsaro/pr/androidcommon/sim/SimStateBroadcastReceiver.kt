/*
 * Receives broadcasts, logs the intent action and each extra as {key=value} pairs, then asks a
 * SimInfoHelper to publish fresh SIM information on the IO dispatcher. The helper is created
 * lazily on the first broadcast and reused for later ones.
 */
package com.valsaro.pr.androidcommon.sim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.shared.core.base.logging.Logger
import com.valsaro.pr.androidcommon.sim.SimStateManager.SimInfoHelper
import com.valsaro.pr.androidcommon.sim.respository.SimStatesAndEvents.SimEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Listens for SIM state change broadcasts and publishes the current SIM information.
 */
internal open class SimStateBroadcastReceiver : BroadcastReceiver() {
  private val simInfoHelper: SimInfoHelper by lazy { createSimInfoHelper() }

  override fun onReceive(context: Context, intent: Intent) {
    val sb = StringBuilder()
    sb.append("act=").append(intent.action).append(" ")
    val extras = intent.extras
    if (extras != null && extras.size() > 0) {
      sb.append("extras=[")
      val it = extras.keySet()
        .iterator()
      for (key in it) {
        // Extras whose value is null are logged as <null> rather than skipped.
        val value = extras[key]?.toString() ?: "<null>"
        sb.append(String.format("{%s=%s}", key, value))
        sb.append(" ")
      }
      sb.append("]")
    } else {
      sb.append("(no extras)")
    }
    val details = sb.toString()
    Logger.log(String.format("Detected sim state change. %s", details))
    // onReceive returns before publishing finishes; the scope is created here and not kept, so
    // this class neither waits for nor cancels the work.
    CoroutineScope(Dispatchers.IO).launch {
      simInfoHelper.publishSimInformation(SimEventType.SIM_STATE_CHANGED)
    }
  }
}
