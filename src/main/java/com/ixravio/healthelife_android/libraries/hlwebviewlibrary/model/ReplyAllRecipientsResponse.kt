/*
 * Models a reply-all recipients response, with JSON keys mapped to properties by Gson
 * SerializedName and parceling generated by @Parcelize.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

import kotlinx.android.parcel.Parcelize

/**
 * authUsersOnMessage is the only field typed as nullable, so callers must handle null there.
 */
@Parcelize
data class ReplyAllRecipientsResponse(@SerializedName("consumer_sensitive_message_enabled") val consumerSensitiveMessageEnabled: Boolean,
                                      @SerializedName("related_recipients_enabled") val relatedRecipientsEnabled: Boolean,
                                      @SerializedName("recipient_count") val recipientCount: Int,
                                      @SerializedName("view") val messageView: MessageView,
                                      @SerializedName("auth_users_on_message") val authUsersOnMessage: ArrayList<String>?
) : Parcelable
