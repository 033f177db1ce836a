/*
 * Shows a non-cancelable yes/no prompt as soon as the screen is created; yes runs ClearDataTask,
 * and no just closes the screen. ClearDataTask shows a "Loading..." dialog on the UI thread and
 * pauses for half a second in the background before writing the flag. Back on the UI thread, it
 * dismisses the dialog, toasts the outcome and finishes the activity. Injection in onCreate must
 * come before the task, because the background step reads preferenceStore.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;

import app.core.PrefKey;
import app.core.PreferenceApi;

import app.resources3.LayoutRes;
import app.resources3.StringIds;
import app.resources3.StyleRes;
import javax.inject.Inject;

/**
 * Screen for the system "manage space" action. It asks for confirmation, then sets a flag so the
 * cache, the statistics, the object store's backups and the logs get cleared; it does not delete
 * anything here.
 */
public class ManageSpaceActivity extends AppCompatActivity {

    @Inject
    public PreferenceApi preferenceStore;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppComponent) ComponentProvider.INSTANCE.get(this.getApplicationContext()).getComponent()).inject(this);
        this.setContentView(LayoutRes.manage_space_activity);

        this.showClearDataDialog();

    }

    /**
     * Prompt the user with a Yes/No dialog so they may confirm/cancel the
     * 'Clear Data' command.
     */
    public final void showClearDataDialog() {
        final ContextThemeWrapper cw = new ContextThemeWrapper(this, StyleRes.myDialog);
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(cw);

        // setCancelable(false) keeps back presses from dismissing the prompt, so one of the two
        // buttons decides whether the screen closes or the task runs.
        builder.setMessage(StringIds.clear_data).setCancelable(false).setPositiveButton(this.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                new ClearDataTask(ManageSpaceActivity.this).execute();
                return;
            };
        });

        builder.setNegativeButton(this.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                ManageSpaceActivity.this.finish();
                return;
            };
        }).show();
    }

    /**
     * Inner, non-static task that reads the outer activity's preferenceStore. AsyncTask runs
     * onPreExecute before onPostExecute, so progressDialog is always set before showResult uses
     * it.
     */
    public class ClearDataTask extends AsyncTask<Void, Void, Boolean> {

        public Dialog progressDialog;
        public Activity activity;

        public ClearDataTask(final Activity activity) {
            this.activity = activity;
        }

        @Override
        public Boolean doInBackground(final Void... params) {
            // False is returned only here, when injection left no store, and that leads to the
            // failure toast.
            if (ManageSpaceActivity.this.preferenceStore == null) {
                return false;
            }
            try {
                // A short fixed pause; an interrupt or other exception just ends it early, and the
                // flag is still written.
                Thread.sleep(500);
            } catch (final Exception x) {}

            // Only a flag is written; the VPN service clears the data when it sees the flag set
            // (BaseVpnCacheService.clearCacheIfRequested), or at its next start.
            ManageSpaceActivity.this.preferenceStore.setBoolean(PrefKey.CACHE_CLEAR_FLAG, true);
            return true;
        }

        public void showResult(final Boolean result) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            this.progressDialog = null;
            if (!result) {
                Toast.makeText(this.activity.getApplicationContext(), "There was a problem clearing the data. Please try again later.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this.activity.getApplicationContext(), "Data was cleared", Toast.LENGTH_SHORT).show();
            }
            // The activity finishes on both outcomes, so the screen never stays open after the
            // task.
            this.activity.finish();
        }

        @Override
        public void onPostExecute(final Boolean result) {
            this.showResult(result);
        }

        @Override
        public void onPreExecute() {
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.activity, StyleRes.myDialog));
            builder.setMessage("Loading...");
            builder.setCancelable(false);
            this.progressDialog = builder.show();
        }

    }
}
