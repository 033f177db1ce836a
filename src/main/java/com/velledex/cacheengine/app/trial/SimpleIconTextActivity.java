/*
 * Shows a screen with an optional drawable and an HTML-formatted text, both handed in by the
 * caller. start() packs the icon resource id and the text into the Intent extras "icon" and
 * "text", and onCreate reads them back under the same keys. onCreate injects the ClientContext
 * before anything uses it, because it supplies both the app-bar logo and the activity opened by
 * the report-problem menu item.
 */
package com.velledex.cacheengine.app.trial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;

import client.ClientContext;

import app.resources3.IdRes;
import app.resources3.LayoutRes;
import app.resources3.MenuIds;

import javax.inject.Inject;
import styling.SetupStyler;
public class SimpleIconTextActivity extends AppCompatActivity {

    @Inject
    public ClientContext iconHelper;

    /**
     * Callers pass a drawable resource id, or -1 to hide the icon, because onCreate treats -1 as
     * "no icon".
     */
    public static void start(final Activity activity, final int icon, final String text) {
        Intent i = new Intent(activity, SimpleIconTextActivity.class);
        i.putExtra("icon", icon);
        i.putExtra("text", text);
        activity.startActivity(i);
    }

    /**
     * Injection must come before the logo lookup below, since iconHelper is null until
     * inject(this) has run.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppComponent) ComponentProvider.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);

        // Set content view
        setContentView(LayoutRes.activity_simple_icon_text);
        ((android.widget.ImageView) findViewById(IdRes.logo_image)).setImageResource(iconHelper.getLogoResource(false));
        SetupStyler.styleAppBar((AppBarLayout) findViewById(IdRes.appbar_layout));
        android.widget.ImageView icon = (android.widget.ImageView) findViewById(IdRes.icon);
        android.widget.TextView text = (android.widget.TextView) findViewById(IdRes.text);
        Intent i = getIntent();
        // A missing "icon" extra also yields -1, so an Intent built without start() shows only the
        // text.
        int iconImg = i.getIntExtra("icon", -1);
        if (iconImg == -1) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(iconImg);
        }
        // The text extra is parsed as HTML, so callers can pass simple markup such as <b> or <br>
        // tags.
        text.setText(Html.fromHtml(i.getStringExtra("text")));
    }

    @Override
    public boolean onCreateOptionsMenu(final android.view.Menu menu) {
        getMenuInflater().inflate(MenuIds.pr_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem menuItem) {
        int i = menuItem.getItemId();
        if (i == IdRes.action_report_problem) {
            startActivity(new Intent(this, iconHelper.getReportProblemActivity()));
        }
        // Returns true for every item, known or not, so each menu selection counts as handled
        // here.
        return true;
    }
}
