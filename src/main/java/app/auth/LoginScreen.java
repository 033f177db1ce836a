package app.auth;

import android.text.SpannableStringBuilder;

/**
 * Screen callbacks the login flow uses to set texts and toggle the visibility of login options.
 */
public interface LoginScreen {
    void enableUserid(boolean z);

    void setDefaultReturnHeaderText(String str, SpannableStringBuilder spannableStringBuilder);

    void setHeaderText(SpannableStringBuilder spannableStringBuilder);

    void setPayAsGuestLinkText(SpannableStringBuilder spannableStringBuilder);

    void setReturnHeaderText(SpannableStringBuilder spannableStringBuilder);

    void setSignInReturnText();

    void setSkipLoginLinkText(SpannableStringBuilder spannableStringBuilder);

    void setUnauthorizedPaymentText(SpannableStringBuilder spannableStringBuilder);

    void setUserID(String str);

    void showBackButton(boolean z);

    void showEmailSignupFlow(boolean z);

    void showKlmi(boolean z);

    void showNotme(boolean z, String str);

    void showPayAsGuestFlow(boolean z);

    void showSignup(boolean z);

    void showSkip(boolean z);

    void showUserid(boolean z);
}
