package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators

import android.view.View

class SlideVisibilityAnimator(view: View) : BasicVisibilityAnimator(view) {

    override fun hideAnimated() {
        if (view.visibility == View.VISIBLE) {
            view.alpha = 1f
            // The view slides down by its own height while fading out; the offset is undone by the
            // matching show.
            // Switches to GONE only once the slide ends, so the motion stays visible.
            view.animate().alpha(0f).translationYBy(view.height.toFloat()).setDuration(duration)
                .withEndAction { view.visibility = View.GONE }.start()
        }
    }

    override fun showAnimated() {
        // A slide-out still running stops, and with it its switch to GONE.
        view.animate().cancel()
        if (view.visibility == View.GONE || view.alpha < 1f) {
            view.alpha = 0f
            view.visibility = View.VISIBLE
            // Moves back up to where the hide started, however far that slide got.
            view.animate().alpha(1f).translationY(0f).setDuration(duration).start()
        }
    }
}
