package com.valsaro.actions.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valsaro.actions.ActionsAgentImpl;
import com.valsaro.actions.domain.model.Action;
import com.valsaro.actions.domain.model.ActionsData;
import com.valsaro.actions.domain.model.ActionsResult;
import com.valsaro.actions.domain.model.Msisdn;
import com.valsaro.asdk.AsdkImpl;
import com.valsaro.environmentsdk.Environment;
import com.velledex.cacheengine.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A host opens the SDK's actions screen: the code goes to the action's line, the right code ends it and the host gets the auth code. */
@RunWith(RobolectricTestRunner.class)
public class ActionsConfirmationTest {

    @Test
    public void rightCodeEndsTheScreenAndTheHostGetsTheAuthCode() throws Exception {
        ActivityController<AppCompatActivity> hostController = Robolectric.buildActivity(AppCompatActivity.class);
        hostController.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        AppCompatActivity host = hostController.setup().get();
        HashMap<String, String> oauthParams = new HashMap<>();
        oauthParams.put("client_id", "client-1");
        testsupport.FakeAndroidKeyStore.install();
        AsdkImpl.getInstance(host.getApplication(), Environment.PROD, "trans-1", oauthParams);
        Action action = new Action("verify_line", List.of("sms"), "user@example.com", "false",
                List.of(new Msisdn("2026-01-01", "4255550123", 1, "postpaid", "consumer")),
                Collections.emptyList(), Collections.emptyList());
        ActionsData data = new ActionsData(List.of(action), "session-1", "http://127.0.0.1:8099/webview/actions");

        List<Object> results = new ArrayList<>();
        ActionsAgentImpl.getInstance().launchServerActionsScreenObservable(host, oauthParams, data, null)
                .toObservable().subscribe(results::add, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host).getNextStartedActivity();
        ActionsActivity screen = Robolectric.buildActivity(ActionsActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = screen.findViewById(R.id.title_text);
        assertEquals(screen.getString(R.string.asdk_sent_code_by_sms) + " (***)***_*123", title.getText().toString());
        Button confirm = screen.findViewById(R.id.confirm_button);
        ((EditText) screen.findViewById(R.id.text_input_six_digit_code)).setText("123456");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(screen.isFinishing());
        assertEquals(1, results.size());
        assertEquals("test auth code", ((ActionsResult) results.get(0)).getAuthCodeResponse().getAuthCode().getCode());
    }
}
