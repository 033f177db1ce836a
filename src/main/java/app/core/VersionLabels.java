/*
 * Returns fixed display text for two version labels and keeps no state.
 */
package app.core;

public abstract class VersionLabels {

  public static String getIeVersionLabel() {
    return "IE Version";
  }
  
  public static String getOfficeVersionLabel() {
    return "Office Version";
  }
}
