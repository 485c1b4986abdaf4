package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.BounceInterpolator

class BouncingViewAnimator(view: View) : BasicViewAnimator(view) {

    /**
     * The height is read when the animation starts. Before layout it is 0 and the view does not
     * move; a height of 300 starts it 100 above.
     */
    override fun animateInternal() {
        // Drops the view from a third of its height above its place and lets it bounce to rest.
        ObjectAnimator.ofFloat(view, PROPERTY_TRANSLATION_Y, -view.height / 3f, 0f).apply {
            interpolator = BounceInterpolator()
            duration = this@BouncingViewAnimator.duration
        }.start()
    }
}
