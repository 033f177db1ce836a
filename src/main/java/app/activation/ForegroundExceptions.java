/*
 * Builds a ForegroundServiceStartNotAllowedException with the given message and returns it without
 * throwing it.
 */
package app.activation;

import android.app.ForegroundServiceStartNotAllowedException;

public abstract class ForegroundExceptions {
   public static ForegroundServiceStartNotAllowedException
   createStartNotAllowedException(String what) {
      return new ForegroundServiceStartNotAllowedException(what);
   }
}
