/*
 * Unchecked Error for unrecoverable conditions, where each instance holds its own exit code drawn
 * from a shared counter.
 */
package com.velledex.utilities.exceptions;

import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("serial")
public class FatalError extends Error {
  /**
   * Starts at 1 and is shared by all instances; getAndIncrement gives each new FatalError the next
   * value, even across threads.
   */
  private static final AtomicInteger exitCodeCounter = new AtomicInteger(1);

  /**
   * Static fields initialize in order after the counter, so these four constants take exit codes 1
   * to 4, and any FatalError built later gets 5 or higher.
   */
  public final static FatalError CSW_SPINNING = new FatalError("Selector spin");
  public final static FatalError CSW_UNRESPONSIVE = new FatalError("ChannelServerWorker not responding");
  public final static FatalError BAD_POSTURE = new FatalError("bad_posture");
  public static final FatalError EMFILE = new FatalError("Too many open files");

  public FatalError(String message) { super(message); }
  public FatalError(Throwable cause) { super(cause); }
  public FatalError(String message, Throwable cause) { super(message, cause); }

  private final int exitCode = exitCodeCounter.getAndIncrement();
  public int getExitCode() { return exitCode; }
}
