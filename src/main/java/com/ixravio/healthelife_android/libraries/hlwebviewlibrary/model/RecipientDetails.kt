/*
 * Holds a recipient's display text and id as a parcelable value; it can be built from a Contact or
 * PersonDetails and turned into a Recipient.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class RecipientDetails( val text: String, val id: String): Parcelable {

    companion object {
       /**
        * Returns null for a null contact; otherwise contactName becomes text and contactId becomes
        * id.
        */
       fun fromContact(contact: Contact?): RecipientDetails? = contact?.run {
           RecipientDetails(this.contactName, this.contactId)
       }


        fun fromPersonDetails(personDetails: PersonDetails?): RecipientDetails? = personDetails?.run {
            RecipientDetails(this.name, this.personId)
        }
    }


    fun toRecipient(): Recipient = Recipient(text, id)
}
