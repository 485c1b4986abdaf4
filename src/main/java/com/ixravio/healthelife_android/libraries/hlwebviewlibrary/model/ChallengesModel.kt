/*
 * Wraps a list of ChallengeModel entries as its items.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

data class ChallengesModel(val items: List<ChallengeModel>) {

}
