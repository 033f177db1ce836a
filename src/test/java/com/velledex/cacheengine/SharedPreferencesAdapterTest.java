package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesAdapterTest {

    /** An editor used again after a clear and commit writes only its new change, not the clear once more. */
    @Test
    public void editorUsedAgainAfterCommitWritesOnlyItsNewChanges() {
        SharedPreferences prefs = new SharedPreferencesAdapter(
                new BasePreferences(RuntimeEnvironment.getApplication(), "adapter-test"));
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear().commit();
        prefs.edit().putString("kept", "yes").commit();

        editor.putInt("count", 1).commit();

        assertEquals("yes", prefs.getString("kept", null));
        assertEquals(1, prefs.getInt("count", 0));
    }
}
