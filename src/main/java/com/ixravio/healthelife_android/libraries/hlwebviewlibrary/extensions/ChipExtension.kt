@file:JvmName("ChipExtension")

package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import android.text.TextUtils
import android.transition.TransitionManager
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxies
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxy
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Recipient
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

/**
 * Allows a [Chip] to be configured for use with a [Recipient]
 *
 * @param recipient The [Recipient] to be displayed by the [Chip]
 * @param chipGroup The [ChipGroup] containing the [Chip]
 * @param onRemovedFromGroup Lambda function that will be called after the [Chip] is removed.
 *              Accepts the [Recipient] that was removed as a parameter
 */
fun Chip.configureForRecipient(recipient: Recipient, chipGroup: ChipGroup, onRemovedFromGroup: (Recipient) -> Unit) {
    text = recipient.name
    ellipsize = TextUtils.TruncateAt.END
    closeIcon = context?.getDrawable(R.drawable.close)
    isCloseIconVisible = true
    setOnCloseIconClickListener {
        // Animate the chip group's re-layout so the remaining chips slide into place instead of
        // jumping.
        TransitionManager.beginDelayedTransition(chipGroup)
        chipGroup.removeView(this)
        // The callback runs only after the view is gone, so the listener sees the group without
        // this chip.
        onRemovedFromGroup(recipient)
    }

    // The chip must be added first: only then does it carry ChipGroup.LayoutParams, which the cast
    // below relies on.
    chipGroup.addView(this)
    layoutParams = (layoutParams as ChipGroup.LayoutParams).apply {
        rightMargin = context.getDimensionPixelSize(R.dimen.material_inset_horizontal)
    }
}

/**
 * Allows a [Chip] to be configured for use with a [Proxy]
 *
 * @param proxy The [Proxy] to be displayed by the [Chip]
 * @param chipGroup The [ChipGroup] containing the [Chip]
 * @param onChipSelected Lambda function that will be called after the [Chip] is selected.
 */
fun Chip.configureForProxy(proxy: Proxy, chipGroup: ChipGroup, onChipSelected: (() -> Unit)? = null) {
    text = Proxies.getDisplayName(proxy, chipGroup.context)
    ellipsize = TextUtils.TruncateAt.END
    isCloseIconVisible = false

    setOnClickListener {
        onChipSelected?.invoke()
    }

    // Adding before reading layoutParams is required; before the add the params are not
    // ChipGroup.LayoutParams and the cast fails.
    chipGroup.addView(this)
    layoutParams = (layoutParams as ChipGroup.LayoutParams).apply {
        rightMargin = context.getDimensionPixelSize(R.dimen.material_inset_horizontal)
    }
}

fun ChipGroup.removeAllChips() {
    // Iterates from the end so removing a view does not shift indices still to be visited; index
    // childCount returns null and is skipped by the type check.
    for (i in childCount downTo 0) {
        val chip = getChildAt(i)
        if (chip is Chip) {
            removeView(chip)
        }
    }
}
