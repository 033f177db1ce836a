/*
 * Holds mutable retry counter settings: a start of 0, a step of 1 and a maximum of 4.
 */
package app.cache2;

public class RetryCounters
{
  public long initialCount = 0;
  public long stepCount = 1;
  public long maxCount = 4;
}
