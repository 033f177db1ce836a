package com.velledex.cacheengine;

import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.net.Uri;

import com.velledex.utilities.logging.MoboLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsProviderTest {

    @Test
    public void aQueryHandsBackACursorTheCallerCanStillRead() {
        StatisticsProvider.logger = MoboLogger.INSTANCE.getLogger(StatisticsProviderTest.class.getSimpleName());
        StatisticsProvider provider = new StatisticsProvider() {
            @Override
            public void injectDependencies() {
            }
        };
        Cursor cursor = provider.query(Uri.parse("content://com.velledex.cacheengine/daily"), null, null, null, null);
        assertFalse(cursor.isClosed());
        cursor.close();
    }
}
