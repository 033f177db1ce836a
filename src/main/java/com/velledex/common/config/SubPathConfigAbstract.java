/*
 * Holds an optional regex for a sub-path and tests paths against it, compiling the pattern lazily
 * once and caching it in a volatile field shared across threads.
 */
package com.velledex.common.config;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SubPathConfigAbstract implements MoboConfigBase {
  private static final long serialVersionUID = -1463682072646993042L;
  protected String subPath;
  protected volatile Pattern subPathPattern;

  public String getSubPath() {
    return subPath;
  }

  public boolean isMatch(String lowercaseSubPath, boolean compileCaseInsensitive) {
    // No regex configured means every path, including null, matches.
    if (subPath == null) {
      return true;
    }

    synchronized (subPath) {
      // Only the call that compiles reads compileCaseInsensitive; later calls reuse that pattern
      // whatever flag they pass. A bad regex leaves the field null, so each call retries the
      // compile and returns false.
      if (subPathPattern == null) {
        try {
          if (compileCaseInsensitive) {
            subPathPattern = Pattern.compile(subPath, Pattern.CASE_INSENSITIVE);
          } else {
            subPathPattern = Pattern.compile(subPath);
          }
        } catch (PatternSyntaxException e) {
          // Log but just ignore the subpath when an exception happens.
          System.err.println("Invalid eventable path, skipping it: subpath=" + lowercaseSubPath + " : " + e.getMessage());
          return false;
        }
      }
    }

    try {
      return (subPathPattern != null && lowercaseSubPath != null) && subPathPattern.matcher(lowercaseSubPath).matches();
    } catch (Exception ex) {
      return false;
    }
  }

  public void setSubPath(String lowerCasePathRegExp) {
    this.subPath = lowerCasePathRegExp;
  }

  @Override
  public void validate() {    
  }
}
