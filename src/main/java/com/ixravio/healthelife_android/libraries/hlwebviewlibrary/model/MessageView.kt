/*
 * Groups the messaging data Gson maps from one JSON object (a sensitive-message flag, two
 * recipient lists and the nested message details) into a Parcelable.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MessageView(
	@SerializedName("consumer_sensitive_message_enabled") val consumerSensitiveMessageEnabled: Boolean,
	@SerializedName("message_recipient_choices") val messageRecipientChoices: ArrayList<RecipientDetails>,
	@SerializedName("recipient_choices") val recipientChoices: ArrayList<Contact>,
	@SerializedName("message") val messageDetails: MessageDetails
): Parcelable
