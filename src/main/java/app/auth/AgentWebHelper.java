/*
 * Builds the JavaScript that runs in a WebView and the request headers for signed agent calls.
 * injectScript turns a script and a list of required global names into one javascript: URL. That
 * URL runs the script only when each name is defined, and logs failures through IAMAgent.log.
 * buildHeaders fills a map of client, device and locale headers, then signs the target with a PoP
 * token over those entries. getInstance keeps one shared helper, whose context feeds the device
 * id.
 */
package app.auth;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.popsigning.PopImpl;

import java.util.HashMap;

public final class AgentWebHelper {
    public static AgentWebHelper instance;
    public Context context;

    /**
     * The context passed on the first call is kept; later calls return the same helper and ignore
     * their argument.
     */
    public static AgentWebHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AgentWebHelper(context);
        }
        return instance;
    }

    public AgentWebHelper(Context context) {
        this.context = context;
    }

    public static void injectScript(WebView webView, String script, String[] variables) {
        AsdkLog.v(Strings2.concat("javascript=", script));
        for (String variable : variables) {
            AsdkLog.v(Strings2.concat("var: ", variable));
        }
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        // With variables {"a","b"} and script "f()", the URL becomes javascript:if
        // ((typeof(a)!='undefined')&&(typeof(b)!='undefined')) {try{f()}catch(e){...}}; with no
        // variables the guard and its closing brace are left out.
        if (variables.length > 0) {
            sb.append("if (");
            for (int i = 0; i < variables.length; i++) {
                if (i > 0) {
                    sb.append("&&");
                }
                sb.append("(typeof(");
                sb.append(variables[i]);
                sb.append(")!='undefined')");
            }
            sb.append(") {");
        }
        sb.append("try{");
        sb.append(script);
        // Double and single quotes in the script are backslash-escaped so its text can sit inside
        // the single-quoted log argument of the catch block.
        sb.append("}catch(e){IAMAgent.log(e);IAMAgent.log('" + script.replaceAll("\"", "\\\\\"").replaceAll("'", "\\\\'") + "');}");
        if (variables.length > 0) {
            sb.append("};");
        }
        webView.loadUrl(sb.toString());
    }

    /**
     * The Pop signature covers the headers put in before it, so those entries must be added first.
     * query is the signed request target and authorization is the authorization value.
     */
    public final HashMap buildHeaders(String query, String authorization) throws Exception {
        HashMap headers = new HashMap();
        PopImpl popImpl = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL());
        String deviceAgent = "IAM_Device_Agent/2.0 Android/" + Build.VERSION.RELEASE;
        AsdkLog.v(Strings2.concat("result DEVICE_AGENT: ", deviceAgent));
        headers.put("asdkReqId", RunTimeVariables.getInstance().getClientId());
        headers.put("Device-Agent", deviceAgent);
        headers.put("x-device-id", DeviceUtils.getDeviceIdEncrypted(this.context));
        headers.put("accept-language", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
        headers.put("authorization", authorization);
        headers.put("x-authorization", popImpl.signGetWithPop(query, headers));
        return headers;
    }
}
