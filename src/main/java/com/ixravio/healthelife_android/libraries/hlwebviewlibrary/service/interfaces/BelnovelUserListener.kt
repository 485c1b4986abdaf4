package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.BelnovelUser

/**
 * Interface class holding the Belnovel user lookup callbacks.
 */
interface BelnovelUserListener {
        fun onBelnovelUserServiceCallSuccess(belnovelUser: BelnovelUser)

        /**
         * No error detail is passed, so callers only learn that the lookup failed.
         */
        fun onBelnovelUserServiceCallFailure()
}
