/*
 * Wraps a single immutable boolean, readable by field or getter.
 */
package app.core;

public class Flag
{
  public final boolean value;
  
  public Flag(boolean value) {
    this.value = value;
  }
  
  public boolean getValue() {
    return value;
  }
}
