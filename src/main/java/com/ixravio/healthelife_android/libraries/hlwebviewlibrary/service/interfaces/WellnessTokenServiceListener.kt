package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces

/**
 * Interface class holding the wellness session tokens, challenges and PHA callbacks.
 */
interface WellnessTokenServiceListener {
        /**
         * Receives the tokens keyed by the base url of the service each one is for.
         */
        fun onSessionTokensApiCallSuccess(webServicesTokens: HashMap<String, String>)

        /**
         * True when a challenge is running now.
         */
        fun onChallengesApiCallSuccess(challengeIsRunning: Boolean)

        /**
         * True when a section of the user's published PHA is not completed yet.
         */
        fun onPHAApiCallSuccess(phaIsIncomplete: Boolean)
}
