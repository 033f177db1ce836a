package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwnerKt;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.valsaro.asdk.AsdkAgent;
import com.valsaro.asdk.AsdkImpl;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.nalactivitysdk.NALActivity;
import com.velledex.cacheengine.R;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.jvm.functions.Function1;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A host app on the identity SDK's facade, its sign-in screen and the identity server behind it (the DAT service
 * stand-in on 127.0.0.1, reached through the SDK's environment config): the token service takes the password
 * "right-pass" and refuses any other, the profile service answers the first name Ada. The Compose form is driven as
 * a user drives it: text through each field's accessibility set-text action, a touch on the button.
 */
public final class SignInScreen implements AutoCloseable {
    public final HashMap<String, String> oauthParams = new HashMap<>();
    public final AsdkAgent agent;
    public final DatServiceStandIn server;
    /** What the host's token request ended with: the token answer or the error. */
    public final AtomicReference<Object> hostGot = new AtomicReference<>();

    public SignInScreen() throws Exception {
        FakeAndroidKeyStore.install();
        oauthParams.put("client_id", "client-1");
        agent = AsdkImpl.getInstance(RuntimeEnvironment.getApplication(), Environment.PROD, "trans-1", oauthParams);
        // the facade reads its shipped environment on a thread of its own; the server is configured once that is done
        waitFor(() -> EnvironmentSdkImpl.INSTANCE.getEnvPrefs().readInt("ASDK_ENVIRONMENT_version", 0) == 1008);
        server = new DatServiceStandIn();
        long exp = System.currentTimeMillis() / 1000 + 3600;
        server.serve("PROD", "API_AKA_DAT", "/aka/dat", 403, "{\"error\":\"no carrier\"}");
        server.serve("PROD", "API_LDAT", "/ldat", 200, DatServiceStandIn.answer(DatServiceStandIn.dat("LDAT", exp)));
        server.respond("PROD", "API_ACCESS_TOKEN", "/access/token", request -> request.contains("\"password\":\"right-pass\"")
                ? Map.entry(200, "{\"access_token\":\"at-1\",\"user_id\":\"u-1\",\"id_tokens\":[],\"sso_session_id\":\"s-1\",\"sso_session_ttl\":\""
                        + new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US).format(new java.util.Date(exp * 1000)) + "\"}")
                : Map.entry(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Wrong user id or password\"}"));
        server.serve("PROD", "API_GET_PROFILE", "/get/profile", 200, "{\"firstName\":\"Ada\",\"lastName\":\"Lovelace\"}");
    }

    /** The host asks for a token; with no session the SDK starts its sign-in screen, followed as Android starts it. */
    public Activity open() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        agent.requestAccessToken(host, oauthParams).toObservable().subscribe(hostGot::set, hostGot::set);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        Activity nal = Robolectric.buildActivity(NALActivity.class, started).setup().get();
        settle();
        return nal;
    }

    /** Fills the user id and password fields and taps "Sign in". */
    public static void signIn(Activity nal, String userId, String password) {
        type(nal, nal.getString(R.string.sdk_nal_userid), userId);
        type(nal, nal.getString(R.string.sdk_nal_password), password);
        Rect bounds = node(nal, nal.getString(R.string.sdk_nal_sign_in)).getBoundsInWindow();
        float x = (bounds.getLeft() + bounds.getRight()) / 2, y = (bounds.getTop() + bounds.getBottom()) / 2;
        long down = SystemClock.uptimeMillis();
        nal.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        nal.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Valid credentials first bring the offer to sign in with a fingerprint next time: the user answers "Maybe later". */
    public static void fingerprintLater() {
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonMaybeLater).performClick();
        settle();
    }

    /** The message of the alert the screen shows once it comes, which the user then answers with {@code button}. */
    public static String alert(int button) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.findViewById(button).performClick();
        settle();
        return message;
    }

    @SuppressWarnings("unchecked")
    private static void type(Activity nal, String label, String text) {
        AccessibilityAction<?> setText = node(nal, label).getConfig().get(SemanticsActions.INSTANCE.getSetText());
        ((Function1<AnnotatedString, Boolean>) setText.getAction()).invoke(new AnnotatedString(text, List.of(), List.of()));
        settle();
    }

    /** The form's node, merged as accessibility sees it, whose text or label is {@code text}. */
    private static SemanticsNode node(Activity nal, String text) {
        ViewRootForTest root = (ViewRootForTest) ((ViewGroup) nal.findViewById(R.id.compose_view)).getChildAt(0);
        for (SemanticsNode node : SemanticsOwnerKt.getAllSemanticsNodes(root.getSemanticsOwner(), true, true)) {
            List<AnnotatedString> texts = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
            if (texts != null && texts.stream().anyMatch(t -> t.getText().equals(text))) {
                return node;
            }
        }
        throw new AssertionError("no " + text + " on the sign-in screen");
    }

    public static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Override
    public void close() {
        server.close();
    }
}
