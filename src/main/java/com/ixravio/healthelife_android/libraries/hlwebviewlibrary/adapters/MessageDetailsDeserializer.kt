/*
 * Gson deserializer that reads a JSON object's authorized_users array and builds MessageDetails
 * from it, one AuthorizedUser per inner array, read by fixed index.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.AuthorizedUser
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageDetails
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.lang.reflect.Type

/**
 * [JsonDeserializer] for deserializing [MessageDetails]
 */
class MessageDetailsDeserializer : JsonDeserializer<MessageDetails> {
  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MessageDetails {
    val jsonObject = json as JsonObject
    val authorizedUsers = arrayListOf<AuthorizedUser>()
    for (jsonElement in jsonObject.getAsJsonArray(AUTHORIZED_USERS_KEY)) {
      // Every entry must itself be an array, and the first one that is not ends the whole parse
      // with an IOException.
      if (jsonElement !is JsonArray) {
        throw IOException("Invalid data structure: $AUTHORIZED_USERS_KEY")
      }

      // Index 1 is read as the user id and index 4 as the full name, so each inner array needs at
      // least five elements.
      val userId = jsonElement[1].asString
      val fullName = jsonElement[4].asString
      authorizedUsers.add(AuthorizedUser(userId, fullName))
    }

    return MessageDetails(authorizedUsers)
  }

  companion object {
    const val AUTHORIZED_USERS_KEY = "authorized_users"
  }
}
