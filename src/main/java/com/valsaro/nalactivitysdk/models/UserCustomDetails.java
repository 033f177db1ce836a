/*
 * Carries the custom texts and not-me settings for a login screen and moves them across Android
 * components as a Parcelable. The main constructor first fills every header text with an empty
 * builder, then keeps each argument that is not null. The Parcel constructor and writeToParcel
 * mirror each other field by field, using TextUtils so that text styling Android can parcel is
 * kept.
 */
package com.valsaro.nalactivitysdk.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

public class UserCustomDetails implements Parcelable {

    /**
     * Builders are stored by reference, not copied, so changes a caller makes after construction
     * show up here.
     */
    public SpannableStringBuilder headerText;
    public SpannableStringBuilder defaultReturnHeaderText;
    public SpannableStringBuilder returnHeaderText;
    public boolean customNotMe;
    public String customName;

    public UserNotMeCustomNal userNotMeCustomNal;

    public SpannableStringBuilder ctaPaymentText;
    public SpannableStringBuilder skipLoginLinkText;
    public SpannableStringBuilder payAsGuestText;

    /**
     * A null argument keeps the default: header texts fall back to the shared empty builder, and
     * the three button texts stay null. For example, passing null, x, null, "A", true and nulls
     * elsewhere has these results: headerText and returnHeaderText are the same empty builder,
     * defaultReturnHeaderText is x, customName is "A", customNotMe is true, and userNotMeCustomNal
     * wraps the empty builder.
     */
    public UserCustomDetails(SpannableStringBuilder headerText, SpannableStringBuilder defaultReturnHeaderText, SpannableStringBuilder returnHeaderText, String customName, Boolean customNotMe, UserNotMeCustomNal userNotMeCustomNal, SpannableStringBuilder ctaPaymentText, SpannableStringBuilder skipLoginLinkText, SpannableStringBuilder payAsGuestText) {
        // one empty builder is shared by all default texts
        SpannableStringBuilder emptyText = new SpannableStringBuilder("");
        // Because the builder is shared, appending to one default text also changes every other
        // field still holding it, including the one inside the default UserNotMeCustomNal.
        this.headerText = emptyText;
        this.defaultReturnHeaderText = emptyText;
        this.returnHeaderText = emptyText;
        this.customNotMe = false;
        this.customName = customName;
        this.userNotMeCustomNal = new UserNotMeCustomNal(emptyText);


        if (!(headerText == null))
            this.headerText = headerText;
        if (!(defaultReturnHeaderText == null))
            this.defaultReturnHeaderText = defaultReturnHeaderText;
        if (!(returnHeaderText == null))
            this.returnHeaderText = returnHeaderText;
        // customNotMe is a Boolean that is unboxed here, so passing null throws a
        // NullPointerException. Passing false leaves the field at false.
        if (customNotMe == true)
            this.customNotMe = customNotMe;
        if (!(customName == null))
            this.customName = customName;
        if (!(userNotMeCustomNal == null))
            this.userNotMeCustomNal = userNotMeCustomNal;
        if (!(ctaPaymentText == null))
            this.ctaPaymentText = ctaPaymentText;
        if (!(skipLoginLinkText == null))
            this.skipLoginLinkText = skipLoginLinkText;
        if (!(payAsGuestText == null))
            this.payAsGuestText = payAsGuestText;

    }


    public UserCustomDetails(Parcel in) {
        // After a parcel round trip every header text becomes a new builder. TextUtils writes null,
        // so null ctaPaymentText, skipLoginLinkText or payAsGuestText are read back as null.
        headerText = new SpannableStringBuilder(android.text.TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in));
        defaultReturnHeaderText = new SpannableStringBuilder(android.text.TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in));
        returnHeaderText = new SpannableStringBuilder(android.text.TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in));
        // The read order must match writeToParcel exactly: three header texts, the flag byte, the
        // name, the nested object, then the three button texts.
        customNotMe = in.readByte() != 0;
        // readString returns null when null was written, so a missing name survives the round
        // trip.
        customName = in.readString();
        userNotMeCustomNal = in.readParcelable(UserNotMeCustomNal.class.getClassLoader());
        ctaPaymentText = readText(in);
        skipLoginLinkText = readText(in);
        payAsGuestText = readText(in);
    }

    /**
     * Copies the parcelled CharSequence into a new builder, so the field keeps its
     * SpannableStringBuilder type.
     */
    private static SpannableStringBuilder readText(Parcel in) {
        CharSequence text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        return text == null ? null : new SpannableStringBuilder(text);
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to size arrays.
     */
    public static final Creator<UserCustomDetails> CREATOR = new Creator<UserCustomDetails>() {
        @Override
        public UserCustomDetails createFromParcel(Parcel in) {
            return new UserCustomDetails(in);
        }

        @Override
        public UserCustomDetails[] newArray(int size) {
            return new UserCustomDetails[size];
        }
    };

    public SpannableStringBuilder getCtaPaymentText() {
        return ctaPaymentText;
    }

    public String getCustomName() {
        return customName;
    }

    public SpannableStringBuilder getDefaultReturnHeaderText() {
        return defaultReturnHeaderText;
    }

    public SpannableStringBuilder getHeaderText() {
        return headerText;
    }

    public SpannableStringBuilder getPayAsGuestText() {
        return payAsGuestText;
    }

    public SpannableStringBuilder getReturnHeaderText() {
        return returnHeaderText;
    }

    public SpannableStringBuilder getSkipLoginLinkText() {
        return skipLoginLinkText;
    }

    public UserNotMeCustomNal getUserNotMeCustomNal() {
        return userNotMeCustomNal;
    }

    public boolean isCustomNotMe() {
        return customNotMe;
    }

    public void setCtaPaymentText(SpannableStringBuilder ctaPaymentText) {
        this.ctaPaymentText = ctaPaymentText;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setCustomNotMe(boolean customNotMe) {
        this.customNotMe = customNotMe;
    }

    public void setDefaultReturnHeaderText(SpannableStringBuilder defaultReturnHeaderText) {
        this.defaultReturnHeaderText = defaultReturnHeaderText;
    }

    public void setHeaderText(SpannableStringBuilder headerText) {
        this.headerText = headerText;
    }

    public void setPayAsGuestText(SpannableStringBuilder payAsGuestText) {
        this.payAsGuestText = payAsGuestText;
    }

    public void setReturnHeaderText(SpannableStringBuilder returnHeaderText) {
        this.returnHeaderText = returnHeaderText;
    }

    public void setSkipLoginLinkText(SpannableStringBuilder skipLoginLinkText) {
        this.skipLoginLinkText = skipLoginLinkText;
    }

    public void setUserNotMeCustomNal(UserNotMeCustomNal userNotMeCustomNal) {
        this.userNotMeCustomNal = userNotMeCustomNal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // TextUtils writes the characters together with any parcelable spans. The
        // CHAR_SEQUENCE_CREATOR reads in the Parcel constructor must consume them in this same
        // order.
        android.text.TextUtils.writeToParcel(headerText, dest, flags);
        android.text.TextUtils.writeToParcel(defaultReturnHeaderText, dest, flags);
        android.text.TextUtils.writeToParcel(returnHeaderText, dest, flags);
        // Booleans take one byte, 1 or 0, matching the != 0 test on read.
        dest.writeByte((byte) (customNotMe ? 1 : 0));
        dest.writeString(customName);
        // Null is allowed here; readParcelable then returns null.
        dest.writeParcelable(userNotMeCustomNal, flags);
        android.text.TextUtils.writeToParcel(ctaPaymentText, dest, flags);
        android.text.TextUtils.writeToParcel(skipLoginLinkText, dest, flags);
        android.text.TextUtils.writeToParcel(payAsGuestText, dest, flags);
    }
}
