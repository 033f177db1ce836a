/*
 * Offers static helpers for clearing the app's cache tree and for opening a browser when a login
 * response carries status 203. deleteCache hands the cache directory to deleteFileTree and logs
 * any exception. checkRebellionUser picks the first response with status 203, extends its redirect
 * URI with msisdn and userId parameters, and starts a view intent.
 */
package com.valsaro.nalactivitysdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;

import com.valsaro.commonssdk.models.AccessToken;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.models.AuthCode;
import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.UserInput;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import java.io.File;

public class AndroidUtils {

    /**
     * Delete a file or folder; for a folder the app's data is also cleared
     * through "pm clear".
     */
    public static boolean deleteFileTree(File folder, Context context) {
        // Works depth first: children are deleted before their folder. The first child that fails
        // makes the whole call return false without deleting the rest.
        if (folder != null && folder.isDirectory()) {
            String[] children = folder.list();
            for(int i = 0; i < children.length; i++) {
                boolean del = deleteFileTree(new File(folder, children[i]), context);
                if (!del) return false;
            }
            try {
                String packageName = context.getPackageName();
                Runtime runtime = Runtime.getRuntime();
                // This runs for every directory visited, nested ones included, after its children
                // are gone. waitFor blocks the caller until the command ends, and destroy releases
                // the process in all cases.
                Process process = runtime.exec("pm clear "+packageName);
                try {
                    process.waitFor();
                } finally {
                    process.destroy();
                }
            }catch (Exception ex){
                AsdkLog.e(ex);
            }
            return folder.delete();
        } else if (folder != null && folder.isFile()) {
            return folder.delete();
        } else {
            // A null path, or one that is neither a file nor a directory, such as a missing path,
            // reports false.
            return false;
        }
    }

    @Keep
    public static void checkRebellionUser(AccessTokenResponse atResponse,
                                          AuthCodeResponse authCodeResponse,
                                          String oes,
                                          Context activity) {
        // When atResponse is not null, its auth code is used even if that auth code is null, and
        // authCodeResponse is then not consulted.
        AuthCode authCode = null;
        if (atResponse != null)
            authCode = atResponse.getAuthCode();
        else if (authCodeResponse != null)
            authCode = authCodeResponse.getAuthCode();
        else
            AsdkLog.d("Login accessToken/authCode response is null");

        // The auth code branch wins. The access token is checked only when the auth code is absent
        // or its status is not 203.
        if (authCode != null && authCode.getStatusCode() != null && authCode.getStatusCode().equals("203")) {
            UserInput userInput = authCode.getUserInput();
            String uuid = authCode.getUuid();
            String redirURI = authCode.getRedirectUri();
            // With no redirect URI, nothing is opened.
            if (redirURI != null) {
                if (userInput != null) {
                    // The values are URL-encoded, and "&" or "?" is chosen by whether redirURI
                    // already has a query string. When userInput is null, oes is used as the
                    // msisdn.
                    redirURI += ((redirURI.contains("?") ? "&" : "?") + "msisdn=" + Uri.encode(userInput.getMsisdn()) + "&userId=" + Uri.encode(uuid));
                } else {
                    // For example, a redirect of p?a=1 gets &msisdn= and &userId= added, while p
                    // alone gets ?msisdn= first.
                    redirURI += ((redirURI.contains("?") ? "&" : "?") + "msisdn=" + Uri.encode(oes) + "&userId=" + Uri.encode(uuid));
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(redirURI));
                // NEW_TASK lets startActivity work when the Context is not an Activity.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(browserIntent);
            }
        } else if (atResponse != null &&
                atResponse.getAccessToken() != null &&
                atResponse.getAccessToken().getStatusCode() != null &&
                atResponse.getAccessToken().getStatusCode().equals("203")) {
            // Follows the same steps as the auth code branch, using the access token's user input,
            // uuid and redirect URI.
            AccessToken accessToken = atResponse.getAccessToken();
            UserInput userInput = accessToken.getUserInput();
            String uuid = accessToken.getUuid();
            String redirURI = accessToken.getRedirectUri();
            if (redirURI != null) {
                if (userInput != null) {
                    redirURI += ((redirURI.contains("?") ? "&" : "?") + "msisdn=" + Uri.encode(userInput.getMsisdn()) + "&userId=" + Uri.encode(uuid));
                } else {
                    redirURI += ((redirURI.contains("?") ? "&" : "?") + "msisdn=" + Uri.encode(oes) + "&userId=" + Uri.encode(uuid));
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(redirURI));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(browserIntent);
            }
        }
    }

    /**
     * Delete the files created by app in its cache
     */
    @Keep
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteFileTree(dir, context);
        } catch (Exception e) {
            AsdkLog.e(e);
        }
    }
}
