package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces

/**
 * Interface class holding the callback made once the portal's session cookie is seen.
 */
interface HLCloudSessionCookieListener {
        /**
         * Carries no cookie value, only the fact that a session exists.
         */
        fun onCloudSessionFound()
}
