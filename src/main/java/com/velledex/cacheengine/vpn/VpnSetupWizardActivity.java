/*
 * Drives a configurable setup wizard screen. onCreate builds a SetupWizard from the global config;
 * if shouldShowWizard says no wizard is needed it completes at once, otherwise it binds views and
 * registers a wifi receiver and preference listeners that onDestroy removes. Each step is rendered
 * by displayStepOnThread, which resets and fills text, image, purchase buttons, input fields or a
 * preference fragment and attaches a click handler to the main button. Step results return through
 * PerformStepCallback, product-holder callbacks and activity results, which call
 * displayCurrentStep again or setupComplete, ending in launchMainUI. Fields such as stepFailed,
 * didPurchase, subscriptionAction and inputFields carry state between these calls.
 */
package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import org.apache.commons.lang3.StringUtils;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.VpnDetector;
import com.velledex.cacheengine.app.cachefront.CacheFrontScreen;
import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.ExternalLinks;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.ManagedConfigurationConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupInputConfig;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupStepPurchaseConfig;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.common.config.utils.SimpleDialogConfig;
import com.velledex.manager.EventBus;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.exceptions.OtherVpnRunningException;
import com.velledex.utilities.logging.MoboLogger;

import app.accounts.VpnManager;
import app.activation.AppNotifications;
import app.activation.DialogDisplayer;
import app.activation.NetworkUtils2;
import app.cache3.ManagedConfigActivationHelper;
import app.cache3.ManagedConfiguration;
import app.cache3.ReportStateListener;
import app.core.ControlMessageFactory;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.core.TextUtils2;
import app.json.JsonParser;
import app.notifications.ProductLicense;
import app.otp.LicenseHelper;
import app.resources3.DimenRes;
import app.resources3.IdRes;
import app.resources3.LayoutRes;
import app.stats3.MmcContext;
import app.subscription.SubscriptionListener;
import permissions.PermResultHandlerFactory;
import auth.provider.DeeplinkHandlerProvider;
import licensing.BillingCallbacks;
import licensing.DevOptions;
import licensing.ProductHolder;
import broadcast.BroadcastHelper;
import activation.AutoActivationHelper;
import client.ClientContext;
import app.deeplink.DeeplinkHandler;
import app.deeplink.NoOpDeeplinkHandler;
import billing.AbstractProductManagerFactory;
import setupui.PreferenceFragment2;
import styling.SetupStyler;
import setupwizard.AbstractSetupWizard;
import setupwizard.InputField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;

public class VpnSetupWizardActivity extends BaseToolbarActivity<SetupWizardView, SetupWizardPresenter> implements SetupWizardView, SharedPreferences.OnSharedPreferenceChangeListener, BillingCallbacks {
  /**
   * Package-visible so PerformStepCallback and SetupButtonClickListener log under the same tag.
   */
  protected static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(VpnSetupWizardActivity.class.getSimpleName());

  /**
   * Intent extra set by launchMainUI to the value of setupWizard.isWizardComplete() when starting
   * the main activity.
   */
  public static final String EXTRA_SETUPWIZARD_DONE = "setup_wizard_done";
  /**
   * Text views handed to SetupStyler.applyStepStyle; displayStepOnThread clears and refills it for
   * each step, and input-field labels are appended while the form is built.
   */
  protected final List<TextView> brandedTextViews = new ArrayList<>();

  /**
   * Request code for the SubscriptionsActivity launch; onActivityResult completes the purchase
   * step only for this code together with RESULT_OK.
   */
  private static final int REQUEST_CODE_SUBSCRIBE = 114;
  private static final String KEY_PRODUCT_HOLDER = "productHolder";

  @Inject
  protected UiHelper uiHelper;

  @Inject
  protected VpnManager authManager;

  @Inject
  protected CacheService2 serviceManagerState;

  @Inject
  protected FeatureManager featureManager;

  @Inject
  protected EventBus eventBus;

  /**
   * Read by PerformStepCallback as well, for the supported-version flag.
   */
  @Inject
  protected PreferenceApi moboSharedPrefs;

  @Inject
  protected SubscriptionListener analyticsManager;

  @Inject
  protected ManagedConfiguration managedConfiguration;

  @Inject
  protected ReportStateListener protectionStatusChangeListener;

  @Inject
  protected AutoActivationHelper autoActivationHelper;

  @Inject
  protected ManagedConfigActivationHelper managedConfigActivationHelper;

  @Inject
  protected DeeplinkHandlerProvider deepLinkHandlerFactory;

  @Inject
  protected AbstractProductManagerFactory productManagerFactory;

  @Inject
  protected PermResultHandlerFactory requestPermissionResultHandlerFactory;

  @Inject
  protected ClientContext clientContext;

  @Inject
  protected ControlMessageFactory mmcCommunications;

  @Inject
  protected JsonParser jsonParser;

  /**
   * Created in onCreate and handed to setupWizard; shows the loading indicator while the product
   * holder loads and is hidden by every load result callback.
   */
  private DialogDisplayer dialogDisplayer;

  /**
   * Set by launchMainUI so onResume does not start the main activity a second time after
   * displayCurrentStep already did.
   */
  private boolean isMainUILaunched = false;

  /**
   * Package-private so the listener and callback classes can reach it; created in onCreate, and
   * every other method here assumes it is set.
   */
  SetupWizard setupWizard;

  /**
   * Set by PerformStepCallback on a failed step; displayStepOnThread reads it to skip the
   * auto-submit and clears it at the end of rendering.
   */
  boolean stepFailed = false;

  // input views of the current step, keyed by field name
  final Map<String, InputField> inputFields = new HashMap<>();
  /**
   * True while a sub-action step is shown with a parent; onBackPressed then returns to the current
   * wizard step instead of cancelling.
   */
  private boolean isShowingSubAction = false;

  private ExternalLinks externalLinks = MoboConfigInstance.get().getGlobal().getExternalLinks();

  /**
   * Registered in onCreate only on the path that shows the wizard, and unregistered in onDestroy.
   */
  private BroadcastReceiver wifiReceiver;

  /**
   * Taken from the "action" extra or saved state; the value "resubscribe" changes cancel and
   * purchase-button visibility, the analytics event name, and makes launchMainUI close with a
   * result instead of opening the main UI.
   */
  private String subscriptionAction;

  /**
   * When true and setupWizard.shouldCompletePurchase(step) agrees, displayStepOnThread completes
   * the purchase step instead of finishing its rendering.
   */
  private boolean didPurchase;

  /**
   * Set when service validation fails so onProductHolderLoadError shows only the validation
   * dialog; the retry in that dialog clears it.
   */
  private boolean isUnableToValidateService = false;

  /**
   * Container for the current step's input field views; emptied and rebuilt on every step.
   */
  protected LinearLayout inputForm;

  @Override
  public boolean showToolbarSettings() {
    return false;
  }

  /**
   * Returning false also lets displayStepOnThread drop the toolbar for steps with hideLogo set.
   */
  @Override
  public boolean showToolbarMenu() {
    return false;
  }

  @Override
  public boolean showToolbarInfo() {
    return false;
  }

  /**
   * View references are bound in onCreate only when the wizard is shown; displayStepOnThread uses
   * them without null checks.
   */
  protected View root;
  protected AppBarLayout appBarLayout;
  protected TextView title;
  protected View titleTopMargin;
  protected TextView subtitle;
  protected TextView subtitleAboveIcon;
  protected TextView description;
  protected TextView descriptionBottom;
  protected TextView cancelText;
  protected TextView subActionButtonText;
  protected View subtitleDescVertMarginView;
  protected Button button;
  protected ImageView icon;
  protected ImageView iconFitWidth;
  protected ScrollView scrollView;
  protected ImageView downScrollArrow;
  protected ImageView downScrollArrowBackground;

  protected LinearLayout preferences;
  protected ImageView toolbarLogo;
  protected View toolbarBottomMargin;
  protected TextView purchaseHeader;
  protected TextView purchaseRestore;
  protected LinearLayout purchaseButtonHolder;

  /**
   * Builds one labelled, empty field and registers it under id in inputFields, the map
   * SetupButtonClickListener passes to setInputFields2.
   */
  private InputFieldView addInputFieldView(String id, LocalizedTextConfig.CustomizableStrings labelId) {
    // Inflated with inputForm as parent for layout params but not attached; addView below attaches
    // it.
    final View viewGroup = getLayoutInflater().inflate(InputFieldView.LAYOUT_ID, inputForm, false);
    InputFieldView view = new InputFieldView(viewGroup);
    view.setLabel(LocalizedTextConfig.get(labelId.name()));
    brandedTextViews.add(view.getLabelView());
    view.setValue("");
    inputForm.addView(viewGroup);
    // A later field with the same id replaces the map entry, though both views stay in the form.
    inputFields.put(id, view);
    return view;
  }

  /**
   * When no handler is registered the factory throws NotFoundException, and a NoOpDeeplinkHandler
   * is given to SetupWizard instead.
   */
  public DeeplinkHandler getDeeplinkHandler() {
    try {
      return deepLinkHandlerFactory.getHandler();
    } catch (NotFoundException notFoundException) {
      return new NoOpDeeplinkHandler();
    }
  }

  /**
   * Cancel behaviour depends on context: a sub-action returns to its parent, otherwise the current
   * step's action picks a dialog or shortcut.
   */
  private void cancelTextClicked(SetupStepConfig parentStep) {
    // A non-null parentStep means a sub-action is shown, so cancel simply redisplays the parent.
    if (parentStep != null) {
      displayStep(parentStep);
      return;
    }

    SetupStepConfig stepConfig;
    try {
      stepConfig = setupWizard.getCurrentStep();
    } catch (NotFoundException notFoundException) {
      LOGGER.warn("WIZ: cancelTextClicked() no step found", notFoundException);
      return;
    }
    // Enum valueOf throws IllegalArgumentException if the step's action string is not one of the
    // constant names.
    SetupStepConfig.SetupWizardStepAction wizardStepAction = SetupStepConfig.SetupWizardStepAction.valueOf(stepConfig.getAction());

    switch (wizardStepAction) {
      case PROMPT_VPN:
        showCancelVpnPrompt(stepConfig);
        break;
      case PROMPT_WIFI:
        showWifiStepCancelDialog(stepConfig);
        break;
      // After syncing billing, a completed wizard closes with didPurchase, while an incomplete one
      // clicks the main button so the step runs through its click listener.
      case PURCHASE: {
        LicenseHelper.syncBilling(moboSharedPrefs);
        if (AbstractSetupWizard.isWizardCompleted2(moboSharedPrefs)) { // user has finished activating
          closeThisActivity();
        } else { // otherwise let user continue with the step button
          button.performClick();
        }
        break;
      }
      default:
        showStepCancelDialog();
    }
  }

  /**
   * Returns RESULT_OK with didPurchase=true to the caller; used for the purchase cancel path and
   * for resubscribe mode in launchMainUI.
   */
  private void closeThisActivity() {
    Intent intent = new Intent();
    intent.putExtra("didPurchase", true);
    finishThisActivity(Activity.RESULT_OK, intent);
  }

  /**
   * Called after a purchase returns; the current step is expected to be PURCHASE, and the button
   * click runs it through SetupButtonClickListener on the UI thread.
   */
  private void completePurchaseStep() {
    LOGGER.debug("Wiz:Billing: completePurchaseStep()");
    try {
      // A missing current step is treated as a broken state and rethrown as IllegalStateException
      // below.
      Preconditions2.checkTrue(setupWizard.getCurrentStep().getStepAction() == SetupStepConfig.SetupWizardStepAction.PURCHASE);
      LOGGER.warn("hideLoading completed purchase");
      dialogDisplayer.hideLoading();
      runOnUiThread(() -> button.performClick());
    } catch (NotFoundException exception) {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * A null argument makes displayCurrentStep ask setupWizard for the current step.
   */
  private void displayCurrentStep() {
    displayCurrentStep(null);
  }

  /**
   * Posts rendering to the UI thread with no parent, so the step is shown as a top-level step and
   * isShowingSubAction becomes false.
   */
  private void displayStep(SetupStepConfig step) {
    runOnUiThread(() -> VpnSetupWizardActivity.this.displayStepOnThread(step, null));
  }

  /**
   * Renders one step and must run on the UI thread; parentStep is non-null only for sub-actions.
   * It resets each region before filling it, because the same views are reused for every step.
   */
  private void displayStepOnThread(final SetupStepConfig step, final SetupStepConfig parentStep) {

    LOGGER.warn("WIZ: showing setup UI for: type={}, action={}", step.getType(), step.getAction());
    setupWizard.reportStep(step);
    ImageView logoImage = (ImageView) findViewById(IdRes.logo_image);

    boolean showToolbar = !step.isHideLogo();

    // if the step has specified an override image, use that instead of the client logo
    int logoResource = AppNotifications.resolveImageResource(getApplicationContext(), step.getLogoOverrideName());
    // A resource id of 0 means the override name did not resolve, so the client logo is used; if
    // that lookup returns -100 the toolbar is hidden.
    if (logoResource == 0) {
      logoResource = CacheFrontScreen.getLogoResource(clientContext);
      if (logoResource == -100) {
        showToolbar = false;
      }
    }

    if (!showToolbar) {
      toolbar.setVisibility(View.GONE);
    } else {
      toolbar.setVisibility(View.VISIBLE);
      logoImage.setImageResource(logoResource);
    }

    // A logo that scales to width gets MATCH_PARENT width; otherwise it keeps its natural size.
    logoImage.setLayoutParams(step.isLogoScaleToWidth() ? new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT) : new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT));

    // Whether cancel is offered depends on the step and on resubscribe mode.
    boolean setupWizCancelAllowed = setupWizard.shouldShowCancel(step, StringUtils.equals(subscriptionAction, "resubscribe"));
    LOGGER.debug("WIZ: step action={}, showCancelButton={}, subscriptionAction={}", step.getAction(), setupWizCancelAllowed, subscriptionAction);
    if (setupWizCancelAllowed) {
      cancelText.setText(UIHelper.toHtml(step.getCancelButtonText()));
      cancelText.setPaintFlags(cancelText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      cancelText.setVisibility(View.VISIBLE);

      // The listener captures parentStep, so cancelling a sub-action goes back to its parent step.
      cancelText.setOnClickListener(view -> {
        LOGGER.warn("SETUPWIZ: cancel clicked");
        cancelTextClicked(parentStep);
      });
    } else {
      cancelText.setVisibility(View.GONE);
    }

    // Read by onBackPressed to decide whether back returns to the parent step.
    isShowingSubAction = (parentStep != null);

    /*****************************************
     * FORMAT TEXT FOR DISPLAY
     *****************************************/

    // margin between subtitle and description, shown only when both are present
    subtitleDescVertMarginView.setVisibility(View.GONE);

    // The logo and both spacer views follow showToolbar together, so hiding the logo also removes
    // its margins.
    int logoVisibility = showToolbar ? View.VISIBLE : View.GONE;
    toolbarLogo.setVisibility(logoVisibility);
    titleTopMargin.setVisibility(logoVisibility);
    toolbarBottomMargin.setVisibility(logoVisibility);

    if (step.isHideLogo() && !showToolbarMenu()) {
      // don't remove the toolbar if there are menus
      toolbar.setVisibility(View.GONE);
    }

    // Description text is translated, parsed as HTML by updateDisplayText and given clickable
    // links by setLinkedText.
    if (TextUtils2.isEmpty2(step.getDescriptionText())) {
      description.setVisibility(View.GONE);
    } else {
      String descriptionText = step.getDescriptionText();
      UIHelper.setLinkedText(description, updateDisplayText(descriptionText), VpnSetupWizardActivity.this);

      description.setGravity(step.isCenterDescription() ? Gravity.CENTER : Gravity.START);
      description.setVisibility(View.VISIBLE);
      // The spacer between subtitle and description appears only when both have text; it was reset
      // to GONE above.
      if (!StringUtils.isEmpty(setupWizard.getSubtitle(step))) {
        subtitleDescVertMarginView.setVisibility(View.VISIBLE);
      }

    }

    if (StringUtils.isEmpty(step.getDescriptionBottomText())) {
      descriptionBottom.setVisibility(View.GONE);
    } else {
      String descriptionBottomText = step.getDescriptionBottomText();
      UIHelper.setLinkedText(descriptionBottom, updateDisplayText(descriptionBottomText), VpnSetupWizardActivity.this);

      // A list forces left alignment even when centering is configured; for example a centered
      // "<ul><li>a</li></ul>" text is still aligned to START.
      if (descriptionBottomText != null && (!step.isCenterDescriptionBottom() || descriptionBottomText.contains("<ul>")))
        descriptionBottom.setGravity(Gravity.START);
      else
        descriptionBottom.setGravity(Gravity.CENTER_HORIZONTAL);

      descriptionBottom.setVisibility(View.VISIBLE);
    }

    // The underlined sub-action link exists only when the step defines a subAction; clicking it
    // shows that step with this one as parent.
    if (step.getSubAction() != null) {
      subActionButtonText.setVisibility(View.VISIBLE);
      subActionButtonText.setText(updateDisplayText(step.getSubActionButtonText()));
      subActionButtonText.setPaintFlags(subActionButtonText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      subActionButtonText.setPaintFlags(subActionButtonText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

      // Clicking opens the sub-action via subActionButtonClicked with this step as its parent.
      subActionButtonText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          subActionButtonClicked(step);
        }
      });
    } else {
      subActionButtonText.setVisibility(View.GONE);
    }

    // Title text comes from setupWizard, not directly from the step config, and its view is hidden
    // when that text is empty.
    String title = setupWizard.getTitle(step);
    if (!StringUtils.isEmpty(title)) {
      this.title.setVisibility(View.VISIBLE);
      this.title.setText(updateDisplayText(title));
    } else {
      this.title.setVisibility(View.GONE);
    }

    // subtitle might be either subtitle or subtitleAboveIcon
    TextView activeSubTitle = setupSubTitle(step);

    // initialize optional button views to GONE now, set visible later if they are used
    purchaseHeader.setVisibility(View.GONE);
    purchaseRestore.setVisibility(View.GONE);
    purchaseButtonHolder.setVisibility(View.GONE);

    // Purchase buttons replace the main button; resubscribe mode is passed so the wizard can
    // decide for that case.
    boolean showPurchaseButtons = setupWizard.shouldShowPurchaseButtons(step, StringUtils.equals(subscriptionAction, "resubscribe"));
    // Only logged; setupPurchaseButtons does its own check for already inflated buttons.
    boolean isLoadedAndShowingPurchaseButtons = purchaseButtonHolder.getChildCount() > 0;

    // A deep-link activation skips product loading on the purchase step.
    final boolean isDeepLinkActivation = moboSharedPrefs.getBoolean(PrefKey.DEEP_LINK_ACTIVATION);

    LOGGER.warn("WIZ: stepAction={}, showPurchaseButtons={}, isLoadedAndShowingPurchaseButtons={}, has productHolder={}, isDeepLinkActivation={}", step.getStepAction(), showPurchaseButtons, isLoadedAndShowingPurchaseButtons, setupWizard.getProductHolder() != null, isDeepLinkActivation);
    // With no loaded products, loading is shown and a load is requested; onProductHolderLoaded
    // later calls displayCurrentStep, which re-enters here with a holder and takes the else
    // branch.
    if (step.getStepAction() == SetupStepConfig.SetupWizardStepAction.PURCHASE && !isDeepLinkActivation && (setupWizard.getProductHolder() == null || setupWizard.getProductHolder().getCount() == 0)) {
      LOGGER.warn("showLoading: no productHolder for purchase step");
      dialogDisplayer.showLoading();
      setupWizard.loadProductHolder(VpnSetupWizardActivity.this);
    } else {
      LOGGER.warn("hideLoading: productHolder available for purchase step");
      dialogDisplayer.hideLoading();
    }

    // The header text color comes from config through Color.parseColor, which throws on an invalid
    // color string.
    if (showPurchaseButtons) {
      LOGGER.warn("Wiz:Billing: showPurchaseButtons");

      button.setVisibility(View.GONE);
      purchaseButtonHolder.setVisibility(View.VISIBLE);

      SetupStepPurchaseConfig purchaseConfig = step.getPurchaseConfig();

      // config purchase step specific text items
      String headerText = purchaseConfig.getHeaderText();
      if (TextUtils2.isNotEmpty(headerText)) {
        purchaseHeader.setVisibility(View.VISIBLE);
        purchaseHeader.setText(UIHelper.toHtml(uiHelper.translate(headerText)));
        purchaseHeader.setTextColor(Color.parseColor(purchaseConfig.getHeaderTextColorHex()));
      }

      ProductHolder productHolder = setupWizard.getProductHolder();

      // With no holder yet, no buttons are added; they appear when the load callback redisplays
      // the step.
      if (productHolder != null) {
        setupPurchaseButtons(productHolder.getLicenses(), purchaseConfig, step);
      }
    } else {
      LOGGER.warn("Wiz:Billing: !showPurchaseButtons");

      button.setVisibility(View.VISIBLE);

      // The normal single-button path, text and style taken from the step.
      setupButtonUi(button, step.getButtonText(), step);
    }

    // Installed for every step; for BOND_SETTING and SAFEWEB_SETTING steps setupPreferencesView,
    // called further down, replaces this listener.
    button.setOnClickListener(new SetupButtonClickListener(this, step, parentStep));

    // After a returned purchase the step completes at once and the rest of the rendering (fields,
    // styling, scroll) is skipped.
    if (didPurchase && setupWizard.shouldCompletePurchase(step)) {
      completePurchaseStep();
      return;
    }

    // Rebuilt for this step; input-field labels are added below before the list is passed to
    // applyStepStyle.
    brandedTextViews.clear();
    brandedTextViews.add(this.title);
    brandedTextViews.add(activeSubTitle);
    brandedTextViews.add(description);
    brandedTextViews.add(descriptionBottom);

    // Fields from the previous step are cleared in the wizard, the map and the form, so
    // setInputFields2 only sees this step's fields.
    inputForm.setVisibility(View.GONE);
    setupWizard.clearInputFields();
    inputFields.clear();
    inputForm.removeAllViews();

    // always ensure preferences are hidden
    preferences.setVisibility(View.GONE);

    /*****************************************
     * SHOW IMAGE
     *****************************************/
    ImageView activeImageView;
    // Only one of the two image views is used per step; the other is hidden.
    if (step.isIconScaleToWidth()) {
      activeImageView = iconFitWidth;
      icon.setVisibility(View.GONE);
    } else {
      activeImageView = icon;
      iconFitWidth.setVisibility(View.GONE);
    }
    String setupImageName = step.getImageName();
    if (TextUtils2.isNotEmpty(setupImageName)) {
      int setupImageRes = AppNotifications.resolveImageResource(getApplicationContext(), setupImageName);
      // resolveImageResource returns 0 for a name with no matching drawable, so the image is
      // hidden and the name logged.
      if (setupImageRes == 0) {
        LOGGER.error("Unknown image {}", setupImageName);
        activeImageView.setVisibility(View.GONE);
      } else {
        activeImageView.setImageResource(setupImageRes);
        // A resolved image is still hidden when the step turns showIcon off.
        activeImageView.setVisibility(step.isShowIcon() ? View.VISIBLE : View.GONE);
      }
    } else {
      activeImageView.setVisibility(View.GONE);
    }


    /*****************************************
     * SHOW INPUT FIELDS
     *****************************************/
    boolean autoSubmitForm = false;
    GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();

    // Step types not matched by any branch leave the form and preferences hidden as reset above.
    if (step.getType().equals(SetupStepConfig.SetupWizardType.BOND_SETTING)
        || step.getType().equals(SetupStepConfig.SetupWizardType.SAFEWEB_SETTING)) {
      setupPreferencesView(step);
    } else if (step.getType().equals(SetupStepConfig.SetupWizardType.DISPLAY_ONLY)) {
      // Display-only steps show just the text, image and button set up above.
      preferences.setVisibility(View.GONE);
    } else if (step.getType().equals(SetupStepConfig.SetupWizardType.DATA_COLLECTION)) {
      // ignore
    } else if (step.getType().equals(SetupStepConfig.SetupWizardType.INPUT_FIELD)) {

      // first name and last name might not be visible if an activation link is entered
      InputFieldView firstNameToChange = null;
      InputFieldView lastNameToChange = null;
      InputFieldView activationLinkView = null;
      // The form was hidden at the start of rendering; only input steps show it.
      inputForm.setVisibility(View.VISIBLE);

      // Required fields that are actually shown; its first entry picks the description shown
      // below.
      List<SetupInputConfig.SetupInputConfigField> inputMissingList = new ArrayList<>();
      // Fields appear in the configured order; an unknown field type throws IllegalStateException.
      for (SetupInputConfig.SetupInputConfigField field : step.getInputConfig().getRequiredInputFields()) {
        inputMissingList.add(field);
        switch (field) {
          case ACTIVATION_LINK: {
            final View viewGroup = getLayoutInflater().inflate(InputFieldView.LAYOUT_ID, inputForm, false);
            InputFieldView view = new InputFieldView(viewGroup);
            activationLinkView = view;

            // Name fields are looked up when the value changes, not now, so fields added later in
            // the loop are still found. Blank or valid activation input hides them; text that is
            // not a valid activation input shows them.
            view.setValueChangeListener(value -> {
              // not needed when we have activation link
              boolean hidden = (StringUtils.isBlank(value) || setupWizard.isValidActivationInput(value));
              InputField firstName = inputFields.get("firstName");
              if (firstName != null) {
                firstName.setVisible(!hidden);
              }
              InputField lastName = inputFields.get("lastName");
              if (lastName != null) {
                lastName.setVisible(!hidden);
              }
            });

            view.setLabel(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationInputLabel.name()));
            brandedTextViews.add(view.getLabelView());

            // only show activation link field when allowed to skip the wizard
            if (setupWizard.isSkippable()) {
              viewGroup.setVisibility(View.VISIBLE);
            } else {
              // When the wizard cannot be skipped the field stays in the map but is hidden and
              // dropped from inputMissingList, so its description is not shown.
              viewGroup.setVisibility(View.GONE);
              inputMissingList.remove(field);
            }

            inputForm.addView(viewGroup);
            // Registered even when hidden, so the prefilled value set below still reaches
            // setInputFields2.
            inputFields.put("activationLink", view);
            break;
          }
          case FIRST_NAME: {
            // The returned views are kept so they can be prefilled when the form auto-submits.
            firstNameToChange = addInputFieldView("firstName", LocalizedTextConfig.CustomizableStrings.firstNameInputLabel);
            break;
          }
          case LAST_NAME: {
            lastNameToChange = addInputFieldView("lastName", LocalizedTextConfig.CustomizableStrings.lastNameInputLabel);
            break;
          }
          case ACTIVATION_INVITE_INPUT: {
            addInputFieldView("activationInvite", LocalizedTextConfig.CustomizableStrings.activationInviteInputLabel);
            break;
          }
          default:
          {
            throw new IllegalStateException("Unsupported input field: " + field.name());
          }
        }
      }

      // prefill form from preference and submit it
      String activationInput = setupWizard.getActivationInput();

      // the managed configuration's activation input takes precedence when set
      String managedConfigActivationInput = ManagedConfigurationConfig.getManagedConfigActivationInput(managedConfiguration);

      // A non-empty managed activation input overrides the one stored by setupWizard.
      if (!StringUtils.isEmpty(managedConfigActivationInput)) {
        activationInput = managedConfigActivationInput;
      }

      // Auto-submit needs a valid activation input or a possible managed activation, and never
      // runs on the redisplay right after a failed step, so a rejected input is not resubmitted
      // straight away.
      if ((setupWizard.isValidActivationInput(activationInput)
          || (ManagedConfigurationConfig.canDoManagedConfigActivation(inputFields)))
          && !stepFailed) {

        // Name fields are filled from managed configuration values for the configured first- and
        // last-name keys.
        final ManagedConfigurationConfig managedConfigurationConfig = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
        if (firstNameToChange != null) {
          firstNameToChange.setValue(ManagedConfigurationConfig.getManagedConfigValue(managedConfiguration, managedConfigurationConfig, managedConfigurationConfig.getFirstNameKey(), uiHelper, moboSharedPrefs));
        }

        if (lastNameToChange != null) {
          lastNameToChange.setValue(ManagedConfigurationConfig.getManagedConfigValue(managedConfiguration, managedConfigurationConfig, managedConfigurationConfig.getLastNameKey(), uiHelper, moboSharedPrefs));
        }

        // if we have an activation code - submit the form without any action from the user
        autoSubmitForm = true;
      }

      // The activation field is filled even when auto-submit is off, so the user can edit the
      // input.
      if (activationLinkView != null) {
        activationLinkView.setValue(activationInput);
      }

      // show the description of the first remaining field
      if (!inputMissingList.isEmpty()) {
        // The per-field description replaces the step description; for example, with required
        // [ACTIVATION_LINK, FIRST_NAME] and a wizard that cannot be skipped, the link is removed
        // and FIRST_NAME's description is shown.
        String stepDescriptionText = step.getInputConfig().getInputFieldDescription().get(inputMissingList.get(0));
        if (!StringUtils.isEmpty(stepDescriptionText)) {
          description.setVisibility(View.VISIBLE);
          description.setText(stepDescriptionText);
        }
      }
    }

    // Styling runs after every text view, including input labels, has been added to
    // brandedTextViews.
    SetupStyler.applyStepStyle(globalConfig, step, this, appBarLayout, root, button, brandedTextViews.toArray(new TextView[0]));
    SetupStyler.applyBackgroundStyle(globalConfig, step, downScrollArrowBackground);
    SetupStyler.applyArrowStyle(globalConfig, step, downScrollArrow);

    // scroll view to top right before showing it
    scrollView.scrollTo(0, 0);
    // Posted so it runs after layout, when the scroll content height is known.
    scrollView.post(new Runnable() {
      @Override
      public void run() {
        updateDownArrowVisibility();
      }
    });

    // The click comes after the button listener and all fields are set up, so it submits this
    // step's form through SetupButtonClickListener.
    if (autoSubmitForm) {
      LOGGER.error("Wiz: triggering button click");
      button.performClick();
    }
    // Clearing here limits the no-auto-submit effect of a failure to a single rendering.
    stepFailed = false;
  }

  /**
   * Opens the subscription screen for one product; its result returns to onActivityResult under
   * REQUEST_CODE_SUBSCRIBE.
   */
  private void goToSubscriptionActivity(final ProductLicense productLicense) {
    Intent intent = SubscriptionsActivity.createIntentWithLicense(VpnSetupWizardActivity.this, "subscribe",
        productLicense, true, "setupWizard");

    // The analytics event is "resubscribe" only in resubscribe mode and "subscribe" otherwise.
    if (subscriptionAction != null && subscriptionAction.equals("resubscribe")) {
      analyticsManager.onAction("resubscribe", getLocalClassName(), productLicense.getBokuServiceId());
    } else {
      analyticsManager.onAction("subscribe", getLocalClassName(), productLicense.getBokuServiceId());
    }
    startActivityForResult(intent, REQUEST_CODE_SUBSCRIBE);
  }

  /**
   * Creates one purchase button sized by the wizard button width, styled with the purchase step's
   * config; withMargin adds a small bottom gap.
   */
  private Button inflatePurchaseButtonView(String label, boolean withMargin) {
    Button newButton;

    // inflate a new UI component
    newButton = (Button) getLayoutInflater().inflate(LayoutRes.setup_wizard_button, null);

    // set layout params
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(DimenRes.setup_wiz_button_width), LinearLayout.LayoutParams.WRAP_CONTENT);
    // Margin only goes below the button, so stacked buttons are separated without extra space
    // after the last one.
    if (withMargin) {
      layoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(DimenRes.setup_wiz_small_margin));
    }

    newButton.setLayoutParams(layoutParams);
    LOGGER.warn("Wiz:Billing: purchase button text: {}", label);

    // Without a configured purchase step the button cannot be styled, and this becomes an
    // IllegalStateException.
    try {
      setupButtonUi(newButton, label, AbstractSetupWizard.getPurchaseStep());
    } catch (NotFoundException exception) {
      throw new IllegalStateException("Purchase step not found when inflating a purchase button", exception);
    }

    return newButton;
  }

  /**
   * Configure a button correctly with display settings, including
   * setting text and styling buttons
   *
   * @param step parent step of the button
   */
  private void setupButtonUi(Button button, String text, SetupStepConfig step) {
    button.setText(updateDisplayText(text));
    SetupStyler.applyButtonStyle(MoboConfigInstance.get().getGlobal(), step, button);
  }

  /**
   * Reached from onCreate when no wizard is needed, from displayCurrentStep when no step remains,
   * and from successful step callbacks.
   */
  final void setupComplete() {
    LOGGER.warn("WIZ: Setup is complete");
    setupWizard.onWizardCompleted();

    // While MmcContext reports a disabling flag, command 111 is sent through ServiceManager before
    // the main UI is opened.
    if (MmcContext.hasDisablingFlag(moboSharedPrefs)) {
      LOGGER.warn("WIZ: starting VPN");
      ServiceManager.sendCommand(VpnSetupWizardActivity.this, 111);
    }

    launchMainUI();
  }

  /**
   * Prompts the user for a setting, the wifi bonding policy or the DNS level.
   *
   * @param step current step
   */
  @SuppressWarnings("unchecked")
  private void setupPreferencesView(final SetupStepConfig step) {
    // The fragment container is shown and the step icon hidden, since the preference list takes
    // its place.
    preferences.setVisibility(View.VISIBLE);
    icon.setVisibility(View.GONE);

    PreferenceFragment2 fragment = null;
    // The subtitle is set up again here, and the call's return value is not kept.
    setupSubTitle(step);

    if (step.getType().equals(SetupStepConfig.SetupWizardType.BOND_SETTING)) {
      /* Set Prefs for Bonding */
      WifiBondingConfig wifiConfig = MoboConfigInstance.get().getGlobal().getWifiBonding();

      fragment = PreferenceFragment2.newInstance(PrefKey.WIFI_BONDING_POLICY, wifiConfig.getSettingsDescriptions(),
          wifiConfig.getPolicyNames(), step, DimenRes.setup_wiz_preferences_text_size);
    } else if (step.getType().equals(SetupStepConfig.SetupWizardType.SAFEWEB_SETTING)) {
      /* Set Prefs for SafeWeb */
      Map<String, DnsProtocolConfig> levels = MoboConfigInstance.get().getGlobal().getDns().getExplicit();
      // Names and descriptions are built as parallel arrays in the map's key order; for example, a
      // key "low" with display name "Low" gives name "low" at index 0 and description
      // "<b>Low</b><br>..." at index 0.
      List<String> dnsLevelSettingDescriptions = new ArrayList<>(levels.size());
      // machine readable names of the settings
      String[] dnsLevelNames = new String[levels.size()];
      List<String> levelNames = new ArrayList<>(levels.keySet());
      for (int i = 0; i < levelNames.size(); i++) {
        DnsProtocolConfig config = levels.get(levelNames.get(i));
        dnsLevelNames[i] = levelNames.get(i);
        dnsLevelSettingDescriptions.add("<b>" + config.getDisplayName() + "</b><br>" + config.getDescription());
      }

      fragment = PreferenceFragment2.newInstance(PrefKey.DNS_SAFE_DNS_LEVEL,
          dnsLevelSettingDescriptions, dnsLevelNames, step, DimenRes.setup_wiz_preferences_text_size);
    }

    // Views left from an earlier fragment are removed before the new one is added to the same
    // container.
    if (fragment != null) {
      preferences.removeAllViews();

      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(preferences.getId(), fragment);
      // commitAllowingStateLoss lets the commit proceed even if the activity state has already
      // been saved.
      transaction.commitAllowingStateLoss();
    }

    // Replaces the SetupButtonClickListener set in displayStepOnThread; only success moves on, and
    // a failed preference step stays on screen.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        LOGGER.warn("WIZ: setup button clicked (preferences)");
        setupWizard.performStep2(step, new SimpleCallbackAPI() {
          public void onStepPerformed(Boolean result) {
            LOGGER.warn("WIZ: performStep: {}", result);
            // On success the wizard either completes or shows whichever step is now current.
            if (result) {
              if (setupWizard.isWizardComplete()) {
                setupComplete();
              } else {
                displayCurrentStep();
              }
            }
          }

          @Override
          public void callback(Object result) {
            onStepPerformed((Boolean) result);
          }
        });
      }
    });
  }

  private void setupPurchaseButtons(final List<ProductLicense> products, final SetupStepPurchaseConfig stepPurchaseConfig, final SetupStepConfig parentStep) {
    // Runs on the UI thread because it is called from displayStepOnThread and may be called from
    // product-load callbacks. Buttons are inflated only while the holder is empty, so redisplaying
    // a step does not duplicate them.
    runOnUiThread(() -> {
      // if we have already inflated purchase buttons, do not do so again
      if (purchaseButtonHolder.getChildCount() == 0) {

        // filter the available products
        List<ProductLicense> filteredProductList = DevOptions.filterAvailable(products);
        // Only products that DevOptions.filterAvailable keeps get buttons.
        int count = filteredProductList.size();

        for (int i = 0; i < count; i++) {
          final ProductLicense product = filteredProductList.get(i);
          // only add a separator margin between buttons, not after the last button
          boolean needsMargin = (i < (count - 1));
          // Every button except the last gets a bottom margin; with 3 products, i=0 and i=1 get
          // the margin and i=2 does not.
          Button newButton = inflatePurchaseButtonView(product.getLocalizedPurchaseButtonTextInactive(), needsMargin);

          newButton.setOnClickListener(view -> {
            goToSubscriptionActivity(product);
          });

          // add the button to the view
          purchaseButtonHolder.addView(newButton);
        }

        // With no available products, a single check-subscription button refreshes purchases and
        // redisplays the current step on success.
        if (filteredProductList.isEmpty()) {
          Button newButton = inflatePurchaseButtonView(LocalizedTextConfig.get(
              LocalizedTextConfig.CustomizableStrings.checkSubscriptionButton.name()), false);

          newButton.setOnClickListener(view -> {
            LOGGER.warn("Billing: check subscription button clicked");
            // A failed check leaves the screen unchanged.
            SimpleCallbackAPI restoreCheckCallback = new SimpleCallbackAPI() {
              public void onStepPerformed(Boolean result) {
                LOGGER.warn("WIZ: check subscription, success: {}", result);
                if (result) {
                  displayCurrentStep();
                }
              }

              @Override
              public void callback(Object result) {
                onStepPerformed((Boolean) result);
              }
            };
            setupWizard.refreshPurchases(restoreCheckCallback);
          });

          // add the button to the view
          purchaseButtonHolder.addView(newButton);
        } else {
          // The restore link appears only when products exist, restoring is allowed for this step
          // and restore text is configured.
          String restoreText = stepPurchaseConfig.getRestoreText();
          // if restore purchases allowed and we DO have this text configured, show restore option
          if (setupWizard.canRestorePurchases(parentStep) && TextUtils2.isNotEmpty(restoreText)) {
            // Like the check button, restore refreshes purchases and redisplays only on success.
            purchaseRestore.setVisibility(View.VISIBLE);
            purchaseRestore.setText(UIHelper.toHtml(uiHelper.translate(restoreText)));
            purchaseRestore.setTextColor(Color.parseColor(stepPurchaseConfig.getRestoreTextColorHex()));

            purchaseRestore.setOnClickListener(view -> {
              LOGGER.warn("Billing: purchaseRestore button clicked");
              SimpleCallbackAPI restoreCheckCallback = new SimpleCallbackAPI() {
                public void onStepPerformed(Boolean result) {
                  LOGGER.warn("WIZ: restore complete, success: {}", result);
                  if (result) {
                    displayCurrentStep();
                  }
                }

                @Override
                public void callback(Object result) {
                  onStepPerformed((Boolean) result);
                }
              };
              setupWizard.refreshPurchases(restoreCheckCallback);

            });
          }
        }
      }
    });
  }

  /**
   * Cancels the VPN step in the wizard, then shows whichever step is current afterwards.
   */
  private void onCancelVpnStepConfirm() {
    setupWizard.cancelVpnStep(false, true);
    displayCurrentStep();
  }

  /**
   * In resubscribe mode it only returns a result to the caller; otherwise it replaces this task
   * with the client's main activity.
   */
  private void launchMainUI() {
    LOGGER.warn("WIZ6");
    isMainUILaunched = true;
    // The flag is set before this branch, so onResume will not try again either way.
    if ("resubscribe".equals(subscriptionAction)) {
      LOGGER.warn("WIZ: launchMainUI() Closing activity for subscriptionAction={}", subscriptionAction);
      closeThisActivity();
      return;
    }

    // The launch intent's data and its "enable_and_close" flag are forwarded to the main activity.
    Intent intent = new Intent(this, clientContext.getMainActivityClass());
    Intent bundle = getIntent();
    if (bundle != null) {
      intent.setData(bundle.getData());
      intent.putExtra("enable_and_close", getIntent().getBooleanExtra("enable_and_close", false));
    }
    // NEW_TASK with CLEAR_TASK leaves the main activity alone in a fresh task, so back does not
    // return to the wizard.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra(EXTRA_SETUPWIZARD_DONE, setupWizard.isWizardComplete());

    // A failed start is logged and the wizard stays open.
    try {
      startActivity(intent);
      finish();
      LOGGER.warn("WIZ: launchMainUI started activity");
    } catch (Exception ex) {
      LOGGER.error("WIZ: launchMainUI startActivity/finish error", ex);
    }
  }

  /**
   * Checked for null because the arrow views are bound only when onCreate shows the wizard.
   */
  private void setScrollDownArrowVisible(boolean visible) {
    if (downScrollArrow == null || downScrollArrowBackground == null)
      return;
    downScrollArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
    downScrollArrowBackground.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Picks the subtitle view above or below the icon, hides the other, and returns the one in use
   * so it can be styled.
   */
  private TextView setupSubTitle(final SetupStepConfig step) {
    TextView activeSubTitle;
    if (step.isShowIconBelowSubtitle()) {
      activeSubTitle = subtitleAboveIcon;
      subtitle.setVisibility(View.GONE);
    } else {
      activeSubTitle = subtitle;
      subtitleAboveIcon.setVisibility(View.GONE);
    }
    String subTitle = setupWizard.getSubtitle(step);
    if (StringUtils.isEmpty(subTitle)) {
      activeSubTitle.setVisibility(View.GONE);
    } else {
      activeSubTitle.setVisibility(View.VISIBLE);
      UIHelper.setLinkedText(activeSubTitle, updateDisplayText(subTitle), VpnSetupWizardActivity.this);
    }
    return activeSubTitle;
  }

  /**
   * Returns true when no VPN is running; when VpnDetector reports another VPN it returns false.
   */
  public static boolean shouldShowVpnPrompt(final Context context, final PreferenceApi oSharedPrefs) {
    boolean shouldShow;

    try {
      shouldShow = !VpnDetector.isVpnRunning(context, oSharedPrefs);
    } catch (OtherVpnRunningException vpnException) {
      shouldShow = false;
      LOGGER.debug("WIZ: Another VPN is running", vpnException);
    }

    return shouldShow;
  }

  /**
   * Static, so it can be checked before the activity builds any UI; onCreate uses it to skip the
   * wizard entirely.
   */
  public static boolean shouldShowWizard(final Context context, final CacheService2 cacheService2, final PreferenceApi oSharedPrefs) {
    final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
    final SetupWizardConfig setupWizardConfig = globalConfig.getSetupWizardConfig();

    // if we have no steps at all - do not show wizard
    if (setupWizardConfig.getSteps().size() <= 0) {
      return false;
    }

    boolean showWizard;

    boolean hasWifiStep = setupWizardConfig.isSetupStep(SetupStepConfig.SetupWizardStepAction.PROMPT_WIFI);
    boolean isFeatureEnabled = !globalConfig.getFeature().isSecureEnabled();
    boolean isNetworkAvailable = NetworkUtils2.isNetworkAvailable(context);
    boolean isWifiStatusIgnored = oSharedPrefs.getBoolean(PrefKey.SETUP_WIFI_STATE_IGNORED);

    // hasBondStep and isFeatureEnabled are the inverses of the config's bond and secure flags, as
    // used in the wifi clause below.
    boolean hasBondStep = !globalConfig.getFeature().isBondEnabled();
    boolean hasOptInStep = (setupWizardConfig.isOptInRequired() && !oSharedPrefs.getBoolean(PrefKey.OPTIMIZE_OPTED_IN));
    boolean hasCompletedSetupWizard = AbstractSetupWizard.isWizardCompleted2(oSharedPrefs);
    boolean hasActiveLicense = LicenseHelper.isFeatureAvailable(oSharedPrefs, null);
    boolean hasPurchaseStep = setupWizardConfig.isActiveLicenseRequired();

    // True when no VPN is running, per shouldShowVpnPrompt.
    final boolean hasDeniedVpn = shouldShowVpnPrompt(context, oSharedPrefs);

    final boolean promptVpnComplete = AbstractSetupWizard.isWizardCompleted2(oSharedPrefs);
    LOGGER.warn("WIZ: shouldShowVpnPrompt={}", hasDeniedVpn);

    // For example, with the wizard completed, opt-in required but not yet given, an active license
    // required and none active, the first group is true but the second is false, so the wizard is
    // not shown.
    showWizard = (
        // wizard not completed yet
        !hasCompletedSetupWizard ||
        // vpn prompt still needs to be shown
        (hasDeniedVpn && !promptVpnComplete) ||
        // wifi step configured, a feature disabled, no network and wifi status not ignored
        (hasWifiStep &&
            (!isFeatureEnabled || !hasBondStep) &&
            !isNetworkAvailable && !isWifiStatusIgnored) ||
        // if mmc has required opt-in
        hasOptInStep)
        &&
        // an active license is required only when the config demands it
        (!hasPurchaseStep || (hasPurchaseStep && hasActiveLicense));


    return showWizard;
  }

  /**
   * With no cancel dialog configured the VPN step is cancelled at once.
   */
  private void showCancelVpnPrompt(final SetupStepConfig setupStepConfig) {
    final SimpleDialogConfig cancelDialogConfig = setupStepConfig.getCancelDialogConfig();

    if (cancelDialogConfig == null) {
      onCancelVpnStepConfirm();
      return;
    }

    String title = uiHelper.translate(cancelDialogConfig.getTitle());
    String message = uiHelper.translate(cancelDialogConfig.getBody());
    String negativeText = uiHelper.translate(cancelDialogConfig.getBtnText());
    String positiveText = uiHelper.translate(cancelDialogConfig.getBtn2Text());

    Builder dialogBuilder = new Builder(this);

    // The dialog's positive button, labelled with getBtnText, confirms the cancel; the negative
    // button, labelled with getBtn2Text, only closes the dialog.
    dialogBuilder
        .setTitle(UIHelper.toHtml(title))
        .setMessage(message)
        .setNegativeButton(positiveText, (dialog, which) -> {
          // Do nothing
        })
        .setPositiveButton(negativeText, (dialog, which) -> {
          onCancelVpnStepConfirm();
        })
        .setCancelable(false)
        .show();
  }

  private void showLicenseLoadingErrorDialog() {
    runOnUiThread(() -> {
      // Retry reloads the product holder, whose callbacks redisplay the step; the dialog can be
      // dismissed only when moboSharedPrefs.isReady() is true.
      Builder dialogBuilder = new Builder(VpnSetupWizardActivity.this);
      dialogBuilder
          .setTitle(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.subscriptionLicenseNotFoundTitle)))
          .setMessage(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.subscriptionLicenseNotFoundMessage)))
          .setPositiveButton(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.subscriptionRetry.name())), (dialog, which) -> {
            dialog.dismiss();
            setupWizard.loadProductHolder(VpnSetupWizardActivity.this);
          })
          .setCancelable(moboSharedPrefs.isReady());
      AlertDialog dialog = dialogBuilder.create();
      dialog.show();
    });
  }

  /**
   * Stores the entered string under BILLING_TEST_MSISDN; displayCurrentStep shows it for steps
   * with showTestMsisdnDialog.
   */
  private void showMsisdnEntryDialog() {
    Builder alert = new Builder(VpnSetupWizardActivity.this);

    alert.setTitle("TEST BUILD - NOT FOR GA");
    alert.setMessage("Enter MSISDN to test against DOP NON-PROD enviornment");

    final EditText input = new EditText(VpnSetupWizardActivity.this);
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    alert.setView(input);

    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        String msisdn = input.getText().toString();
        moboSharedPrefs.setStringPref(PrefKey.BILLING_TEST_MSISDN, msisdn);
      }
    });

    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
      }
    });

    alert.show();
  }

  /**
   * Retry clears the validation failure in both the wizard and isUnableToValidateService before
   * reloading, so a later load error shows its own dialog again.
   */
  private void showServiceValidationFailDialog() {
    runOnUiThread(() -> {
      Builder dialogBuilder = new Builder(VpnSetupWizardActivity.this);
      dialogBuilder
          .setTitle(UIHelper.toHtml(uiHelper.translate(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.carrierNotSupportedTitle))))
          .setMessage(UIHelper.toHtml(uiHelper.translate(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.carrierNotSupportedDescription))))
          .setPositiveButton(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.subscriptionRetry.name())), (dialog, which) -> {
            LOGGER.warn("Retry from unableToValidate dialog");
            dialogDisplayer.showLoading();
            setupWizard.resetServiceValidation();
            isUnableToValidateService = false;
            setupWizard.loadProductHolder(VpnSetupWizardActivity.this);
          })
          .setCancelable(moboSharedPrefs.isReady());
      AlertDialog dialog = dialogBuilder.create();
      dialog.show();
    });
  }

  /**
   * Shows an AlertDialog when the user attempts to cancel the setupWizard.
   * The negative button closes the wizard.
   */
  private void showStepCancelDialog() {
    // The positive button only closes the dialog, leaving the user on the current step.
    Builder dialogBuilder = new Builder(VpnSetupWizardActivity.this);
    dialogBuilder
        .setTitle(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizCancelTitle.name())))
        .setMessage(UIHelper.toHtml(uiHelper.translate(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizardCancelMessage.name()))))
        .setNegativeButton(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizCancelNegative.name())), (dialog, which) -> finish())
        .setPositiveButton(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizCancelPositive.name())), (dialog, which) -> {
        })
        .setCancelable(false)
        .show();
  }


  /**
   * Shows an AlertDialog when the user attempts to cancel the wifi step.
   * Provides the opportunity to either skip the step or to perform it again.
   */
  private void showWifiStepCancelDialog(final SetupStepConfig currentStep) {
    LOGGER.warn("WIZ: wifi prompt");
    Builder dialogBuilder = new Builder(VpnSetupWizardActivity.this);
    dialogBuilder
        .setTitle(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizCancelWifiTitle.name())))
        .setMessage(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizCancelWifiMessage.name())))
        .setNegativeButton(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizCancelWifiNegative.name())), (dialog, which) -> {
          // Marks wifi as ignored, which also removes the wifi condition from shouldShowWizard,
          // then skips to the next step.
          moboSharedPrefs.setBooleanPref(PrefKey.SETUP_WIFI_STATE_IGNORED, true);
          setupWizard.proceedToNextStep();
          displayCurrentStep();
        })
        .setPositiveButton(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizCancelWifiPosition.name())), (dialog, which) -> {
          // Runs the wifi step again with no callback and redisplays without waiting for its
          // result.
          setupWizard.performStep2(currentStep, null);
          displayCurrentStep();
        })
        .setCancelable(false)
        .show();
  }

  /**
   * Opens the step's sub-action with the current step as parent, so cancel and back return to it.
   */
  private void subActionButtonClicked(final SetupStepConfig currentStep) {
    SetupStepConfig nextStep = currentStep.getSubAction();

    if (nextStep == null) {
      throw new IllegalStateException("subAction is empty");
    }

    runOnUiThread(() -> displayStepOnThread(nextStep, currentStep));
  }

  /**
   * Translates the text with uiHelper and parses the result as HTML for display.
   */
  private Spanned updateDisplayText(String text) {
    final String updatedText = uiHelper.translate(text);
    return Html.fromHtml(updatedText);
  }

  /**
   * Shows the scroll arrow when the content is taller than the scroll view's inner space.
   */
  private void updateDownArrowVisibility() {
    boolean needToScroll = false;
    View child = scrollView.getChildAt(0);
    int childHeight = 0;
    if (child != null) {
      childHeight = child.getHeight();
      // For example, a scroll view 800 px high with 16 px top and bottom padding and an 850 px
      // child gives 800 < 882, so the arrow is shown.
      needToScroll = scrollView.getHeight() < childHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom();
    }
    setScrollDownArrowVisible(needToScroll);
  }

  /**
   * Styles the app bar; onCreate calls it once after the toolbar is set up.
   */
  public void customiseUI() {

    // apply style
    SetupStyler.applyAppBarStyle(appBarLayout);
  }

  @Override
  public int getLayoutId() {
    return LayoutRes.setup_wizard;
  }


  @Override
  public void injectDependencies() {
    ComponentProvider.INSTANCE.getComponent(getApplicationContext()).inject(this);
  }

  /**
   * Null until onCreate has built the wizard.
   */
  @Override
  public SetupWizard getSetupWizard() {
    return this.setupWizard;
  }

  // -------------------------------------------------------------------------------------//

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    LOGGER.debug("Wiz:Billing: onActivityResult requestCode={}, resultCode={}", requestCode, resultCode);

    // Only a successful subscribe result completes the purchase step; didPurchase keeps its value
    // when the result has no data.
    if (requestCode == REQUEST_CODE_SUBSCRIBE && resultCode == RESULT_OK) {
      // The extra falls back to the current value when absent.
      didPurchase = (data != null) ? data.getBooleanExtra("didPurchase", didPurchase) : didPurchase;
      completePurchaseStep();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Back returns from a sub-action first, then behaves like cancel on cancellable steps, and
   * otherwise closes or runs the default back handling.
   */
  @Override
  public void onBackPressed() {

    SetupStepConfig currentWizStep;

    try {
      currentWizStep = setupWizard.getCurrentStep();
    } catch (NotFoundException notFoundException) {
      currentWizStep = null;
    }

    // if we are showing a subAction, go back to the parent step
    if (isShowingSubAction) {
      // A sub-action returns to the wizard's current step, which is its parent.
      if (currentWizStep != null) {
        displayStep(currentWizStep);
      }
      return;
    }

    // if this step is cancellable, cancel from it instead
    if (currentWizStep != null && setupWizard.shouldShowCancel(currentWizStep, StringUtils.equals(subscriptionAction, "resubscribe"))) {
      // The click goes through the cancel listener, so back and the cancel link behave the same.
      cancelText.performClick();
      return;
    }

    // Without an active license the activity just finishes; with one, the base class handles back.
    if (!moboSharedPrefs.getBoolean(PrefKey.LICENSE_ACTIVE)) {
      finish();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Order matters: the dialog displayer exists before SetupWizard gets it, and setupWizard is
   * built before anything that uses it, including the early setupComplete path.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
    final SetupWizardConfig setupWizardConfig = globalConfig.getSetupWizardConfig();
    DeeplinkHandler deeplinkHandler = getDeeplinkHandler();

    // Created before the wizard so it can be passed to it through setDialogManager below.
    dialogDisplayer = new DialogDisplayer(this);

    setupWizard = new SetupWizard(
        setupWizardConfig,
        this.getApplicationContext(),
        moboSharedPrefs,
        eventBus,
        serviceManagerState,
        featureManager,
        authManager,
        deeplinkHandler,
        managedConfiguration,
        protectionStatusChangeListener,
        autoActivationHelper,
        productManagerFactory,
        requestPermissionResultHandlerFactory,
        mmcCommunications,
        jsonParser,
        uiHelper,
        managedConfigActivationHelper,
        analyticsManager);

    setupWizard.setDialogManager(dialogDisplayer);

    // Intent extras set the initial values and saved state, read next, overrides them after
    // recreation.
    Intent start = getIntent();
    if (start != null && start.hasExtra("action")) {
      subscriptionAction = start.getStringExtra("action");
      didPurchase = start.getBooleanExtra("didPurchase", didPurchase);
    }

    if (savedInstanceState != null) {
      subscriptionAction = savedInstanceState.getString("action", subscriptionAction);
      didPurchase = savedInstanceState.getBoolean("didPurchase", didPurchase);
    }

    // When no wizard is needed, setup completes at once and none of the views, receivers or
    // listeners below are set up.
    if (!shouldShowWizard(getApplicationContext(), serviceManagerState, moboSharedPrefs)) {
      LOGGER.warn("WIZ: already enabled, just launch activity");
      setupComplete();
    } else {

      LOGGER.warn("WIZ: should show wizard");

      appBarLayout = (AppBarLayout) findViewById(IdRes.appbar_layout);
      root = findViewById(IdRes.root);
      appBarLayout = (AppBarLayout) findViewById(IdRes.appbar_layout);

      title = findViewById(IdRes.setup_title);
      titleTopMargin = findViewById(IdRes.setup_title_top_margin);
      subtitle = findViewById(IdRes.setup_subtitle);
      subtitleAboveIcon = findViewById(IdRes.setup_subtitle_above_icon);
      button = findViewById(IdRes.setup_button);
      description = findViewById(IdRes.setup_description);
      descriptionBottom = findViewById(IdRes.setup_description_bottom);
      subtitleDescVertMarginView = findViewById(IdRes.setup_subtitle_desc_vert_margin);
      cancelText = findViewById(IdRes.setup_cancel_text);
      subActionButtonText = findViewById(IdRes.setup_sub_action);
      icon = findViewById(IdRes.setup_icon);
      iconFitWidth = findViewById(IdRes.setup_icon_fit_width);
      scrollView = findViewById(IdRes.scroll_view);
      downScrollArrow = findViewById(IdRes.scroll_down_arrow);
      downScrollArrowBackground = findViewById(IdRes.scroll_down_arrow_background_circle);

      inputForm = findViewById(IdRes.input_form);
      preferences = findViewById(IdRes.setup_preferences);

      purchaseHeader = findViewById(IdRes.purchase_header_text);
      purchaseRestore = findViewById(IdRes.purchase_restore);
      purchaseButtonHolder = findViewById(IdRes.purchase_button_holder);

      // Wifi state changes are forwarded to the wizard; states other than enabled and disabled are
      // ignored.
      IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
      wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
          if (state == WifiManager.WIFI_STATE_ENABLED) {
            LOGGER.warn("WIZ: WIFI state enabled");
            setupWizard.setWifiEnabled(true);
          } else if (state == WifiManager.WIFI_STATE_DISABLED) {
            setupWizard.setWifiEnabled(false);
          }
        }
      };

      BroadcastHelper.registerReceiver2(this, wifiReceiver, filter, true);

      setupWizard.registerListeners();
      // Preference changes arrive in onSharedPreferenceChanged, which can leave the wizard when a
      // disabling flag clears.
      PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

      toolbar = (Toolbar) findViewById(IdRes.toolbar);
      setSupportActionBar(toolbar);
      getSupportActionBar().setTitle(null);

      toolbarLogo = (ImageView) findViewById(IdRes.logo_image);
      toolbarBottomMargin = findViewById(IdRes.toolbar_bottom_margin);

      // A logo resource of -100 hides the toolbar, matching the check in displayStepOnThread.
      if (CacheFrontScreen.getLogoResource(clientContext) == -100) {
        toolbar.setVisibility(View.GONE);
      } else {
        toolbarLogo.setImageResource(CacheFrontScreen.getLogoResource(clientContext));
      }

      customiseUI();

      // Tapping the arrow scrolls down 500 px; the scroll listener below hides the arrow once the
      // bottom is reached.
      downScrollArrowBackground.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (scrollView == null) {
            return;
          }
          updateDownArrowVisibility();
          scrollView.smoothScrollBy(0, 500);
        }
      });

      scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
          View child = scrollView.getChildAt(0);
          if (child != null) {
            // The bottom counts as reached when the child's bottom is within the visible area; for
            // example, with height 800 and scrollY 200, a child bottom of 1000 gives 1000 <= 1000,
            // which hides the arrow.
            boolean atBottom = (child.getBottom() <= (scrollView.getHeight() + scrollView.getScrollY()));
            setScrollDownArrowVisible(!atBottom);
          }
        }
      });
    }
  }

  /**
   * Pairs with the registrations made in onCreate.
   */
  @Override
  public void onDestroy() {

    LOGGER.warn("Wizard: onDestroy");
    serviceManagerState.setPreference(getClass().getSimpleName(), false);

    // If any unregister call throws (onCreate registers nothing when it skips the wizard), the
    // error is logged and super.onDestroy still runs.
    try {
      BroadcastHelper.unregisterReceiver2(this, wifiReceiver);
      setupWizard.unregisterListeners();
      PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    } catch (Exception ex) {
      LOGGER.warn("WIZ: setup wizard registration error: {}", ex.getMessage());
    }

    super.onDestroy();
  }

  /**
   * Clears the per-class flag that onResume sets, as onStop and onDestroy also do.
   */
  @Override
  public void onPause() {
    serviceManagerState.setPreference(getClass().getSimpleName(), false);
    LOGGER.info("Wizard: onPause");
    super.onPause();
  }

  /**
   * Hides loading first; the retry dialog is skipped when a service validation failure already has
   * a dialog open.
   */
  @Override
  public void onProductHolderLoadError(Exception error) {

    LOGGER.error("Wiz:Billing: hideLoading onProductHolderLoadError, showPurchaseErrorDialog: {}", error.getMessage());

    dialogDisplayer.hideLoading();
    if (!isUnableToValidateService) {
      showLicenseLoadingErrorDialog();
    }
  }

  /**
   * A load result redisplays the current step, which now has products and renders purchase
   * buttons.
   */
  @Override
  public void onProductHolderLoaded(final ProductHolder productHolder) {

    LOGGER.warn("Wiz:Billing: onProductHolderLoaded has productHolder={}", productHolder != null);

    // canContinue comes from the base class; when it returns false the result is ignored.
    if (!canContinue()) {
      LOGGER.warn("Wiz:Billing: onProductHolderLoaded cannot continue");
      return;
    }

    LOGGER.warn("hideLoading: productHolder loaded");
    dialogDisplayer.hideLoading();

    // An active license redisplays the step without needing products.
    if (moboSharedPrefs.getBoolean(PrefKey.LICENSE_ACTIVE)) {
      LOGGER.warn("Wiz:Billing: onProductHolderLoaded has active license");
      displayCurrentStep();
    } else if (productHolder.getProducts().isEmpty()) {
      // An empty product list is handled as a load error, which offers a retry.
      LOGGER.warn("Wiz:Billing: onProductHolderLoaded isEmpty");
      onProductHolderLoadError(new NotFoundException());
    } else {
      displayCurrentStep();
    }
  }

  /**
   * Restores the same keys that onSaveInstanceState writes.
   */
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    didPurchase = savedInstanceState.getBoolean("didPurchase", didPurchase);
    subscriptionAction = savedInstanceState.getString("action", subscriptionAction);
  }

  @Override
  public void onResume() {
    super.onResume();

    LOGGER.info("Wizard: onResume");

    // Marks this activity as shown under its class name; onPause, onStop and onDestroy set it back
    // to false.
    serviceManagerState.setPreference(getClass().getSimpleName(), true);

    // The main UI launch below is also skipped while auto-activation is pending.
    if (!setupWizard.isAutoActivationPending()) {
      // no wizard step is shown while an auto-activation is pending
      displayCurrentStep();
      // displayCurrentStep already completes and launches when no steps remain; isMainUILaunched
      // then stops this second launch. Otherwise launch needs no activation email recipients or an
      // email already sent.
      if (!isMainUILaunched &&
          setupWizard.isWizardComplete() &&
          (MoboConfigInstance.get().getGlobal().getActivationEmailConfig().getRecipients().length == 0 || moboSharedPrefs.getBoolean(PrefKey.ACTIVATION_EMAIL_SENT))) {
        launchMainUI();
      }
    }
  }

  /**
   * Saved keys are read back in onCreate and onRestoreInstanceState.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean("didPurchase", didPurchase);
    outState.putString("action", subscriptionAction);
  }

  /**
   * Preference changes are handled only for disabling flags.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    LOGGER.warn("WIZ: SetupActivity share pref: {}", key);

    // When a disabling flag changes and none is left set, the wizard leaves for the main UI.
    if (MmcContext.isDisablingFlag(PrefKey.fromName(key))) {
      if (!MmcContext.hasDisablingFlag(moboSharedPrefs)) {
        LOGGER.warn("WIZ: DISABLED, move on!!");
        launchMainUI();
      }
    }
  }

  @Override
  public void onStop() {

    LOGGER.info("Wizard: onStop");
    serviceManagerState.setPreference(getClass().getSimpleName(), false);
    super.onStop();
  }

  /**
   * Only error and invalidMsisdn are logged; the flag set here keeps the license error dialog from
   * also showing.
   */
  @Override
  public void unableToValidateService(
      String error,
      String invalidMsisdn,
      String carrierName) {
    LOGGER.error("Wiz:Billing: unableToValidateService, errorDescription={}, errorCode={}",
        error, invalidMsisdn);
    isUnableToValidateService = true;
    dialogDisplayer.hideLoading();
    showServiceValidationFailDialog();
  }

  /**
   * Package-private because PerformStepCallback calls it with a parent step, which is then shown
   * as a top-level step. A null argument means the wizard's current step.
   */
  final void displayCurrentStep(SetupStepConfig step) {
    if (step == null) {
      try {
        step = setupWizard.getCurrentStep();
      } catch (NotFoundException notFound) {
        step = null;
      }
    }

    // The test dialog opens before the completion check, so it can appear even when setup
    // completes right after.
    if (step != null && step.isShowTestMsisdnDialog()) {
      showMsisdnEntryDialog();
    }
    LOGGER.warn("WIZ: displayCurrentStep {}", step);

    // nothing left to show: finish the setup
    if (setupWizard.isWizardComplete() || step == null) {
      // A missing step also ends the wizard, logged as an error because setup may not be complete.
      if (step == null) {
        LOGGER.error("Bypassing setup while incomplete");
      } else {
        LOGGER.warn("WIZ: displayCurrentStep setupComplete");
      }
      setupComplete();
      return;
    }

    // remember that the wizard has been shown
    if (!moboSharedPrefs.getBoolean(PrefKey.SETUP_WIZARD_SHOWN)) {
      // Written only once, on the first step shown.
      moboSharedPrefs.setBooleanPref(PrefKey.SETUP_WIZARD_SHOWN, true);
    }

    // Rendering is posted to the UI thread, so this can be called from callbacks on other threads.
    displayStep(step);
  }

  @Override
  public SetupWizardPresenter createPresenter() {
    return new SetupWizardPresenter();
  }

  @Override
  public void setBackgroundColor(String backgroundColor) {

  }
}
