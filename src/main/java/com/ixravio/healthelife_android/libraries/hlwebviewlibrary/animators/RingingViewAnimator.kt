package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.LinearInterpolator

class RingingViewAnimator(view: View) : BasicViewAnimator(view) {

    override fun animateInternal() {
        // Swings the view from side to side with a shrinking angle, like a ringing bell, and ends
        // upright.
        ObjectAnimator.ofFloat(view, PROPERTY_ROTATION, 0f, 20f, -20f, 15f, -15f, 8f, -8f, 0f).apply {
            // Linear, so each of the seven swings between the eight angles (in degrees) takes
            // equal time. A duration of 700 ms gives 100 ms per swing.
            interpolator = LinearInterpolator()
            duration = this@RingingViewAnimator.duration
        }.start()
    }
}
