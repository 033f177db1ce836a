package app.auth

import androidx.lifecycle.Observer

/**
 * LiveData observer that hands each new value to the given function.
 */
class ObserverAdapter<T>(private val onValue: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        onValue(value)
    }
}
