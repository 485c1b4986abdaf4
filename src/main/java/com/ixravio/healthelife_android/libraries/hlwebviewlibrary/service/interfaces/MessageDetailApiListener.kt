package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message

/**
 * Interface class holding the message detail api callbacks.
 */
interface MessageDetailApiListener {
        fun onMessageDetailApiCallSuccess(message: Message)

        /**
         * Carries no cause; the listener only learns the detail could not load.
         */
        fun onMessageDetailApiCallFailure()
}
