package com.valsaro.nalactivitysdk.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

/**
 * The caller's own header text for the sign-in screen when the user taps "not me"
 * (part of UserCustomDetails).
 */
public class UserNotMeCustomNal implements Parcelable {
    private SpannableStringBuilder headerTextNotMe;

    public UserNotMeCustomNal(SpannableStringBuilder headerTextNotMe) {
        this.headerTextNotMe = headerTextNotMe;
    }

    protected UserNotMeCustomNal(Parcel in) {
        CharSequence text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        this.headerTextNotMe = new SpannableStringBuilder(text == null ? "" : text);
    }

    public SpannableStringBuilder getHeaderTextNotMe() {
        return headerTextNotMe;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        TextUtils.writeToParcel(headerTextNotMe, dest, flags);
    }

    public static final Creator<UserNotMeCustomNal> CREATOR = new Creator<UserNotMeCustomNal>() {
        @Override
        public UserNotMeCustomNal createFromParcel(Parcel in) {
            return new UserNotMeCustomNal(in);
        }

        @Override
        public UserNotMeCustomNal[] newArray(int size) {
            return new UserNotMeCustomNal[size];
        }
    };
}
