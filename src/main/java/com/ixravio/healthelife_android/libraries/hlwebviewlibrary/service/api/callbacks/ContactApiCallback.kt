/*
 * Passes the outcome of a contact list request to the ContactApiListener given at construction,
 * logging a "native_http_request" action first on every path. Only a successful status with a body
 * reaches onContactApiCallSuccess. An error status, a null body or a transport failure all end in
 * onContactApiCallFailure.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.ContactApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactApiCallback (private val contactListener: ContactApiListener): Callback<ContactList> {

    var logger: Logger = Logger()

    override fun onResponse(call: Call<ContactList>, response: Response<ContactList>) {
        val map = HLServiceUtil.buildNewRelicSuccessAttributes(call, response)
        // The body is read once into a local so the null check smart-casts it to a non-null
        // ContactList.
        val contactResponse = response.body()
        if (response.isSuccessful && contactResponse != null) {
            logger.logUserAction("native_http_request", "success", map)
            contactListener.onContactApiCallSuccess(contactResponse)
        } else {
            // The attributes here are built from the response, unlike in onFailure, which builds
            // them from the throwable.
            logger.logUserAction("native_http_request", "error", map)
            contactListener.onContactApiCallFailure()
        }
    }

    override fun onFailure(call: Call<ContactList>, t: Throwable) {
        logger.logUserAction("native_http_request", "error",
            HLServiceUtil.buildNewRelicFailureAttribute(call, t))
        contactListener.onContactApiCallFailure()
    }
}
