package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators

import android.view.View

/**
 * Base class to be used to animate views
 * Extend this class for custom animations to views
 */
abstract class BasicViewAnimator(val view: View) {

    /**
     * Defaults to the platform's long animation time; the busy flag is cleared after this same
     * delay, so changing it changes how long repeat calls are ignored.
     */
    var duration: Long = view.resources.getInteger(android.R.integer.config_longAnimTime).toLong()

    /**
     * Perform the animation
     */
    fun animate() {
        // A call made while the previous animation's delay is still pending does nothing, so
        // overlapping calls never stack.
        if (isViewAnimating()) {
            return
        }
        setViewAnimating(true)
        animateInternal()

        // The flag is cleared by a timer rather than by an animation listener, so it assumes the
        // animation lasts no longer than duration.
        view.postDelayed({
            setViewAnimating(false)
        }, duration)
    }

    /**
     * The code to execute the animation
     */
    abstract fun animateInternal()

    /**
     * Check if the animator is currently running.
     */
    fun isViewAnimating(): Boolean {
        // The untagged view tag holds the busy flag; a null tag reads as not animating, and any
        // other value stored there will fail this cast.
        return view.getTag() as Boolean? ?: false
    }

    /**
     * Set whether or not the animator is currently running.
     */
    fun setViewAnimating(animating: Boolean) {
        view.setTag(animating)
    }

    companion object {
        @JvmStatic
        val PROPERTY_TRANSLATION_X = "translationX"
        @JvmStatic
        val PROPERTY_TRANSLATION_Y = "translationY"
        @JvmStatic
        val PROPERTY_TRANSLATION_Z = "translationZ"

        @JvmStatic
        val PROPERTY_ROTATION = "rotation"
        @JvmStatic
        val PROPERTY_ROTATION_X = "rotationX"
        @JvmStatic
        val PROPERTY_ROTATION_Y = "rotationY"

        @JvmStatic
        val PROPERTY_SCALE_X = "scaleX"
        @JvmStatic
        val PROPERTY_SCALE_Y = "scaleY"

        @JvmStatic
        val PROPERTY_PIVOT_X = "pivotX"
        @JvmStatic
        val PROPERTY_PIVOT_Y = "pivotY"

        @JvmStatic
        val PROPERTY_X = "x"
        @JvmStatic
        val PROPERTY_Y = "y"
        @JvmStatic
        val PROPERTY_Z = "z"

        @JvmStatic
        val PROPERTY_ALPHA = "alpha"
        @JvmStatic
        val PROPERTY_BACKGROUND_COLOR = "backgroundColor"

        @JvmStatic
        val PROPERTY_ELEVATION = "elevation"
    }
}
