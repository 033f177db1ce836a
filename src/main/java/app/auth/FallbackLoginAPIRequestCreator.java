package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.valsaro.fallbackloginsdk.model.FallbackLoginAPIRequest;

/**
 * Parcelable creator of FallbackLoginAPIRequest (its CREATOR): reads a request back from a parcel.
 */
public final class FallbackLoginAPIRequestCreator implements Parcelable.Creator<FallbackLoginAPIRequest> {

    @Override
    public FallbackLoginAPIRequest createFromParcel(Parcel parcel) {
        return new FallbackLoginAPIRequest(parcel);
    }

    @Override
    public FallbackLoginAPIRequest[] newArray(int size) {
        return new FallbackLoginAPIRequest[size];
    }
}
