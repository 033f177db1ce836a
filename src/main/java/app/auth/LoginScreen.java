/*
 * Contract for a login screen that lets calling code show or hide its controls (user id, back
 * button, sign-up, email sign-up, skip, pay-as-guest, not-me) and set its header, return and link
 * texts. Most of these texts arrive as styled SpannableStringBuilder values; setSignInReturnText
 * takes no argument.
 */
package app.auth;

import android.text.SpannableStringBuilder;

public interface LoginScreen {
    void enableUserid(boolean enable);

    void setDefaultReturnHeaderText(String displayName, SpannableStringBuilder spannableStringBuilder);

    void setHeaderText(SpannableStringBuilder spannableStringBuilder);

    void setPayAsGuestLinkText(SpannableStringBuilder spannableStringBuilder);

    void setReturnHeaderText(SpannableStringBuilder spannableStringBuilder);

    void setSignInReturnText();

    void setSkipLoginLinkText(SpannableStringBuilder spannableStringBuilder);

    void setUnauthorizedPaymentText(SpannableStringBuilder spannableStringBuilder);

    void setUserID(String userId);

    void showBackButton(boolean visible);

    void showEmailSignupFlow(boolean visible);

    void showKlmi(boolean visible);

    void showNotme(boolean notMe, String displayName);

    void showPayAsGuestFlow(boolean visible);

    void showSignup(boolean visible);

    void showSkip(boolean visible);

    void showUserid(boolean visible);
}
