package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.velledex.cacheengine.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The push PIN screen's layout inflating through data binding, and its loading bars following the view model. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PinLayoutBindingTest {

    @Test
    public void pinScreenBindsAndLoadingBarsFollowTheViewModel() {
        testsupport.FakeAndroidKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        AsdkContextProvider.initializeContextIfNeeded(context);
        context.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light);

        ViewDataBinding inflated = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.activity_push_pin, null, false);
        assertTrue(inflated instanceof PinLayoutBinding);
        PinLayoutBinding binding = (PinLayoutBinding) inflated;
        assertNotNull(binding.pinInput);

        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", "client-1");
        PinViewModel viewModel = new PinViewModel(context, null, params);
        viewModel.loading.set(true);
        binding.setPushViewModel(viewModel);
        binding.executePendingBindings();
        assertEquals(View.VISIBLE, binding.loadingBar.getVisibility());

        viewModel.loading.set(false);
        binding.executePendingBindings();
        assertEquals(View.GONE, binding.loadingBar.getVisibility());
        assertEquals(View.GONE, binding.loadingBarSecondary.getVisibility());
    }
}
