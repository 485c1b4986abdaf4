package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.ContactApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import retrofit2.Call

/**
 * Holds the contact API lambda in a nullable backing field, with a getter that generates the
 * default implementation if the field is null and returns it, and a setter that replaces it.
 *
 * @param contactApiListener The listener that will be bound to the default API that this object can generate
 */
class ContactApiLambdaManager(private val contactApiListener: ContactApiListener) {

    private var apiLambda: (() -> Call<ContactList>)? = null

    fun getContactApiLambda(): () -> Call<ContactList> {
        // The default is built lazily on first access, so a lambda set before the first get is
        // kept and no default is ever made.
        if (apiLambda == null) {
            apiLambda = { HLServiceUtil.callContactApi(contactApiListener) }
        }
        // The field is not synchronized; a null here can only come from another thread
        // interleaving between the check and the read.
        return apiLambda ?: throw AssertionError("Set to null by another thread")
    }

    fun setContactApiLambda(value: () -> Call<ContactList>) {
        // Replacing the lambda affects only later gets; lambdas already returned keep calling the
        // old implementation.
        apiLambda = value
    }
}
