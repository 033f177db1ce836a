/*
 * Builds and shows a branded confirmation dialog for a subscription choice and reports the user's
 * actions to a SecurityDialogListener. create inflates a custom title layout and a body layout and
 * fills them with text resolved through AppNotifications.resolveText. It styles the confirm button
 * from the global config, optionally shows a terms link and hides two body sections it does not
 * use. It then wires the confirm button, the decline link and dismissal to the listener and
 * returns the dialog already showing.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.main.web.WebViewActivity;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.resources3.ColorIds;
import app.resources3.IdRes;
import app.resources3.LayoutRes;
import app.resources3.StyleRes;

import styling.SetupStyler;

import app.activation.AppNotifications;

public abstract class SecurityDialogFactory {
	
	/**
	 * buttonBgColor and buttonTextColor are packed color ints, not resource ids. listener must be
	 * non-null, because every click and every dismissal calls it.
	 */
	public static Dialog create(final Context context, final String title, final String description, final int imageResId,
								final String confirmText, final int buttonBgColor, final int buttonTextColor, final String cancelText, final boolean isRoundButton, final UiHelper helper,
								final boolean showTerms, final SecurityDialogListener listener) {

		final LayoutInflater inflater = LayoutInflater.from(context);
		// Both views are inflated with no parent and are attached only through the AlertDialog
		// builder at the end.
		final View titleView = inflater.inflate(LayoutRes.add_security_dialog_title, null);
		final TextView titleTextView = (TextView) titleView.findViewById(IdRes.add_security_dialog_title_text);
		final ImageView titleIcon = (ImageView) titleView.findViewById(IdRes.add_security_dialog_title_icon);
		
		final View msgView = inflater.inflate(LayoutRes.add_security_dialog, null);
		final Button addButton = (Button) msgView.findViewById(IdRes.add_security_dialog_add_button);
		final TextView descriptionView = (TextView) msgView.findViewById(IdRes.add_security_dialog_description);
		final TextView declineButton = (TextView) msgView.findViewById(IdRes.add_security_dialog_decline_button);
		
		// title
		titleTextView.setText(AppNotifications.resolveText(title, helper));
		titleIcon.setImageResource(imageResId);
		
		// description 
		if (context instanceof Activity) {
			descriptionView.setText(UIHelper.toHtml(AppNotifications.resolveText(description, helper)));
			descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			descriptionView.setText(AppNotifications.resolveText(description, helper));
			descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		addButton.setText(AppNotifications.resolveText(confirmText, helper));
		SetupStyler.styleButton(MoboConfigInstance.get()
				.getGlobal(), addButton, buttonBgColor, buttonTextColor, isRoundButton);
		
		final TextView termsLink = (TextView) msgView.findViewById(IdRes.add_security_dialog_terms_and_conditions);
		if (showTerms) {
			final GlobalConfig globalConfig = MoboConfigInstance.get()
					.getGlobal();
			// The HTML-converted terms text is read back and wrapped in a SpannableString, so that
			// one UnderlineSpan can cover every character from 0 to its length.
			termsLink.setText(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.licenseTermsConditionsPolicy.name())));
			CharSequence text = termsLink.getText();
			SpannableString spannableString = new SpannableString(text);
			UnderlineSpan underlineSpan = new UnderlineSpan();
			// set the span extents to the length of the string 
			spannableString.setSpan(underlineSpan, 0, spannableString.length(), 0);
			// parseColor throws IllegalArgumentException if the branding hex string is malformed.
			termsLink.setTextColor(Color.parseColor(globalConfig.getBrandingConfig()
					.getHyperlinkTextColorHex()));
			termsLink.setText(spannableString, TextView.BufferType.SPANNABLE);
			termsLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opening the web view needs an Activity; from any other context the click
					// does nothing.
					if (view.getContext() instanceof Activity) {
						WebViewActivity.launch((Activity) view.getContext(), globalConfig.getExternalLinks()
																				  .getTermsAndConditions(), "");
					}
				}
			});
			termsLink.setVisibility(View.VISIBLE);
		} else {
			termsLink.setVisibility(View.GONE);
		}

		// cancelText is placed between underline tags without escaping, so any markup inside it is
		// parsed as well.
		declineButton.setText(Html.fromHtml("<u>" + cancelText + "</u>"));
		declineButton.setTextColor(buttonBgColor);
		// Padding is in pixels: 20 at the bottom and zero on the other sides.
		declineButton.setPadding(0, 0, 0, 20);

		// The checkbox section and the warning text of the shared layout are always hidden in this
		// dialog.
		msgView.findViewById(IdRes.add_security_dialog_checkbox_parent).setVisibility(View.GONE);
		((TextView)msgView.findViewById(IdRes.add_security_dialog_warnings_for_unsecured)).setVisibility(View.GONE);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPrimaryButtonClicked();
			}
		});
		// This gray replaces the buttonBgColor text color set above, so the decline link ends up
		// gray.
		declineButton.setTextColor(ContextCompat.getColor(context, ColorIds.gray_margin_color));
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDeclineClicked();
			}
		});

		// The theme wrapper applies the myDialog style. show() both displays the dialog and
		// returns it, and because the dialog is cancelable, pressing back also leads to
		// onDismissed.
		return new AlertDialog.Builder(new ContextThemeWrapper(context, StyleRes.myDialog))
				.setView(msgView)
				.setCustomTitle(titleView)
				.setCancelable(true)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Runs on every dismissal, including dismiss() calls made from the
						// listener's own click handlers.
						listener.onDismissed();
					}
				})
				.show();
	}
	
}
