/*
 * Sets, clears and reads the device's global HTTP proxy through the SMF ConnectionManager, under
 * the ProxyMethod contract. A private SharedPreferences file named by prefsName holds a marker
 * that records SMF use. enableProxy writes the marker, and disableProxy writes it on first use and
 * then delegates to DefaultProxyMethod instead of SMF. Each operation reports through a
 * ProxyResult and turns exceptions into failures rather than throwing. disableProxy decides
 * whether a proxy is set from the http.proxyHost and http.proxyPort system properties, not by
 * asking SMF.
 */
package com.melvinor.cachefront.preload.smf;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ProxyInfo;
import android.os.Build;

import com.velledex.common.config.GlobalConfig;
import com.velledex.utilities.logging.MoboLogger;
import com.evdaro.ms.smf.exceptions.ClientException;
import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;
import com.evdaro.ms.smf.exceptions.RecoverableAuthException;
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException;
import com.evdaro.ms.smf.network.ConnectionManager;

import lib.carrier.sdk.client.network.SmfConnections;
import lib.engine.proxy.DefaultProxyMethod;
import lib.engine.proxy.ProxyMethod;
import lib.engine.proxy.ProxyResult;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Wrapper for the SMF API to set the global HTTP proxy.
 */
public class SmfProxyMethod extends ProxyMethod
{
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SmfProxyMethod.class.getSimpleName());

    /**
     * Only presence counts: a null string under this key means SMF has not been used, and the
     * stored value is never compared.
     */
    private static final String SMF_HAS_BEEN_USED = "using_smf";

    /**
     * Name of the SharedPreferences file that holds the marker, opened in private mode by each
     * operation.
     */
    public final String prefsName;

    public SmfProxyMethod(String prefsName, GlobalConfig globalConfig)
    {
        this.prefsName = prefsName;
    }

    @Override
    public ProxyResult disableProxy(Context context)
    {
        LOG.debug("disableProxy entered");
        boolean isGlobalProxySet;
        ProxyResult result = new ProxyResult();
        SharedPreferences smfPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        try
        {
            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPort = System.getProperty("http.proxyPort");
            LOG.debug("disableProxy: isGlobalProxySet?: {} {}", proxyHost, proxyPort);
            // Host and port must both be present and the host non-empty; a host with no port
            // counts as unset, so success is returned without any SMF call.
            isGlobalProxySet = proxyHost != null && !proxyHost.isEmpty() && proxyPort != null;
            if (!isGlobalProxySet)
            {
                LOG.debug("disableProxy: proxy already unset");
                result.success = true;
                result.message = "Proxy already unset";
            }
            else
            {
                // On the first use of SMF, fall back to the default proxy method instead of resetting through SMF
                boolean firstTimeSMF = (null == smfPrefs.getString(SMF_HAS_BEEN_USED, null));
                if (firstTimeSMF)
                {
                    LOG.warn("SMF first time");
                    // commit writes synchronously, so the marker is saved before delegating, and
                    // the next disable with a proxy set goes through SMF.
                    smfPrefs.edit().putString(SMF_HAS_BEEN_USED, "1").commit();
                }
                // Because enableProxy writes the marker, this default path runs only when neither
                // an enable nor an earlier disable with a proxy set has used this prefs file.
                if (firstTimeSMF)
                {
                    DefaultProxyMethod defaultProxyMethod = new DefaultProxyMethod();
                    result = defaultProxyMethod.disableProxy(context);
                }
                else
                {
                    ConnectionManager mgr = SmfConnections.getConnectionManager(context);
                    // A false return is reported as a failure, while a thrown exception is handled
                    // by the catch below.
                    boolean success = mgr.resetGlobalProxy(null);
                    if (!success)
                    {
                        LOG.warn("resetGlobalProxy returned false");
                        result.success = false;
                        result.message = "resetGlobalProxy failed";
                    }
                    else
                    {
                        result.success = true;
                        result.message = "Disabled proxy";
                        LOG.debug("resetGlobalProxy succeeded");
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including the SMF auth, parameter and client exceptions, becomes a
            // failed result that carries its message.
            result.fail(e.getMessage());
            LOG.warn("disableProxy", e);
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public ProxyResult enableProxy(Context context, String proxyHost, int proxyPort, final String exclusionList)
    {
        LOG.debug("enableProxy: host: {} port: {} excludes: {}", proxyHost, proxyPort, exclusionList);
        ProxyResult result = new ProxyResult();

        // Remember that the SMF proxy has been used at least once
        SharedPreferences smfPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The marker is written before the SMF call, so it stays set even when setGlobalProxy
        // fails or throws.
        smfPrefs.edit().putString(SMF_HAS_BEEN_USED, "1").commit();

        ConnectionManager mgr = SmfConnections.getConnectionManager(context);
        ProxyInfo newProxy;

        try
        {
            // The exclusion string becomes one list entry without splitting; for example,
            // "a.com,b.com" gives a single-element list.
            newProxy = ProxyInfo.buildDirectProxy(proxyHost, proxyPort, new ArrayList<String>()
            {{
                add(exclusionList);
            }});

            boolean success = mgr.setGlobalProxy(null, newProxy);
            if (!success)
            {
                result.success = false;
                result.message = "setGlobalProxy failed";
            }
            else
            {
                // For example, host h, port 8080 and exclusions x give "Global proxy set:
                // h:8080,x".
                result.succeed(String.format(
                        "Global proxy set: %s:%d,%s", proxyHost, proxyPort, exclusionList));
            }
        }
        catch (Exception e)
        {
            result.fail(e.getMessage());
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public ProxyResult getProxy(Context context)
    {
        ProxyResult result = new ProxyResult();

        SharedPreferences smfPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        try
        {
            ProxyInfo proxyInfo = fetchGlobalProxy(context, smfPrefs);
            // When SMF returns no proxy, the result is returned as constructed, and neither
            // succeed nor fail is called.
            if (proxyInfo != null)
            {
                // For example, host h, port 8080 and exclusions [a, b] give "h:8080,  [a, b]",
                // with two spaces after the comma.
                result.succeed(String.format(
                        "%s:%s,  %s",
                        proxyInfo.getHost(), proxyInfo.getPort(),
                        Arrays.toString(proxyInfo.getExclusionList())));
            }
        }
        catch (Exception e)
        {
            result.fail(e.getMessage());
        }
        return result;
    }

    /**
     * Reads the global proxy directly from SMF with a null first argument, and the checked SMF
     * exceptions pass up to getProxy's catch.
     */
    public final ProxyInfo fetchGlobalProxy(Context context, SharedPreferences smfPrefs) throws GenericErrorException, MissingParameterException, UnrecoverableAuthException, RecoverableAuthException, ClientException {
        ConnectionManager mgr = SmfConnections.getConnectionManager(context);
        return mgr.getGlobalProxy(null);
    }
}
