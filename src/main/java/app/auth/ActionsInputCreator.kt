/*
 * Rebuilds an ActionsInput from a Parcel in a fixed order: the nested ActionsData through its own
 * creator, then a count of headers, then that many key and value pairs, then one trailing nullable
 * string.
 */
package app.auth

import android.os.Parcel
import android.os.Parcelable
import com.valsaro.actions.domain.model.ActionsData
import com.valsaro.actions.domain.model.ActionsInput
import java.util.HashMap

/**
 * ActionsInput object creator
 */
class ActionsInputCreator : Parcelable.Creator<ActionsInput> {
    override fun createFromParcel(source: Parcel): ActionsInput {
        val actionsData = ActionsData.CREATOR.createFromParcel(source)
        val hdrlength = source.readInt()
        val headers = HashMap<String, String>(hdrlength)
        var i = 0
        while (i != hdrlength) {
            // Keys and values are read alternately. A null string in either slot throws, and a
            // repeated key overwrites the earlier value.
            headers[source.readString()!!] = source.readString()!!
            i++
        }
        return ActionsInput(
                actionsData, headers, source.readString()
        )
    }

    override fun newArray(size: Int): Array<ActionsInput?> {
        return arrayOfNulls(size)
    }
}
