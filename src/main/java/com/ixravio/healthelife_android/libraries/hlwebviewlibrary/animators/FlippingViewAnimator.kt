/*
 * Flips the view half a turn about its vertical axis while briefly squashing it vertically, run
 * through the base class's guarded animate().
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.LinearInterpolator

class FlippingViewAnimator(view: View) : BasicViewAnimator(view) {

    override fun animateInternal() {
        // Only an end value is given, so each run adds 180 degrees to the current angle: from 180
        // it goes to 360, not back to 0.
        val rotateAnimator = ObjectAnimator.ofFloat(view, PROPERTY_ROTATION_Y, view.rotationY + 180).apply {
            interpolator = LinearInterpolator()
        }
        val scaleAnimator = ObjectAnimator.ofFloat(view, PROPERTY_SCALE_Y, 1f, 0.75f, 1f).apply {
            interpolator = LinearInterpolator()
        }
        val animatorSet = AnimatorSet().apply {
            setDuration(this@FlippingViewAnimator.duration)
            playTogether(rotateAnimator, scaleAnimator)
        }

        animatorSet.start()
    }
}
