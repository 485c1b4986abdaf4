package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators

import android.view.View

/**
 * A base class to use for animating the visibility of a view.
 * Extend this class to create visibility animations.
 */
abstract class BasicVisibilityAnimator(val view: View) {

    /**
     * Shared by hide and show in subclasses, including the delayed switch to GONE after a hide.
     */
    var duration: Long = view.resources.getInteger(android.R.integer.config_longAnimTime).toLong()

    /**
     * Hides the view immediately, without visible transition or animation.
     */
    private fun hideImmediately() {
        // Alpha is reset as well so that a later animated show starts from fully transparent.
        view.alpha = 0f
        view.visibility = View.GONE
    }

    /**
     * Shows the view immediately, without visible transition or animation.
     */
    private fun showImmediately() {
        // A hide still running stops, and alpha is forced to 1 so that a view left mid-fade is
        // fully opaque when shown.
        view.animate().cancel()
        view.alpha = 1f
        view.visibility = View.VISIBLE
    }

    /**
     * Hide the view
     * @param immediate 0 to hide immediately. Animates for any other value.
     */
    fun hide(immediate: Int) {
        // Only exactly 0 skips the animation; negative values also animate.
        if (immediate == 0) hideImmediately() else hideAnimated()
    }

    /**
     * Show the view
     * @param immediate 0 to show immediately. Animates for any other value.
     */
    fun show(immediate: Int) {
        if (immediate == 0) showImmediately() else showAnimated()
    }

    /**
     * Implement this method to animate hiding the view.
     */
    protected abstract fun hideAnimated()

    /**
     * Implement this method to animate showing the view.
     */
    protected abstract fun showAnimated()
}
