/*
 * Scales views as they appear or disappear in a scene transition: an appearing view grows from
 * minScale times its current scale up to that scale, and a disappearing one shrinks the other way.
 * Both capture phases store the view's scale under the two keys, and the animator prefers a stored
 * start scale that differs from the live one. A listener put on the transition resets the view's
 * scale when the transition ends.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.transition.Transition
import android.transition.TransitionValues
import android.transition.Visibility
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.AnimatorExtension

class ScaleTransition : Visibility {

    /**
     * Factor of the view's scale that appearing starts from and disappearing ends at; 0 by default
     * and never negative.
     */
    private var minScale = 0f

    constructor() : super()

    constructor(minScale: Float) : this() {
        setMinScale(minScale)
    }

    /**
     * A missing Scale_minScale attribute keeps the default 0.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.Scale)
        setMinScale(styledAttributes.getFloat(R.styleable.Scale_minScale, minScale))
        styledAttributes.recycle()
    }

    private fun captureValues(values: TransitionValues) {
        values.values[PROPNAME_SCALE_X] = values.view.scaleX
        values.values[PROPNAME_SCALE_Y] = values.view.scaleY
    }

    private fun  createScaleAnimator(view: View,
                                     startScale: Float,
                                     endScale: Float,
                                     values: TransitionValues?): Animator? {
        // With minScale 1 both ends match, and returning null means no animator runs for this
        // view.
        if (startScale == endScale) {
            return null
        }

        val scaleX = view.scaleX
        val scaleY = view.scaleY
        // Ends are relative to the scale the view has now: with scaleX 2 and minScale 0.5,
        // appearing runs X from 1 to 2.
        val defaultStartX = startScale * scaleX
        val defaultStartY = startScale * scaleY
        val endX = endScale * scaleX
        val endY = endScale * scaleY

        val storedScaleX = values?.values?.get(PROPNAME_SCALE_X) as Float?
        val storedScaleY = values?.values?.get(PROPNAME_SCALE_Y) as Float?

        val startX = if (storedScaleX != null && storedScaleX != scaleX) storedScaleX else defaultStartX
        // A stored start that differs from the live scale, as on a view caught mid-scale, wins
        // over the computed start.
        val startY = if (storedScaleY != null && storedScaleY != scaleY) storedScaleY else defaultStartY

        // One listener is added per animated view; it puts back the scale read above, so a view
        // left at minScale returns to full size.
        this.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                // Restore the view's original scale once the transition is over
                view.scaleX = scaleX
                view.scaleY = scaleY
                // Removing itself keeps listeners from piling up when the transition runs again.
                transition.removeListener(this)
            }

            override fun onTransitionStart(transition: Transition) {}

            override fun onTransitionCancel(transition: Transition) {}

            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}
        })

        val animScaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, startX, endX)
        val animScaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, startY, endY)

        return AnimatorExtension.merge(animScaleX, animScaleY)
    }

    private fun setMinScale(minScale: Float) {
        // A negative factor would mirror the view; it is rejected with IllegalArgumentException
        // and the old value stays.
        if (minScale < 0f) {
            throw IllegalArgumentException("minScale cannot be negative")
        }
        this.minScale = minScale
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        super.captureEndValues(transitionValues)
        captureValues(transitionValues)
    }

    /**
     * Recording scale in both phases lets createScaleAnimator compare the start value with the
     * live scale.
     */
    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)
        captureValues(transitionValues)
    }

    override fun onAppear(
        sceneRoot: ViewGroup,
        view:View,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        return createScaleAnimator(view, minScale, 1f, startValues)
    }

    override fun onDisappear(
        sceneRoot: ViewGroup,
        view: View,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        // With minScale 0 the disappearing view shrinks to a point.
        return createScaleAnimator(view, 1f, minScale, startValues)
    }

    companion object {
        const val PROPNAME_SCALE_X = "app:scale:scaleX"
        const val PROPNAME_SCALE_Y = "app:scale:scaleY"
    }
}
