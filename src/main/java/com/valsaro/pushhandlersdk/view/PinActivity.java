/*
 * Runs the PIN entry screen for a push authentication request. onCreate inflates the binding, then
 * initialize reads the intent extras, sets the language, builds the PinViewModel and starts the
 * push request chain. bindListeners and observeLiveData use that view model, so they must come
 * after it, and resolvePageNames picks analytics page names from the requester. authState selects
 * which name onResume and onPause report: 0 for the entry page, 1 for success, 2 for failure.
 * showOopsError switches to the failure state, and hideErrorViews schedules the screen reset.
 */
package com.valsaro.pushhandlersdk.view;

import app.auth.PinBinding;
import app.auth.PinErrorObserver;
import app.auth.PinErrorObserver2;
import app.auth.PinFilterPredicate;
import app.auth.PinFlowSubscriber;
import app.auth.PinFocusClickListener;
import app.auth.PinKeyImeListener;
import app.auth.PinEditorActionListener;
import app.auth.PinResendListener;
import app.auth.PinScreenResetRunnable;
import app.auth.PinSuccessObserver;
import app.auth.PinTextWatcher;
import app.auth.PinVerifyClickListener;
import app.auth.PinViewClickListener;
import app.auth.PinViewModel;
import app.auth.PushRequestResponseConsumer;
import app.auth.BioPushErrorConsumer;
import app.auth.BioPushResponseConsumer2;
import app.auth.ViewModelFactory;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.AsdkLocale;
import com.valsaro.commonssdk.utils.KotlinExtenstionsKt;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.pushhandlersdk.controller.PushAuthControllerImpl;
import com.valsaro.pushhandlersdk.utils.Constants;
import com.valsaro.remmodule.GenerateRemReport;
import com.velledex.cacheengine.R;

import java.util.HashMap;

import lombok.SneakyThrows;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class PinActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    public PinBinding binding;
    public PinViewModel viewModel;
    public String notificationUrl;
    public String pushRequester;
    public String[] authOrder;
    public String requestId;
    /**
     * Raw map read from the OAUTH_DAT_PARAMS extra. Its "language" entry sets the app language,
     * and the map is passed to the view model factory.
     */
    public HashMap oauthParams;
    public String pageName = "";
    public String successPageName = "";
    public String failurePageName = "";
    /**
     * 0 means the entry page, 1 success and 2 failure; any other value makes onResume and onPause
     * report nothing.
     */
    public int authState = 0;



    /**
     * Converts the dp arguments to pixels by multiplying by the display density and adding 0.5
     * before truncating, which rounds to the nearest pixel. At density 2.75, 35 dp gives 96.25 +
     * 0.5 = 96.75, truncated to 96 px. Views whose layout params carry no margins are left
     * unchanged.
     */
    public final void setViewMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            float density = getResources().getDisplayMetrics().density;
            int leftPx = (int) ((((float) left) * density) + 0.5f);
            int topPx = (int) ((((float) top) * density) + 0.5f);
            int rightPx = (int) ((((float) right) * density) + 0.5f);
            int bottomPx = (int) ((((float) bottom) * density) + 0.5f);
            marginLayoutParams.setMargins(leftPx, topPx, rightPx, bottomPx);
            view.setLayoutParams(marginLayoutParams);
        }
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Checks "2FA" before "1FA", so a requester containing both gets the 2FA names, and one
     * containing neither gets the Care names. For example, "PUSH_2FA" yields NativePin2FA,
     * NativePin2FAFailure and NativePin2FASuccess.
     */
    public final void resolvePageNames() {
        if (pushRequester.contains("2FA")) {
            pageName = "NativePin2FA";
            failurePageName = "NativePin2FAFailure";
            successPageName = "NativePin2FASuccess";
        } else if(pushRequester.contains("1FA")) {
            pageName = "NativePin1FA";
            failurePageName = "NativePin1FAFailure";
            successPageName = "NativePin1FASuccess";
        } else {
            pageName = "NativePinCare";
            failurePageName = "NativePinCareFailure";
            successPageName = "NativePinCareSuccess";
        }
    }

    @SneakyThrows
    public final void initialize() throws ASDKException {
        TmoAnalytics.activityLaunch("PinActivity")
                .componentId(getClass().getName())
                .build();

        Bundle extras = this.getIntent().getExtras();

        // Without extras, every field here stays null, the language is not updated, no click event
        // is sent, and the factory below gets null OAuth parameters.
        if (extras != null) {
            notificationUrl = extras.getString(Constants.KEY_NOTIFICATION_URL);
            pushRequester = extras.getString(Constants.KEY_PUSH_REQUESTER);
            authOrder = extras.getStringArray(Constants.KEY_AUTHENTICATION_ORDER);



            oauthParams = (HashMap) extras.getSerializable(Constants.OAUTH_DAT_PARAMS);
            if (oauthParams.containsKey("language")) {
                // "en" selects English, and any other language value selects Spanish. When the key
                // is absent, the stored runtime language is kept.
                AppLocale locale = ("en".equals(oauthParams.get("language")) ? AppLocale.ENGLISH : AppLocale.SPANISH);
                RunTimeVariables.getInstance().setLanguage(locale.getId());
            }
            // Resources are updated from the runtime language, so a value set above or earlier
            // takes effect for this screen's strings.
            new AsdkLocale().updateAppResources(this, AppLocale.getLanguage(RunTimeVariables.getInstance().getLanguage()));

            // The first entry of the authentication order is reported as the notification's
            // destination.
            TmoAnalytics.notificationClickEvent(extras.getString("notification_title"))
                    .notificationBody(extras.getString("notification_body"))
                    .notificationDestination(authOrder[0])
                    .build();
        }

        ViewModelFactory viewModelFactory = new ViewModelFactory(
                getApplicationContext(),
                new PushAuthControllerImpl(this),
                oauthParams);

        // A ViewModelProvider scoped to this activity returns the PinViewModel already in its
        // store if there is one, so the factory builds a new one only the first time.
        viewModel = new ViewModelProvider(this, viewModelFactory).get(PinViewModel.class);

        // The binding gets the view model before the URL and loading flag are set.
        // executePendingBindings pushes the current values to the views now rather than on the
        // next frame.
        binding.setPushViewModel(viewModel);
        binding.setLifecycleOwner(this);
        binding.executePendingBindings();

        // Stores the URL on the view model and keeps the same value in pushUrl for the request
        // chain below.
        String pushUrl = viewModel.notificationUrl = notificationUrl;
        viewModel.loading.set(true);
        String flowName = "bio_push";

        viewModel.eventBuilder.flow(flowName)
                .flowcomponent("login")
                .authparams(RunTimeVariables.getInstance().getOauthParams())
                .ssottlremaining(((PushAuthControllerImpl) viewModel.authController).getSsoSessionTTL())
                .transid(RunTimeVariables.getInstance().getTransId());

        GenerateRemReport.startNewRemReportFlow(viewModel.context, flowName, viewModel.eventBuilder.build());

        // Takes at most one value from the token stream, then filters, requests the push with the
        // URL, and delivers results on the AndroidSchedulers scheduler. The subscription is held in the view
        // model's disposable set.
        viewModel.compositeDisposable.add(viewModel.datProvider.getDatForASDK()
                .take(1L)
                .map(new PinFilterPredicate())
                .flatMap(new PinFlowSubscriber(viewModel, pushUrl))
                .doOnNext(new BioPushResponseConsumer2())
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable().subscribe(new PushRequestResponseConsumer(viewModel), new BioPushErrorConsumer(viewModel))
        );
    }

    public final void bindListeners() {
        binding.pinInput.setKeyImeChangeListener(new PinKeyImeListener(this));
        binding.pinInput.addTextChangedListener(new PinTextWatcher(this));
        binding.pinInput.setOnEditorActionListener(new PinEditorActionListener(this));
        binding.submitButton.setOnClickListener(new PinFocusClickListener(this));
        binding.resendButton.setOnClickListener(new PinVerifyClickListener(this));
        binding.pinInput.setOnClickListener(new PinViewClickListener(this));
        binding.container.setOnClickListener(new PinResendListener(this));

    }

    public final void observeLiveData() {
        viewModel.errorMessage.observe(this, new PinErrorObserver2(this));

        viewModel.failure.observe(this, new PinErrorObserver(this));

        viewModel.pinResult.observe(this, new PinSuccessObserver(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KotlinExtenstionsKt.disableScreenShot(this);

        binding = (PinBinding) DataBindingUtil.setContentView(this, R.layout.activity_push_pin);

        // initialize must run first because it creates viewModel, which the next two calls use. If
        // it throws ASDKException, the remaining steps are skipped, the error is only logged, and
        // pageName stays empty.
        try {
            initialize();
            bindListeners();
            observeLiveData();
            resolvePageNames();
        } catch (ASDKException exception) {
            AsdkLog.e(exception);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        TmoAnalytics.activityDestroy("PinActivity")
                .componentId(getClass().getName())
                .build();
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {

        // Gaining focus hides the help icon and adds bottom margins of 50 dp under the close icon
        // and 20 dp under the error text. Losing focus shows the icon again and sets those bottom
        // margins to 0.
        if (hasFocus) {
            binding.helpIcon.setVisibility(View.GONE);
            setViewMargins(binding.closeIcon, 0, 35, 0, 50);
            setViewMargins(binding.errorText, 16, 10, 16, 20);
        } else {
            binding.helpIcon.setVisibility(View.VISIBLE);
            setViewMargins(binding.closeIcon, 0, 35, 0, 0);
            setViewMargins(binding.errorText, 16, 10, 16, 0);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Stops the page view that matches the current state, pairing with the start sent in
        // onResume.
        if (authState == 0) {
            TmoAnalytics.pageViewStop("True Native", pageName)
                    .componentId(getClass().getName()).build();
        } else if (authState == 1) {
            TmoAnalytics.pageViewStop("True Native", successPageName)
                    .componentId(getClass().getName()).build();
        } else if (authState == 2) {
            TmoAnalytics.pageViewStop("True Native", failurePageName)
                    .componentId(getClass().getName()).build();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Each resume reports the current state's page with two events, so returning to the screen
        // after success or failure reports that page instead of the entry page.
        if (authState == 0) {
            TmoAnalytics.pageViewStart("True Native", pageName)
                    .componentId(getClass().getName()).build();

            TmoAnalytics.pageViewAdobe("True Native", pageName)
                    .componentId(getClass().getName()).build();
        } else if (authState == 1) {
            TmoAnalytics.pageViewStart("True Native", successPageName)
                    .componentId(getClass().getName()).build();

            TmoAnalytics.pageViewAdobe("True Native", successPageName)
                    .componentId(getClass().getName()).build();
        } else if (authState == 2) {
            TmoAnalytics.pageViewStart("True Native", failurePageName)
                    .componentId(getClass().getName()).build();

            TmoAnalytics.pageViewAdobe("True Native", failurePageName)
                    .componentId(getClass().getName()).build();
        }
    }

    public final void showOopsError() {
        // Set first so that any later onPause and onResume report the failure page.
        authState = 2;
        binding.helpIcon.setImageResource(R.drawable.ic_pin_oops);
        binding.pinIcon.setVisibility(View.VISIBLE);
        binding.errorText.setText(R.string.pin_oops_error_text);
        binding.resendText.setText(R.string.pin_oops_text);

        hideErrorViews();

        // The entry page view is closed and the failure page opened here directly, because no
        // pause or resume happens while the screen changes.
        TmoAnalytics.pageViewStop("True Native", pageName)
                .componentId(getClass().getName()).build();

        TmoAnalytics.pageViewStart("True Native", failurePageName)
                .componentId(getClass().getName()).build();

        TmoAnalytics.pageViewAdobe("True Native", failurePageName)
                .componentId(getClass().getName()).build();
    }

    public final void hideErrorViews() {
        binding.subtitleText.setVisibility(View.GONE);
        binding.submitButton.setVisibility(View.GONE);
        binding.resendButton.setVisibility(View.GONE);
        binding.pinLayout.setVisibility(View.GONE);
        binding.pinInput.setVisibility(View.GONE);
        // The container stops taking clicks so its listener cannot fire while the error is shown.
        binding.container.setClickable(false);

        // Handler() binds to the calling thread's looper, here the main thread, and runs the reset
        // runnable once after PAGE_DISMISS_INTERVAL, 4000 ms.
        new Handler().postDelayed(new PinScreenResetRunnable(this), Constants.PAGE_DISMISS_INTERVAL);
    }
}
