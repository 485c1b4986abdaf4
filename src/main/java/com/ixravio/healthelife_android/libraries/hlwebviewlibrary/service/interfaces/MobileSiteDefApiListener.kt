/*
 * Declares the callbacks that report a mobile site definition request: success delivers a
 * MobileSiteDefNav, and failure delivers nothing.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNav

/**
 * Interface class holding the onMobileSiteDefApiCallSuccess() and onMobileSiteDefApiCallFailure()
 * callbacks.
 *
 */
interface MobileSiteDefApiListener {
        fun onMobileSiteDefApiCallSuccess(mobileSiteDefNav: MobileSiteDefNav)
        /**
         * Takes no arguments, so an implementer can't tell one failure cause from another.
         */
        fun onMobileSiteDefApiCallFailure()
}
