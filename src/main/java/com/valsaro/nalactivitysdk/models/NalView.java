/*
 * Holds display switches and optional custom texts for a login screen, and carries them between
 * Android components as a Parcelable. Values come from the constructors or setters. writeToParcel
 * flattens them, and CREATOR rebuilds them through the Parcel constructor, which must read fields
 * in exactly the order they were written.
 */
package com.valsaro.nalactivitysdk.models;

import android.os.Parcel;
import android.os.Parcelable;

public class NalView implements Parcelable {

    /**
     * The field initializers are the defaults that the no-argument constructor keeps. The first
     * seven switches are on, the email signup, skip and pay-as-guest switches are off, and
     * userCustomDetails is null.
     */
    public boolean showKLMI = true;
    public boolean showUserId = true;
    public boolean showDefaultReturnHeaderText = true;
    public boolean showNotMe = true;
    public boolean showGetTmoidButton = true;
    public boolean showBackButton = true;
    public boolean showDefaultHint = true;
    public boolean showEmailSignupFlow = false;
    public boolean showSkip = false;
    public boolean showPayAsGuest = false;
    public UserCustomDetails userCustomDetails;

    /**
     * Copies every argument as given, so it replaces all defaults; userCustomDetails may be null.
     */
    public NalView(boolean showKLMI, boolean showUserId, boolean showDefaultReturnHeaderText, boolean showNotMe, boolean showGetTmoidButton, boolean showBackButton, boolean showDefaultHint, boolean showEmailSignupFlow, boolean showSkip, boolean showPayAsGuest, UserCustomDetails userCustomDetails) {
        this.showKLMI = showKLMI;
        this.showUserId = showUserId;
        this.showDefaultReturnHeaderText = showDefaultReturnHeaderText;
        this.showNotMe = showNotMe;
        this.showGetTmoidButton = showGetTmoidButton;
        this.showBackButton = showBackButton;
        this.userCustomDetails = userCustomDetails;
        this.showDefaultHint = showDefaultHint;
        this.showEmailSignupFlow = showEmailSignupFlow;
        this.showSkip = showSkip;
        this.showPayAsGuest = showPayAsGuest;
    }

    /**
     * Leaves every field at its initializer value.
     */
    public NalView() {
    }

    /**
     * Reads in writeToParcel order, with userCustomDetails between showBackButton and
     * showDefaultHint rather than last. Adding a field means changing both methods at the same
     * position. Any byte other than 0 becomes true.
     */
    public NalView(Parcel in) {
        showKLMI = in.readByte() != 0;
        showUserId = in.readByte() != 0;
        showDefaultReturnHeaderText = in.readByte() != 0;
        showNotMe = in.readByte() != 0;
        showGetTmoidButton = in.readByte() != 0;
        showBackButton = in.readByte() != 0;
        // Uses the UserCustomDetails class loader so the nested Parcelable can be found. A null
        // written by writeParcelable comes back as null.
        userCustomDetails = in.readParcelable(UserCustomDetails.class.getClassLoader());
        showDefaultHint = in.readByte() != 0;
        showEmailSignupFlow = in.readByte() != 0;
        showSkip = in.readByte() != 0;
        showPayAsGuest = in.readByte() != 0;
    }

    /**
     * Android calls this to rebuild a NalView from a Parcel and to size arrays of it.
     */
    public static final Creator<NalView> CREATOR = new Creator<NalView>() {
        @Override
        public NalView createFromParcel(Parcel in) {
            return new NalView(in);
        }

        @Override
        public NalView[] newArray(int size) {
            return new NalView[size];
        }
    };

    public UserCustomDetails getUserCustomDetails() {
        return userCustomDetails;
    }

    public boolean isShowBackButton() {
        return showBackButton;
    }

    public boolean isShowDefaultHint() {
        return showDefaultHint;
    }

    public boolean isShowDefaultReturnHeaderText() {
        return showDefaultReturnHeaderText;
    }

    public boolean isShowEmailSignupFlow() {
        return showEmailSignupFlow;
    }

    public boolean isShowGetTmoidButton() {
        return showGetTmoidButton;
    }

    public boolean isShowKLMI() {
        return showKLMI;
    }

    public boolean isShowNotMe() {
        return showNotMe;
    }

    public boolean isShowPayAsGuest() {
        return showPayAsGuest;
    }

    public boolean isShowSkip() {
        return showSkip;
    }

    public boolean isShowUserId() {
        return showUserId;
    }

    public void setShowBackButton(boolean showBackButton) {
        this.showBackButton = showBackButton;
    }

    public void setShowDefaultHint(boolean showDefaultHint) {
        this.showDefaultHint = showDefaultHint;
    }

    public void setShowDefaultReturnHeaderText(boolean showDefaultReturnHeaderText) {
        this.showDefaultReturnHeaderText = showDefaultReturnHeaderText;
    }

    public void setShowEmailSignupFlow(boolean showEmailSignupFlow) {
        this.showEmailSignupFlow = showEmailSignupFlow;
    }

    public void setShowGetTmoidButton(boolean showGetTmoidButton) {
        this.showGetTmoidButton = showGetTmoidButton;
    }

    public void setShowKLMI(boolean showKLMI) {
        this.showKLMI = showKLMI;
    }

    public void setShowNotMe(boolean showNotMe) {
        this.showNotMe = showNotMe;
    }

    public void setShowPayAsGuest(boolean showPayAsGuest) {
        this.showPayAsGuest = showPayAsGuest;
    }

    public void setShowSkip(boolean showSkip) {
        this.showSkip = showSkip;
    }

    public void setShowUserId(boolean showUserId) {
        this.showUserId = showUserId;
    }

    public void setUserCustomDetails(UserCustomDetails userCustomDetails) {
        this.userCustomDetails = userCustomDetails;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean takes one byte, 1 for true and 0 for false. For example, the defaults write
        // 1 six times, then userCustomDetails, then 1, 0, 0, 0.
        dest.writeByte((byte) (showKLMI ? 1 : 0));
        dest.writeByte((byte) (showUserId ? 1 : 0));
        dest.writeByte((byte) (showDefaultReturnHeaderText ? 1 : 0));
        dest.writeByte((byte) (showNotMe ? 1 : 0));
        dest.writeByte((byte) (showGetTmoidButton ? 1 : 0));
        dest.writeByte((byte) (showBackButton ? 1 : 0));
        // The flags are passed on, so the nested object is written with the same options as this
        // one.
        dest.writeParcelable(userCustomDetails, flags);
        dest.writeByte((byte) (showDefaultHint ? 1 : 0));
        dest.writeByte((byte) (showEmailSignupFlow ? 1 : 0));
        dest.writeByte((byte) (showSkip ? 1 : 0));
        dest.writeByte((byte) (showPayAsGuest ? 1 : 0));
    }
}
