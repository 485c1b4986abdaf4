package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A custom MutableLiveData class that only triggers it's observers once.
 * Useful for handling "events" in data, such as clicks, that only need to be handled once, instead
 * of triggering every time they reattach to the LiveData.
 */
class LiveDataEvent<T> : MutableLiveData<T>() {
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Each registration is wrapped, so removing the original observer will not match the
        // wrapper.
        super.observe(owner, SingleEventObserver(this, observer))
    }

    private class SingleEventObserver<T>(liveDataEvent: LiveDataEvent<in T>, private val observer: Observer<in T>) :
        Observer<T> {
        private var skipNext: Boolean = false

        init {
            // A value already present would be redelivered on attach; the first callback is
            // skipped so old events are not handled again.
            if (liveDataEvent.value != null) {
                skipNext = true
            }
        }

        override fun onChanged(t: T?) {
            if (skipNext) {
                skipNext = false
                return
            }
            observer.onChanged(t)
        }

    }
}
