package app.auth;

import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.networkhandler.operations.NetworkCallable;
import com.valsaro.ras.utils.RasPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the steps of the legacy (chain-based) RAS token calls: one network call object
 * per kind of request (access token, auth code - also reached as {@link #callable} - and logout,
 * {@link #apiCallContext}), so a pending access/auth call can be cancelled; the session action of
 * the call in progress; the clock; the RAS prefs; the session actions to report with a parsed
 * answer; and errors collected while the flow runs.
 */
public class AuthHost {
    public final NetworkCallable accessTokenCall = new NetworkCallable<>();
    public final NetworkCallable authCodeCall = new NetworkCallable<>();
    public final NetworkCallable callable = authCodeCall;
    public final NetworkCallable apiCallContext = new NetworkCallable<>();
    public SessionAction.Builder sessionBuilder = new SessionAction.Builder();
    public NetworkTime networkTime = NetworkTime.getInstance();
    public RasPrefs rasPrefs;
    public RasPrefs prefs;
    public final List<SessionAction> requestParams = new ArrayList<>();
    public final List<Throwable> pendingErrors = new ArrayList<>();
}
