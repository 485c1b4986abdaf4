/*
 * Holds an optional start and end date for one challenge.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import java.util.Date

data class ChallengeModel(val startsAt: Date?, val endsAt: Date?) {

}
