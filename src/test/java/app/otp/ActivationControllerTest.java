package app.otp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import app.core.PrefKey;
import app.core.PreferenceApi;

public class ActivationControllerTest {

    @After
    public void resetConfig() {
        MoboConfigInstance.reset();
    }

    @Test
    public void removingTheActivationStepAnswersWhetherItWasCompleted() {
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        SetupStepConfig step = new SetupStepConfig();
        step.setAction(SetupStepConfig.SetupWizardStepAction.ACTIVATION_LINK.name());
        config.getGlobal().getSetupWizardConfig().setSteps(Collections.singletonMap("activate", step));
        MoboConfigInstance.setMoboConfig(config);
        Set<String> completed = new HashSet<>(Collections.singleton("activate"));
        // the completed steps only, removed the way BasePreferences.hasStringPref removes them
        PreferenceApi prefs = (PreferenceApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PreferenceApi.class}, (proxy, method, args) -> {
                    if (method.getName().equals("hasStringPref") && args[0] == PrefKey.SETUP_WIZARD_STEPS_COMPLETED) {
                        return completed.remove(args[1]);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });

        assertTrue(ActivationController.removeActivationLinkStep(prefs));
        assertFalse(completed.contains("activate"));
        assertFalse(ActivationController.removeActivationLinkStep(prefs));
    }
}
