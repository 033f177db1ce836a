/*
 * Rebuilds an AuthSelectionItem from a Parcel by reading two strings in the order they were
 * written; a null in either slot throws.
 */
package app.auth

import android.os.Parcel
import android.os.Parcelable
import com.valsaro.actions.domain.model.AuthSelectionItem

/**
 * AuthSelectionItem object creator
 */
class AuthSelectionItemCreator :
    Parcelable.Creator<AuthSelectionItem> {
    override fun createFromParcel(source: Parcel): AuthSelectionItem {
        return AuthSelectionItem(
            source.readString()!!, source.readString()!!
        )
    }

    override fun newArray(size: Int): Array<AuthSelectionItem?> {
        return arrayOfNulls(size)
    }
}
