package fcm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.valsaro.pushhandlersdk.view.BioActivity;
import com.valsaro.pushhandlersdk.view.PushBioConfirmationFragment;
import com.velledex.cacheengine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A biometric sign-in approval pushed to the app opens the SDK's confirmation screen with its map. */
@RunWith(RobolectricTestRunner.class)
public class IdentityBioPushTest {

    @Test
    public void bioApprovalPushOpensTheConfirmationWithItsMap() throws Exception {
        Intent tap = IdentityPushTest.pushAndTap("{\"push_requestor_id\":\"FAST\",\"title\":\"Sign-in request\","
                + "\"body\":\"Is it you?\",\"authentication_order\":[\"bio\",\"pin\"]}");
        assertEquals(BioActivity.class.getName(), tap.getComponent().getClassName());

        BioActivity bio = Robolectric.buildActivity(BioActivity.class, tap).create().start().get();
        Fragment confirmation = bio.getSupportFragmentManager().findFragmentById(R.id.container_layout);
        assertTrue(confirmation instanceof PushBioConfirmationFragment);
        assertTrue(confirmation.getChildFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        assertNotNull(bio.findViewById(R.id.yes_its_me_button));
    }
}
