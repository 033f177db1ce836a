/*
 * Base for timed statistics, holding a context and a URL. It lazily rewrites the display form of
 * the URL through CacheKey when global config asks. Subclasses supply the stat key that pairs
 * start with end and the cache key that groups completed timings.
 */
package app.stats4;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.web.net.CacheKey;

import java.io.Serializable;
import java.net.MalformedURLException;

public abstract class Statistic implements Serializable {
    public StatContext context;
    public String url;
    public String displayUrl;
    public boolean urlObfuscated = false;

    public StatContext getContext() {
        return context;
    }

    public void setContext(StatContext context) {
        this.context = context;
    }

    public abstract String getCacheKey();

    public abstract String getStatKey();

    public String getDisplayUrl() {
        // The flag limits the rewrite to once per URL, and setUrl clears it. While the config is
        // off, the display URL is the raw value from setUrl.
        if (MoboConfigInstance.get().getGlobal().isObfuscateStatUrls() && !this.urlObfuscated) {
            this.displayUrl = obfuscateUrl(this.url);
            this.urlObfuscated = true;
        }

        return this.displayUrl;
    }

    public final String obfuscateUrl(String url) {
        try {
            return new CacheKey(url).toString();
        } catch (MalformedURLException e) {
            // A URL that CacheKey cannot parse is shown unchanged.
            return url;
        }
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.urlObfuscated = false;
        this.url = url;
        this.displayUrl = url;
    }
}
