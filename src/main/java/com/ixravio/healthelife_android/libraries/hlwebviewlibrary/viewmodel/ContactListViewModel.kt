package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.cacheContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.getCachedContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.invalidateCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Call

class ContactListViewModel : ViewModel() {

    companion object {
        const val CACHE_FILE_NAME = "Contacts-cache"
    }

    private val contacts = MutableLiveData<List<Contact>>()
    var apiCall: Call<ContactList>? = null

    /**
     * Set the contacts from the provided list, the method does following:
     * sort the contact list by contact name, ignoring case
     * post the sorted list to the [contacts], and trigger the observers.
     *  set the list in cache using [persistContactList]
     */
    suspend fun setContactList(contactList: List<Contact>, context: Context) {
        // postValue updates value asynchronously on the main thread, so getContactListImmediate
        // and filterList called right after this may still see the previous list; rapid successive
        // posts can also drop all but the last.
        contacts.postValue(contactList.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.contactName }))
        // The unsorted input list is persisted, so the cache keeps the caller's order and sorting
        // is redone on every load.
        persistContactList(contactList, context)
    }

    /**
     * Get the contacts data immediately, or an empty list when no contacts are set yet.
     */
    fun getContactListImmediate(): List<Contact> {
        // value is null until the first posted list reaches the main thread.
        return contacts.value ?: emptyList()
    }

    /**
     * Get the list of filtered contacts based on the provided filter (lambda).
     * [predicate];
     *  the provided lambda will be used to filter the contacts that will be returned by the method.
     */
    fun filterList(predicate: (Contact) -> Boolean): List<Contact> {
        return contacts.value?.filter { predicate(it) } ?: emptyList()
    }

    /**
     * Get the Contact list
     * This method does following:
     *  load the cached contact list;
     *  if the cached list is not empty then return,
     *  otherwise; call the `contactApiLambda` on the IO dispatcher and keep the result as [apiCall]
     */
    suspend fun getContactList(context: Context, contactApiLambda: () -> Call<ContactList>) {
        // A non-empty cache skips the network entirely; a missing or empty cache leads to a new
        // API call.
        if (loadCachedContactList(context)) return
        withContext(Dispatchers.IO) {
            // The call is only created here, not executed; the caller owns running or cancelling
            // it through apiCall.
            apiCall = contactApiLambda()
        }
    }

    /**
     * Invalidate the cache directory [CACHE_FILE_NAME] for the provided context.
     */
    suspend fun invalidateCacheFolder(context: Context) {
        invalidateCache(CACHE_FILE_NAME, context)
    }

    /**
     * This method caches the current contacts, if any, to the provided context under [CACHE_FILE_NAME] file.
     * Check the util method [cacheContactList] for implementation details.
     */
    suspend fun cacheContactList(context: Context) {
        // Nothing is written when no list has been set yet.
        contacts.value?.let { persistContactList(it, context) }
    }

    /**
     * Add a lifecycle observer to the [contacts]
     */
    fun setObserver(lifecycleOwner: LifecycleOwner, observer: Observer<List<Contact>>) {
        contacts.observe(lifecycleOwner, observer)
    }

    /**
     * Fill the list from the cache file with the file name [CACHE_FILE_NAME] in the `context`'s cache dir
     * after successfully loading the cached contact list
     *  call [setContactList] to set the list to the observers.
     *  return `true` if the list is not empty, `false` otherwise
     * if list is null return false.
     */
    suspend fun loadCachedContactList(context: Context): Boolean {
        val cachedContactList = getCachedContactList(CACHE_FILE_NAME, context) ?: return false
        // The cached list is posted and written back to the cache even when it is empty, so an
        // empty cache still replaces the current contacts and getContactList then falls through to
        // the API.
        setContactList(cachedContactList, context)
        return cachedContactList.isNotEmpty()
    }

    /**
     * Cache the list to the provided context under [CACHE_FILE_NAME] file.
     * Check the util method [cacheContactList] for implementation details.
     */
    private suspend fun persistContactList(list: List<Contact>, context: Context) {
        cacheContactList(list, CACHE_FILE_NAME, context)
    }
}
