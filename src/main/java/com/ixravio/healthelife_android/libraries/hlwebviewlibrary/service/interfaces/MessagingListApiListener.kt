package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList

/**
 * Interface class holding the callbacks of the message box (inbox, sent, trash) api calls.
 */
interface MessagingListApiListener {
        /**
         * Context used to read the session and portal settings for the call.
         */
        fun getListenerContext(): Context

        /**
         * One callback serves inbox, sent and trash, so the listener must know which box it asked
         * for.
         */
        fun onListApiCallSuccess(messageList: MessageList)

        fun onListApiCallFailure()
}
