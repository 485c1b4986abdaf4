/*
 * Wraps a private MutableLiveData so callers can only push events or observe them for a lifecycle.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

class EventEmitter<T : Any?> {

    private val liveData: MutableLiveData<T> = MutableLiveData()

    fun emit(event: T) {
        // LiveData requires this on the main thread; emitViaPost may coalesce rapid posts.
        liveData.value = event
    }

    fun emitViaPost(event: T) {
        liveData.postValue(event)
    }

    fun observe(lifecycleOwner: LifecycleOwner, block: T.() -> Unit) {
        liveData.observe(lifecycleOwner) { it.block() }
    }
}
