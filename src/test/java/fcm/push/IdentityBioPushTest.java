package fcm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.SupportMapFragment;
import com.valsaro.pushhandlersdk.view.BioActivity;
import com.valsaro.pushhandlersdk.view.PushBioAuthenticationFragment;
import com.valsaro.pushhandlersdk.view.PushBioConfirmationFragment;
import com.valsaro.pushhandlersdk.viewmodel.PushBioAuthenticationViewModel;
import com.valsaro.pushhandlersdk.viewmodel.PushBioConfirmationViewModel;
import com.valsaro.signupsdk.view.SignUpFlowTest;
import com.velledex.cacheengine.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.DatServiceStandIn;

/**
 * A signed-in user gets a biometric sign-in approval pushed to the app: the SDK's confirmation screen (with its map)
 * checks the request; the user confirms, and the biometric step runs through the FIDO client, which finds no
 * authenticator on this device: the screen shows the failure and the request is reported denied.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityBioPushTest {

    @Test
    public void bioApprovalPushEndsInTheClientsNoAuthenticatorAnswer() throws Exception {
        HashMap<String, String> oauthParams = new HashMap<>();
        AppCompatActivity host = SignUpFlowTest.host(oauthParams);
        try (DatServiceStandIn identity = new DatServiceStandIn()) {
            SignUpFlowTest.signUp(host, identity, oauthParams);
            AtomicInteger validations = identity.serve("PROD", "API_REQUESTID_VALID", "/requestid/valid/", 200,
                    "{\"result\":{\"status\":\"pending\",\"isExpired\":false,\"statusDescription\":\"waiting\",\"contextSessionId\":\"s-1\"}}");
            AtomicInteger statusReports = identity.serve("PROD", "API_PUSH_MESSAGE_ACTION_UPDATE", "/push/status", 200,
                    "{\"result\":{\"status\":\"denied\",\"requestId\":\"req-8\"}}");

            Intent tap = IdentityPushTest.pushAndTap("{\"push_requestor_id\":\"FAST\",\"title\":\"Sign-in request\","
                    + "\"body\":\"Is it you?\",\"deeplink_url\":\"http://127.0.0.1:8099/push/approve?requestId=req-8\","
                    + "\"authentication_order\":[\"bio\",\"pin\"]}");
            assertEquals(BioActivity.class.getName(), tap.getComponent().getClassName());
            BioActivity bio = Robolectric.buildActivity(BioActivity.class, tap).setup().get();
            Fragment confirmation = bio.getSupportFragmentManager().findFragmentById(R.id.container_layout);
            assertTrue(confirmation instanceof PushBioConfirmationFragment);
            assertTrue(confirmation.getChildFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
            PushBioConfirmationViewModel request = new ViewModelProvider(confirmation).get(PushBioConfirmationViewModel.class);
            DatServiceStandIn.until(() -> validations.get() == 1 && request.getResponseHolder().getValue() != null);

            bio.findViewById(R.id.yes_its_me_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment authentication = bio.getSupportFragmentManager().findFragmentById(R.id.container_layout);
            assertTrue(authentication instanceof PushBioAuthenticationFragment);
            PushBioAuthenticationViewModel biometric = new ViewModelProvider(authentication).get(PushBioAuthenticationViewModel.class);
            // the approval's answer (the registration the screen starts beside it fails too, and may set the status text later)
            DatServiceStandIn.until(() -> !"default".equals(biometric.getBioResponse().getValue().getStatus()) && statusReports.get() == 1);
            assertTrue(biometric.getBioResponse().getValue().getStatus(),
                    biometric.getBioResponse().getValue().getStatus().contains("NO_SUITABLE_AUTHENTICATOR"));
            assertTrue(identity.bodies.get("/push/status"), identity.bodies.get("/push/status").contains("\"status\":\"denied\""));
            ViewGroup shown = authentication.requireView().findViewById(R.id.rootView);
            StringBuilder texts = new StringBuilder();
            for (int i = 0; i < shown.getChildCount(); i++) {
                if (shown.getChildAt(i) instanceof TextView) {
                    texts.append(((TextView) shown.getChildAt(i)).getText()).append('|');
                }
            }
            assertTrue(texts.toString(), texts.toString().startsWith(bio.getString(R.string.bio_failure_title) + "|"));
        }
    }
}
