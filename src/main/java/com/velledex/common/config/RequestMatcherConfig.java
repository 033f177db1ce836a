/*
 * Decides whether a request, given as a URL, serialized headers and a serialized body, fits a set
 * of regular expressions. The positive patterns for path, headers and body must match the whole
 * string, or only its start when bodyStart is set, and any matching negative pattern rejects the
 * request. isMatch checks the parts in a fixed order and returns false at the first failure.
 * getFirstMatch runs isMatch over an array of matchers and returns the first that fits. Patterns
 * are compiled in the setters or lazily on first use, and cached in fields that the synchronized
 * accessors share.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class RequestMatcherConfig implements MoboConfigBase {

    private static final long serialVersionUID = 2053439614325606121L;

    /**
     * Array order decides the winner when several matchers fit. A null array, or no fitting
     * matcher, ends in a NotFoundException whose message carries all three request parts. This
     * method always passes hasPartialRequestInfo as false, so a null request part fails any
     * matcher that sets a pattern for that part.
     */
    public static RequestMatcherConfig getFirstMatch(RequestMatcherConfig[] requestMatchers, boolean isIgnoreCase,
                                                     String url, String serializedHeaders, String serializedPostData) throws NotFoundException {
        if (requestMatchers != null) {
            for (RequestMatcherConfig requestMatcher : requestMatchers) {
                if (requestMatcher.isMatch(isIgnoreCase, url, serializedHeaders, serializedPostData)) {
                    return requestMatcher;
                }
            }
        }
        throw new NotFoundException("No match: url=" + url + " headers=" + serializedHeaders + " body=" + serializedPostData);
    }

    private String subPath;

    private String headers;

    private String body;
    private String bodyStart;
    /**
     * Only setBodyStart sets this to true and nothing resets it, so a later setBody still matches
     * by prefix.
     */
    private boolean isBodyStart = false;

    private String[] notSubPathPatterns;

    private String[] notHeaderPatterns;
    private String[] notBodyPatterns;

    /**
     * These are the compiled forms of the three not-pattern arrays. The header and body lists are
     * filled by their setters, while the sub-path list is filled on first use by
     * getNotSubPathPatterns.
     */
    private List<Pattern> notSubPathPatternsInternal = new LinkedList<>();
    private List<Pattern> notHeaderPatternsInternal = new LinkedList<>();
    private List<Pattern> notBodyPatternsInternal = new LinkedList<>();

    private Pattern headersPattern;
    private Pattern subPathPattern;
    private Pattern bodyPattern;

    public RequestMatcherConfig() {
        super();
    }

    public RequestMatcherConfig(String subPath) {
        this(subPath, null, null);
    }

    public RequestMatcherConfig(String subPath, String headers, String body) {
        setSubPath(subPath);
        setHeaders(headers);
        setBody(body);
    }

    public RequestMatcherConfig(String subPath, String headers, String body, String[] notSubPathPatterns, String[] notHeaderPatterns,
                                String[] notBodyPatterns) {
        this(subPath, headers, body);
        setNotSubPathPatterns(notSubPathPatterns);
        setNotHeaderPatterns(notHeaderPatterns);
        setNotBodyPatterns(notBodyPatterns);
    }

    /**
     * Compiles the array only while the cached list is empty. The case flag of the first call
     * after setNotSubPathPatterns therefore fixes the flags, whatever later calls pass.
     */
    private synchronized List<Pattern> getNotSubPathPatterns(boolean isIgnoreCase) {
        // Lazy Load
        if (notSubPathPatterns != null && notSubPathPatterns.length > 0 && notSubPathPatternsInternal.isEmpty()) {
            for (String notSubPathPattern : notSubPathPatterns) {
                notSubPathPatternsInternal.add(isIgnoreCase ? Pattern.compile(notSubPathPattern, Pattern.CASE_INSENSITIVE) : Pattern.compile(notSubPathPattern));
            }
        }
        return notSubPathPatternsInternal;
    }

    /**
     * The pattern keeps the case flag it was first compiled with until setSubPath clears it.
     * Returns null when no sub-path is set; isMatch only calls this when subPath is non-null.
     */
    private synchronized Pattern getSubPathPattern(boolean isIgnoreCase) {
        // Lazy Load
        if (subPathPattern == null && this.subPath != null) {
            subPathPattern = isIgnoreCase ? Pattern.compile(this.subPath, Pattern.CASE_INSENSITIVE) : Pattern.compile(this.subPath);
        }
        return subPathPattern;
    }

    public String getBody() {
        return body;
    }

    public String getBodyStart() {
        return bodyStart;
    }

    public String getHeaders() {
        return headers;
    }

    /**
     * Compiled without any case flag, so header matching is always case-sensitive.
     */
    public synchronized Pattern getHeadersPattern() {
        // Lazy Load
        if (headersPattern == null) {
            if (this.headers == null) {
                headersPattern = null;
            } else {
                headersPattern = Pattern.compile(this.headers);
            }
        }
        return headersPattern;
    }

    public String[] getNotBodyPatterns() {
        if (notBodyPatternsInternal == null && this.notBodyPatterns != null) {
            setNotBodyPatterns(notBodyPatterns);
        }
        return this.notBodyPatterns;
    }

    public String[] getNotHeaderPatterns() {
        if (notHeaderPatternsInternal == null && this.notHeaderPatterns != null) {
            setNotHeaderPatterns(notHeaderPatterns);
        }
        return this.notHeaderPatterns;
    }

    public String[] getNotSubPathPatterns() {
        return notSubPathPatterns;
    }
    public String getSubPath() {
        return subPath;
    }

    public boolean isMatch(boolean isIgnoreCase, String url, String headers, String body) {
        return isMatch(false, isIgnoreCase, url, headers, body);
    }
    /**
     * With hasPartialRequestInfo set, a null request part passes the positive check for that part
     * instead of failing it. Negative patterns are only tried against non-null parts. Example:
     * subPath /api/.* passes the url /api/v1 but fails /x/api/v1, because matches() needs the
     * whole string to fit.
     */
    public boolean isMatch(boolean hasPartialRequestInfo, boolean isIgnoreCase, String url, String headers, String body) {
        if (this.subPath != null) {
            if (url == null) {
                if (!hasPartialRequestInfo) {
                    return false;
                }
            } else if (!getSubPathPattern(isIgnoreCase).matcher(url).matches()) {
                return false;
            }
        }

        if (url != null) {
            for (Pattern notSubPathPattern : getNotSubPathPatterns(isIgnoreCase)) {
                if (notSubPathPattern.matcher(url).matches()) {
                    return false;
                }
            }
        }

        if (this.headers != null) {
            if (headers == null) {
                if (!hasPartialRequestInfo) {
                    return false;
                }
            } else if (getHeadersPattern() != null && !getHeadersPattern().matcher(headers).matches()) {
                return false;
            }
        }

        // The header and body not-lists are read straight from their fields, which the setters
        // filled, and they ignore isIgnoreCase.
        if (headers != null) {
            for (Pattern notHeaderPattern : this.notHeaderPatternsInternal) {
                if (notHeaderPattern.matcher(headers).matches()) {
                    return false;
                }
            }
        }

        // Re-applying bodyStart recompiles bodyPattern and copies bodyStart back into body on
        // every call, so prefix mode and its pattern are in place before the body check runs.
        if (this.bodyStart != null) {
            setBodyStart(this.bodyStart);
        }

        if (this.body != null) {
            if (body == null) {
                if (!hasPartialRequestInfo) {
                    return false;
                }
            } else if (isBodyStart && !bodyPattern.matcher(body).lookingAt()) {
                return false;
            } else if (!isBodyStart && !bodyPattern.matcher(body).matches()) {
                return false;
            }
        }

        if (body != null) {
            for (Pattern notBodyPattern : this.notBodyPatternsInternal) {
                if (notBodyPattern.matcher(body).matches()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compiles eagerly, so an invalid regex throws PatternSyntaxException here rather than during
     * matching; null clears the pattern.
     */
    public void setBody(String body) {
        this.body = body;
        if (body == null) {
            bodyPattern = null;
        } else {
            bodyPattern = Pattern.compile(body);
        }
    }
    /**
     * Set Pattern Matched Against The Start Of The Body
     */
    public void setBodyStart(String bodyStart) {
        this.bodyStart = bodyStart;
        this.body = bodyStart;
        this.isBodyStart = true;
        bodyPattern = Pattern.compile(bodyStart);
    }
    public void setHeaders(String headers) {
        this.headers = headers;
        if (headers == null) {
            headersPattern = null;
        } else {
            headersPattern = Pattern.compile(headers);
        }
    }

    /**
     * Replaces the compiled list rather than adding to it. A null array leaves the list empty, so
     * no body is rejected.
     */
    public void setNotBodyPatterns(String[] notBodyPatterns) {
        this.notBodyPatterns = notBodyPatterns;
        this.notBodyPatternsInternal.clear();
        if (this.notBodyPatterns != null) {
            for (String notBodyPattern : this.notBodyPatterns) {
                this.notBodyPatternsInternal.add(Pattern.compile(notBodyPattern));
            }
        }
    }

    public void setNotHeaderPatterns(String[] notHeaderPatterns) {
        this.notHeaderPatterns = notHeaderPatterns;
        this.notHeaderPatternsInternal.clear();
        if (this.notHeaderPatterns != null) {
            for (String notHeaderPattern : this.notHeaderPatterns) {
                this.notHeaderPatternsInternal.add(Pattern.compile(notHeaderPattern));
            }
        }
    }

    /**
     * Stores the strings and drops any compiled list. They are compiled lazily on the next isMatch.
     */
    public void setNotSubPathPatterns(String[] notSubPathPatterns) {
        this.notSubPathPatterns = notSubPathPatterns;
        this.notSubPathPatternsInternal.clear();
    }

    /**
     * Clearing the cached pattern makes getSubPathPattern recompile it with the case flag of the
     * next call.
     */
    public void setSubPath(String subPath) {
        this.subPath = subPath;
        this.subPathPattern = null;
    }

    @Override
    public String toString() {
        return "[subpath=" + "\"" + subPath + "\"" + " headers=" + "\"" + headers + "\"" + " body=" + "\"" + body + "\"";
    }

    /**
     * Recompiles the header pattern from the current string, then requires at least one of
     * sub-path, headers or body. Not-patterns on their own do not count.
     */
    @Override
    public void validate() {
        setHeaders(headers);
        if (subPath == null && headers == null && body == null) {
            throw new IllegalArgumentException("At least one request component must be set");
        }
    }
}
