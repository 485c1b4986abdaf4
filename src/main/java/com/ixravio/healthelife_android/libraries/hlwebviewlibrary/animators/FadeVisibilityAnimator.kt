package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators

import android.view.View

class FadeVisibilityAnimator(view: View) : BasicVisibilityAnimator(view) {

    override fun hideAnimated() {
        // Only a visible view fades out, so hiding an already hidden view does nothing.
        if (view.visibility == View.VISIBLE) {
            view.alpha = 1f
            // GONE is set after the fade so the view keeps its layout space while fading.
            view.animate().alpha(0f).setDuration(duration).withEndAction { view.visibility = View.GONE }.start()
        }
    }

    override fun showAnimated() {
        // A fade-out still running stops, and with it its switch to GONE.
        view.animate().cancel()
        // Only a GONE or fading view is shown; an INVISIBLE view is left as it is.
        if (view.visibility == View.GONE || view.alpha < 1f) {
            view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(duration).start()
        }
    }
}
