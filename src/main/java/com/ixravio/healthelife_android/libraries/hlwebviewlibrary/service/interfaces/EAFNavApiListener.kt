package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNav

/**
 * Interface class holding the onEAFServiceCallSuccess() and onEAFServiceCallFailure() callbacks.
 */
interface EAFNavApiListener {
        /**
         * Receives the navigation once it has been stored in the preferences.
         */
        fun onEAFServiceCallSuccess(eafNav: EAFNav)

        /**
         * Called without detail, so the listener cannot tell why the navigation call failed.
         */
        fun onEAFServiceCallFailure()
}
