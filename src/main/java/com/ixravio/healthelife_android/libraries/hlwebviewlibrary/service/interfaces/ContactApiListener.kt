package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList

/**
 * Interface class holding the contacts api callbacks.
 */
interface ContactApiListener {
        /**
         * Context used to read the session and portal settings for the call.
         */
        fun getListenerContext(): Context

        fun onContactApiCallSuccess(contactList: ContactList)

        /**
         * Carries no cause, so the listener cannot tell one failure from another.
         */
        fun onContactApiCallFailure()
}
