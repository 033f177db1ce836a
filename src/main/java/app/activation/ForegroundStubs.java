/*
 * Holds one static method that does nothing when called.
 */
package app.activation;

public abstract class ForegroundStubs {
   public static void noop() {
   }
}
