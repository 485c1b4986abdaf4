/*
 * Pairs the primary and profile navigation item lists; unlike its neighbours it is not Parcelable.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

data class EAFNav(
    val primaryNav: List<EAFNavItems>,
    val profileNav: List<EAFNavItems>
) {

}
