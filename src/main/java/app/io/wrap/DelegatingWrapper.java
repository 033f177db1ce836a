/*
 * Subclass of mh.a_2 that keeps the given rh.a_2 in a final field.
 */
package app.io.wrap;

public final class DelegatingWrapper extends mh.a_2 {
   public final rh.a_2 inner;

   public DelegatingWrapper(rh.a_2 action) {
      this.inner = action;
   }

}
