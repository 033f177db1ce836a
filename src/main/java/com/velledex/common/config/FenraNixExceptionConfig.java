/*
 * Matches an exception by exact simple class name and by a regex over its whole message,
 * optionally only for tunneled traffic. A null type or an absent pattern makes that test pass, so
 * an empty rule matches every exception. The regex string becomes a Pattern only in the
 * constructor or in validate(); after calling setExceptionMessageRegEx, validate() is needed
 * before the new regex is used.
 */
package com.velledex.common.config;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FenraNixExceptionConfig implements MoboConfigBase {

    private Pattern exceptionMessagePattern;
    private String exceptionMessageRegEx;
    private String exceptionType;

    /**
     * Defaults to true, so by default the rule applies only when the caller reports tunneled
     * traffic.
     */
    private boolean tunneledTrafficOnly = true;

    public FenraNixExceptionConfig() {
    }

    public FenraNixExceptionConfig(boolean tunneledTrafficOnly, String exceptionType, String exceptionMessageRegEx) throws PatternSyntaxException {
        this.tunneledTrafficOnly = tunneledTrafficOnly;
        this.exceptionType = exceptionType;
        this.exceptionMessageRegEx = exceptionMessageRegEx;
        this.setExceptionMessagePattern();
    }

    private boolean isExceptionMatch(Exception ex) {
        if (ex == null) {
            return false;
        }

        // Comparing simple names means "SocketException" matches only that exact class, not
        // subclasses, and ignores the package.
        if ((this.exceptionType != null) && !ex.getClass().getSimpleName().equals(this.exceptionType)) {
            return false;
        }

        // matches() must cover the whole message; with a pattern set, a null message never
        // matches.
        return (this.exceptionMessagePattern == null)
                || (ex.getMessage() != null && this.exceptionMessagePattern.matcher(ex.getMessage()).matches());
    }

    private void setExceptionMessagePattern() throws PatternSyntaxException {
        // An empty regex leaves the pattern null, which matches any message.
        if ((this.exceptionMessageRegEx != null) && !this.exceptionMessageRegEx.isEmpty()) {
            this.exceptionMessagePattern = Pattern.compile(this.exceptionMessageRegEx);
        }
    }

    public String getExceptionMessageRegEx() {
        return this.exceptionMessageRegEx;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public boolean isBlocked(boolean tunneledTraffic, Exception ex) {
        // For example, tunneledTrafficOnly true with tunneledTraffic false returns false without
        // looking at the exception.
        return (!this.tunneledTrafficOnly || tunneledTraffic) && isExceptionMatch(ex);
    }

    public boolean isTunneledTrafficOnly() {
        return this.tunneledTrafficOnly;
    }

    public void setExceptionMessageRegEx(String exceptionMessageRegEx) {
        this.exceptionMessageRegEx = exceptionMessageRegEx;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public void setTunneledTrafficOnly(boolean tunneledTrafficOnly) {
        this.tunneledTrafficOnly = tunneledTrafficOnly;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Turns a bad regex into IllegalArgumentException naming the regex.
        if (this.exceptionMessageRegEx != null) {
            try {
                this.setExceptionMessagePattern();
            } catch (PatternSyntaxException ex) {
                throw new IllegalArgumentException("Invalid regex: " + this.exceptionMessageRegEx);
            }
        }
    }
}
