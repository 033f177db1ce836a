package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.velledex.utilities.exceptions.NotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.core.PrefKey;

/** The advertising id is looked up once in the background and kept in the preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppTrackerTest {

    /** Play services' advertising id service, answering getId(). */
    static class AdIdService extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(AppTracker.SERVICE_DESCRIPTOR);
            reply.writeNoException();
            reply.writeString(code == AppTracker.TRANSACTION_GET_ID ? "38400000-8cf0-11bd-b23e-10b96e40000d" : null);
            return true;
        }
    }

    @Test
    public void theFirstStartOnlyAsksAndALaterStartHasTheId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("t", Context.MODE_PRIVATE);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AppTracker.SERVICE_ACTION).setPackage(AppTracker.SERVICE_PACKAGE),
                new ComponentName(AppTracker.SERVICE_PACKAGE, "AdvertisingIdService"), new AdIdService());

        try {
            AppTracker.getAdvertisingId(app, prefs, false);
            fail("no id before Play services answered");
        } catch (NotFoundException expected) {
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();   // the service connects
        for (int i = 0; i < 50 && !prefs.contains(PrefKey.ANDROID_ADVERTISING_ID.getKey()); i++) {
            Thread.sleep(20);                                // the binder call runs off the main thread
        }
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", AppTracker.getAdvertisingId(app, prefs, false));
    }
}
