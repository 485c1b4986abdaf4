/*
 * Holds one section's status as a nullable string, with no fixed values enforced.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

data class PHAResponseSection(val status: String?)
