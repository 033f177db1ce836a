/*
 * Shows the bundled third-party license text in a scrollable view. On resume, if the view is still
 * empty, startLoading shows the loading overlay and reads the license asset on a new thread,
 * cutting it into chunks. The chunk list comes back through a callback that reposts to the UI
 * thread. There, showLicenses fills the text view, or for an empty list shows an error toast and
 * closes the activity. The loading flag stops a second load while one is pending, and the lock
 * serializes appends, clears and emptiness checks on the text view.
 */
package com.velledex.cacheengine.app.license;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.cacheengine.app.main.base.ToolbarActivityPresenter;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

import com.velledex.cacheengine.R;
import com.velledex.cacheengine.app.main.base.ToolbarActivityView;

/**
 * Activity that loads and displays 3rd party licenses from
 * an asset. The loading runs on a background thread.
 */
public class ThirdPartyLicenseDisplayActivity extends BaseToolbarActivity<ToolbarActivityView, ThirdPartyLicenseDisplayActivity.ThirdPartyLicensePresenter> {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ThirdPartyLicenseDisplayActivity.class.getSimpleName());

    /**
     * Guards the text view in appendText, clearText and hasText.
     */
    public final Object lock = new Object();

    public View loadingView;

    public TextView licenseText;

    /**
     * True from startLoading until showLicenses has filled the text. It is not reset for an empty
     * list, because the activity finishes then.
     */
    public final AtomicBoolean loading = new AtomicBoolean(false);

    public final void appendText(String text) {
        synchronized (lock) {
            this.licenseText.append(text);
        }
    }

    public final void clearText() {
        synchronized (lock) {
            this.licenseText.setText("");
        }
    }

    @Override
    public ThirdPartyLicensePresenter createPresenter() {
        return new ThirdPartyLicensePresenter();
    }

    /**
     * Used by onResume to skip reloading text that is already shown. Returns false before onCreate
     * has bound the view.
     */
    public final boolean hasText() {
        synchronized (lock) {
            return (licenseText != null && licenseText.getText().length() > 0);
        }
    }

    /**
     * Runs on the background thread. The callback is invoked in every case: if opening or reading
     * the asset throws, the exception is logged and swallowed, and the list passed on may be empty
     * or partial.
     */
    public final void loadLicenses(SimpleCallbackAPI<List> outputCallback) {
        StringBuilder sb = new StringBuilder();
        List<String> licenses = new ArrayList<>();
        try {
            Scanner scanner = new Scanner(getAssets().open("LICENSE-3rdParty.txt"), "UTF-8").useDelimiter("|\r\n|");

            int count = 0;
            while (scanner.hasNext()) {
                sb.append(scanner.next());
                // Groups tokens so the text view gets several appends instead of one huge string.
                // count is checked before it is incremented. The first chunk therefore closes
                // after 302 tokens, when count is 301. Each later chunk closes after 301 tokens,
                // because count restarts at 0 and is bumped to 1 at once.
                if (count > 300) {
                    licenses.add(sb.toString());
                    sb.setLength(0);
                    count = 0;
                }
                count++;
            }

            // Flushes the last partial chunk, so a file shorter than one full chunk yields a list
            // of one.
            if (sb.length() > 0) {
                licenses.add(sb.toString());
                sb.setLength(0);
            }
        } catch (Exception e) {
            logger.error("Error loading 3rd party licenses file", e);
        }
        outputCallback.callback(licenses);
    }

    public final void showLicenses(List licenses) {
        // An empty list means nothing could be read, so the user is told and the screen closes
        // instead of showing an empty page.
        if (licenses == null || licenses.isEmpty()) {
            String msg = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.errorToastMessage.name());
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        // Removes earlier text so that a repeated load does not duplicate it.
        this.clearText();

        for (String license : (List<String>) licenses) {
            this.appendText(license);
        }

        // The overlay is hidden and the flag reset only on this success path.
        loadingView.setVisibility(View.GONE);
        loading.set(false);
    }

    /**
     * The loader's callback runs on the background thread, but views may only be touched on the UI
     * thread.
     */
    public final void showLicensesOnUiThread(List licenses) {
        runOnUiThread(() -> showLicenses(licenses));
    }

    public final void loadLicensesInBackground(SimpleCallbackAPI<List> outputCallback) {
        new Thread(() -> loadLicenses(outputCallback)).start();
    }

    public final void startLoading() {
        // Ignores calls while a load is pending, such as a second onResume before the first load
        // has finished.
        if (loading.get()) {
            return;
        }

        loading.set(true);
        loadingView.setVisibility(View.VISIBLE);
        loadLicensesInBackground((licenses) -> showLicensesOnUiThread(licenses));
    }

    @Override
    public int getLayoutId() {
        return R.layout.third_party_licenses;
    }

    @Override
    public void injectDependencies() {
        AppComponent component = (AppComponent) ComponentProvider.INSTANCE.get(getApplicationContext()).getComponent();
        component.inject(this);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.thirdPartyLicenses.name()));
        
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        this.loadingView = findViewById(R.id.loading_view);

        TextView textLoading = (TextView) findViewById(R.id.loading_text);
        this.licenseText = (TextView) findViewById(R.id.third_party_licenses_text);

        textLoading.setText(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.loadingPleaseWait.name())));

        // Lets the text view scroll its own content.
        this.licenseText.setMovementMethod(new ScrollingMovementMethod());

        // Customize progress bar
        LayerDrawable progressBarDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        // Layer 0 of the progress drawable is tinted as the track and layer 1 as the progress. The
        // cast above needs a LayerDrawable with at least two layers, and Color.parseColor throws
        // for malformed hex strings.
        Drawable progressBarBackgroundDrawable = progressBarDrawable.getDrawable(0);
        Drawable progressBarProgressDrawable = progressBarDrawable.getDrawable(1);

        BrandingConfig branding = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        int bgColor = Color.parseColor(branding.getForegroundLineDividerColorHex());
        int progressColor = Color.parseColor(branding.getMainColorHex());
        progressBarBackgroundDrawable.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
        progressBarProgressDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading starts on resume rather than in onCreate, and only while no text is present.
        if (!hasText()) {
            startLoading();
        }
    }

    /**
     * Presenter that only enables the toolbar back button.
     */
    public static class ThirdPartyLicensePresenter extends ToolbarActivityPresenter {

        @Override
        public boolean showBackButton() {
            return true;
        }
    }
}
