/*
 * Holds a user id, org value and mobile access token; each may be null.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

data class BelnovelUser(val belnovelUserId: String?,
                       val belnovelOrg: String?,
                       val belnovelMobileAccessToken: String?)
