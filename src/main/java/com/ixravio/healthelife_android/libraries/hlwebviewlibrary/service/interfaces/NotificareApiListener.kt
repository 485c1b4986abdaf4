package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareResponse

/**
 * Interface class holding the notification count api callbacks.
 */
interface NotificareApiListener {
        fun onNotificareCallSuccess(response: NotificareResponse)

        /**
         * No cause is passed; a failed count call looks the same whatever went wrong.
         */
        fun onNotificareCallFailure()
}
