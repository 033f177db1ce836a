/*
 * Parses a response's caching headers into public fields. The constructor splits the Cache-Control
 * value on commas into trimmed directives that set maxAge, sMaxAge, noCache and mustRevalidate. A
 * separate pass, parseNoCacheFields, goes over every Cache-Control header and collects the field
 * names of a quoted no-cache list. The age values are kept as unparsed strings.
 */
package app.cache2;

import app.headers.HttpResponse;
import app.headers.Headers2;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.LinkedList;
import java.util.List;

public class CacheControl {
    /**
     * Because matches() must consume the whole header, only a header ending in no-cache="..."
     * yields fields; for public, no-cache="Set-Cookie,Foo" group 1 is Set-Cookie,Foo.
     */
    public static final java.util.regex.Pattern NO_CACHE_PATTERN = java.util.regex.Pattern.compile("(?i).*no-cache=\"([^\"]+)\"");
    public String maxAge = null;
    public String sMaxAge = null;
    public String mobomaxAge = null;
    public boolean noCache = false;
    public boolean mustRevalidate = false;
    public List noCacheFields = null;

    public CacheControl(HttpResponse response) {
        this.mobomaxAge = response.getHeaders().getValue(Headers2.HeaderName.MOBO_MAXAGE);
        String v = response.getHeaders().getValue(Headers2.HeaderName.CACHE_CONTROL);
        if (v != null) {
            String[] tokens = v.split(",");
            int count = tokens.length;
            for (int i = 0; i < count; i++) {
                String token = tokens[i].trim();
                // 61 is the '=' character; for max-age=60 the value kept is the string 60, with no
                // numeric check.
                if (token.matches("(?i)max-age.*") && token.indexOf(61) != -1) {
                    this.maxAge = token.substring(token.indexOf(61) + 1);
                } else if (token.matches("(?i)no-cache")) {
                    this.noCache = true;
                } else if (token.matches("(?i)must-revalidate")) {
                    this.mustRevalidate = true;
                } else if (token.matches("(?i)s-maxage.*") && token.indexOf(61) != -1) {
                    this.sMaxAge = token.substring(token.indexOf(61) + 1);
                }
            }
        }
        parseNoCacheFields(response);
    }

    public boolean isNoCache() {
        return this.noCache;
    }

    public List getNoCacheFields() throws NotFoundException {
        // Null, not an empty list, marks that no header named any field.
        if (this.noCacheFields == null) {
            throw new NotFoundException("No no-cache fields set");
        }
        return this.noCacheFields;
    }

    public final void parseNoCacheFields(HttpResponse response) {
        Headers2 h = response.getHeaders();
        String header;
        if (h != null) {
            List<String> cacheControlHeaders = h.getValues(Headers2.HeaderName.CACHE_CONTROL);
            if (cacheControlHeaders != null) {
                for (String fieldHeader : cacheControlHeaders) {
                    java.util.regex.Matcher m = NO_CACHE_PATTERN.matcher(fieldHeader);
                    if (m.matches()) {
                        header = m.group(m.groupCount());
                        // Fields are not trimmed, so Set-Cookie, Foo gives Set-Cookie and " Foo".
                        for (String newNoCacheField : header.split(",")) {
                            // Created only on the first field, so the list stays null when nothing
                            // matched.
                            if (this.noCacheFields == null) {
                                this.noCacheFields = new LinkedList();
                            }
                            this.noCacheFields.add(newNoCacheField);
                        }
                    }
                }
            }
        }
    }
}
