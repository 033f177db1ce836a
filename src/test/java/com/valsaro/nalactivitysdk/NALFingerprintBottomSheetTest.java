package com.valsaro.nalactivitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.auth.NalBottomSheetClick;

import com.velledex.cacheengine.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The sign-in screen's "tired of passwords?" sheet: each choice dismisses it and reports one callback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NALFingerprintBottomSheetTest {

    private final List<String> calls = new ArrayList<>();

    private final NalBottomSheetClick recorder = new NalBottomSheetClick() {
        @Override public void onFingerprintButtonClick() { calls.add("fingerprint"); }
        @Override public void onMaybeLaterButtonClick() { calls.add("later"); }
        @Override public void onCancelClick() { calls.add("cancel"); }
    };

    private NALFingerprintBottomSheet show() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
        FragmentActivity activity = controller.setup().get();
        NALFingerprintBottomSheet sheet = new NALFingerprintBottomSheet(recorder);
        sheet.show(activity.getSupportFragmentManager(), "nal-fingerprint");
        activity.getSupportFragmentManager().executePendingTransactions();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return sheet;
    }

    @Test
    public void enableFingerprintDismissesTheSheetAndAsksForFingerprint() {
        NALFingerprintBottomSheet sheet = show();
        assertTrue(sheet.isAdded());
        View button = sheet.requireView().findViewById(R.id.buttonEnableFingerprint);
        button.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("fingerprint"), calls);
        assertFalse(sheet.isAdded());
    }

    @Test
    public void maybeLaterReportsOnlyTheLaterChoice() {
        NALFingerprintBottomSheet sheet = show();
        sheet.requireView().findViewById(R.id.buttonMaybeLater).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("later"), calls);
    }

    @Test
    public void cancellingTheDialogReportsCancel() {
        NALFingerprintBottomSheet sheet = show();
        sheet.requireDialog().cancel();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), calls);
    }
}
