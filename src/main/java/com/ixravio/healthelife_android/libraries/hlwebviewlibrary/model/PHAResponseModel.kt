/*
 * Holds an optional list of sections, which may itself be null.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

data class PHAResponseModel(val phaResponseSections: List<PHAResponseSection>?)
