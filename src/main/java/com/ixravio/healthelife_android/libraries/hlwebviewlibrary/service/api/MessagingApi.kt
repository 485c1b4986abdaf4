package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Secure messaging endpoints of the portal, relative to the portal url.
 */
interface MessagingApi {

    /**
     * No leading slash, so each path resolves under the portal url's path rather than its host
     * root.
     */
    @GET("messaging/api/inbox")
    fun getInbox(): Call<MessageList>

    /**
     * The sent box's path is "sent", though the method is named outbox.
     */
    @GET("messaging/api/sent")
    fun getOutbox(): Call<MessageList>

    @GET("messaging/api/trash")
    fun getTrash(): Call<MessageList>

    @GET("messaging/api/contacts")
    fun getContacts(): Call<ContactList>

    /**
     * Details of one message of the given box; the box name is empty or begins with a slash
     * (e.g. "/sent"), as in the message page URLs.
     */
    @GET("messaging/api{box}/messages/{personId}/{messageId}")
    fun getMessageDetail(
        @Path("box", encoded = true) boxName: String,
        @Path("personId") personId: String,
        @Path("messageId") messageId: String
    ): Call<Message>
}
