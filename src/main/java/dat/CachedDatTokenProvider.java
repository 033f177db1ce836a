/*
 * Supplies a DAT token to the subscriber client by using the parent class's cached token first.
 * Only when that token is empty does it ask its DatTokenManager whether a token can be obtained,
 * and then it takes that manager's token. Refreshing clears the manager's token so that the next
 * check fetches a new one.
 */
package dat;

import android.content.Context;

import app.core.StringUtils2;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.utilities.logging.MoboLogger;

import billing2.WrappedException;

import client.ClientContext;

import org.slf4j.Logger;

import app.core.PreferenceApi;

import storage.TokenStorage;

import app.tmo.vasp.AbstractSubscriberClient;

/**
 * Subscriber client that falls back to the token of a {@link DatTokenManager}
 * when no cached DAT token is available.
 */
public class CachedDatTokenProvider extends AbstractSubscriberClient {

    public static final Logger LOG2 = MoboLogger.INSTANCE.getLogger(CachedDatTokenProvider.class.getSimpleName());

    public final DatTokenManager datTokenManager;

    public CachedDatTokenProvider(ClientContext clientContext,
                                  Context context, UiHelper uiHelper,
                                  PreferenceApi config,
                                  boolean forceDat, String profile, boolean liteAllowed) {
        super(config, clientContext,
                uiHelper,
                profile,
                forceDat,
                liteAllowed,
                new TokenStorage(config, uiHelper));

        datTokenManager = new DatTokenManager(context, profile, config, forceDat, liteAllowed);
    }

    @Override
    public String getDatToken() {
        String cachedDatToken = super.getDatToken();

        // Errors from the availability check are logged and swallowed, so the caller gets the
        // empty cached value instead of an exception.
        if(StringUtils2.isEmpty(cachedDatToken)) {
            try {
                if (isDatTokenEnabled()) {
                    cachedDatToken = datTokenManager.datToken;
                }
            } catch (WrappedException e) {
                LOG2.error("Error checking if DAT token is enabled: ", e);
            }
        }
        LOG2.debug("return currentDatToken: {}", !StringUtils2.isEmpty(cachedDatToken));

        return cachedDatToken;
    }

    @Override
    public void refreshDatToken() throws WrappedException {
        // Clearing the token makes initializeDatToken see datToken == null and fetch again instead
        // of reusing it; the boolean result of the check is not used.
        datTokenManager.datToken = null;
        isDatTokenEnabled();
    }

    @Override
    public boolean isDatTokenEnabled() throws WrappedException {
        return datTokenManager.isTokenAvailable();
    }
}
