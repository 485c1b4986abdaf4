package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import android.animation.Animator
import android.animation.AnimatorSet

/**
 * Animator helpers called qualified from Kotlin
 */
object AnimatorExtension {

    /**
     * Combines two animators into one that plays them together
     */
    fun merge(first: Animator, second: Animator): Animator {
        // Both animators start at once, and the set ends when the longer one ends.
        return AnimatorSet().apply { playTogether(first, second) }
    }
}
