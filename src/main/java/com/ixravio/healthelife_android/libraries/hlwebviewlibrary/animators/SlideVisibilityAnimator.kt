package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators

import android.view.View

class SlideVisibilityAnimator(view: View) : BasicVisibilityAnimator(view) {

    override fun hideAnimated() {
        if (view.visibility == View.VISIBLE) {
            view.alpha = 1f
            // The view slides down by its own height while fading out; the offset is undone by the
            // matching show.
            view.animate().alpha(0f).translationYBy(view.height.toFloat()).setDuration(duration).start()
            // Switches to GONE only once the slide ends, so the motion stays visible.
            view.postDelayed({ view.visibility = View.GONE }, duration)
        }
    }

    override fun showAnimated() {
        if (view.visibility == View.GONE) {
            view.alpha = 0f
            view.visibility = View.VISIBLE
            // Moves back up by the height; if the height changed while hidden, the view ends at a
            // different position.
            view.animate().alpha(1f).translationYBy(-view.height.toFloat()).setDuration(duration).start()
        }
    }
}
