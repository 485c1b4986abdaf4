package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators

import android.view.View

class FadeVisibilityAnimator(view: View) : BasicVisibilityAnimator(view) {

    override fun hideAnimated() {
        // Only a visible view fades out, so hiding an already hidden view does nothing.
        if (view.visibility == View.VISIBLE) {
            view.alpha = 1f
            view.animate().alpha(0f).setDuration(duration).start()
            // GONE is set after the fade so the view keeps its layout space while fading.
            view.postDelayed({ view.visibility = View.GONE }, duration)
        }
    }

    override fun showAnimated() {
        // Only a GONE view is shown; an INVISIBLE view is left as it is.
        if (view.visibility == View.GONE) {
            view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(duration).start()
        }
    }
}
