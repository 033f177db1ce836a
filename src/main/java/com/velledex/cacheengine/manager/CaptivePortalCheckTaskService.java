package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import app.core.SettingsReader;
import app.problemreport.PlatformRestrictions;
import broadcast.BroadcastHelper;
import client.ClientContext;

/**
 * Checks, off the main thread, whether the Wi-Fi network sits behind a captive portal (a login
 * page): it requests the configured captive-portal checks (GlobalConfig.getCaptivePortalChecks)
 * and sends the service command 118 (captive) when none of them answers as expected, 119 (logged
 * in) when one does.
 */
public class CaptivePortalCheckTaskService extends IntentService {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CaptivePortalCheckTaskService.class.getSimpleName());

    public static final String EXTRA_TAG = "com.velledex.cacheengine.captive.tag";

    public static final int COMMAND_CAPTIVE = 118;
    public static final int COMMAND_LOGGED_IN = 119;

    public CaptivePortalCheckTaskService() {
        super(CaptivePortalCheckTaskService.class.getSimpleName());
    }

    /**
     * Starts a check. When the platform only lets the app start foreground services, the check
     * is not started (a foreground service would need its own notification) and false is
     * returned.
     */
    public static boolean startCheck(Context context, PlatformRestrictions restrictions, ClientContext serviceClass,
                                     String tag, FeatureManager portalState, SettingsReader settings) {
        if (restrictions != null && restrictions.isForeground()) {
            LOG.warn("{}: captive portal check not started, foreground-only starts", tag);
            return false;
        }
        Intent intent = new Intent(context, CaptivePortalCheckTaskService.class).putExtra(EXTRA_TAG, tag);
        try {
            return BroadcastHelper.startService(context, intent) != null;
        } catch (IllegalStateException e) {
            LOG.warn("{}: captive portal check not started: {}", tag, e.getMessage());
            return false;
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
        boolean captive = isCaptive(MoboConfigInstance.get().getGlobal().getCaptivePortalChecks());
        LOG.warn("{}: captive portal check: captive={}", tag, captive);
        ServiceManager.sendCommand(getApplicationContext(), captive ? COMMAND_CAPTIVE : COMMAND_LOGGED_IN);
    }

    /**
     * Captive unless one check matches; checks run in order and a match ends them. With no checks
     * configured the network is taken as not captive.
     */
    public static boolean isCaptive(GlobalConfig.CaptivePortalCheckConfig[] checks) {
        if (checks == null || checks.length == 0) {
            return false;
        }
        for (GlobalConfig.CaptivePortalCheckConfig check : checks) {
            try {
                if (matches(check)) {
                    return false;
                }
            } catch (IOException e) {
                LOG.info("Captive portal check {} failed: {}", check.getUrl(), e.getMessage());
            }
        }
        return true;
    }

    /** Whether the check's URL answers with the check's status and, if given, a body matching its pattern. */
    public static boolean matches(GlobalConfig.CaptivePortalCheckConfig check) throws IOException {
        if (check.getUrl() == null || (check.getBody() == null && !hasStatus(check))) {
            return false;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(check.getUrl()).openConnection();
        try {
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(check.getConnectTimeout());
            conn.setReadTimeout(check.getRequestTimeout());
            Map<String, String> headers = check.getRequestHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = conn.getResponseCode();
            if (hasStatus(check) && check.getStatus() != code) {
                return false;
            }
            if (check.getBody() != null) {
                String body = readBody(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                return Pattern.compile(check.getBody()).matcher(body).matches();
            }
            return true;
        } finally {
            conn.disconnect();
        }
    }

    private static boolean hasStatus(GlobalConfig.CaptivePortalCheckConfig check) {
        try {
            check.getStatus();
            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
