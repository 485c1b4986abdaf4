/*
 * Binds the placeholder row shown on a first contacts load with no earlier contacts, setting the
 * loading message and showing the loading layout.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact

/**
 * [ContactsViewHolder] for the first loading state (no previous contacts available)
 */
class FirstContactsLoadViewHolder(itemView: View)
  : ContactsViewHolder(itemView) {

  /**
   * The contact, header flag and listener are ignored, so the row looks the same at every
   * position.
   */
  override fun bindView(
    contact: Contact, isHeaderPosition: Boolean, listener: ContactClickListener?
  ) {
    containerView.findViewById<TextView>(R.id.loadingText).setText(R.string.loading_contacts)
    containerView.findViewById<ConstraintLayout>(R.id.loadingLayout).visibility = View.VISIBLE
  }
}
