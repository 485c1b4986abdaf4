/*
 * Adds ViewGroup helpers for listing child views and inflating layouts with the group as parent.
 */
@file:JvmName("ViewGroupExtension")

package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/**
 * Builds a new list on every read, in child index order.
 */
val ViewGroup.childViews: List<View>
    get() = List(childCount) { getChildAt(it) }

fun ViewGroup.inflate(
        @LayoutRes layoutResource: Int,
        attachToParent: Boolean
): View {
    return LayoutInflater.from(context).inflate(layoutResource, this, attachToParent)
}
