/*
 * Holds static detection state and registered callbacks after loading a native library in the
 * static initializer. registerCallback adds a callback while holding the list's lock and calls it
 * at once if detection has already been flagged.
 */
package com.velledex.util;

import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;

import org.slf4j.Logger;

public abstract class DevicePosture {
  public final static Logger logger;
  public static boolean scanning = false;
  public static boolean detected = false;
  public static final ArrayList<SimpleCallbackAPI> callbacks;

  static {
    logger = MoboLogger.INSTANCE.getLogger(DevicePosture.class.getSimpleName());
    System.loadLibrary("frida-detector");
    callbacks = new ArrayList<>();
  }

  public static void registerCallback(SimpleCallbackAPI cback) {
    synchronized (callbacks) {
      callbacks.add(cback);
    }
    if (detected) {
      cback.callback("Already detected");
    }
  }
}
