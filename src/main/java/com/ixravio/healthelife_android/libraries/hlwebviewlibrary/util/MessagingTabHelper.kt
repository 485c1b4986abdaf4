package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import android.content.Context
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNavItems
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNavItem

/**
 * Given a webpage's URL, try to find a `MessageListType` associated with it.
 * If no `MessageListType` could be matched to it, return `null`
 */
fun getMessageListTypeByUrl(context: Context, urlString: String?): MessageListType? {
    if (urlString != null) {

        // Every other check applies only to urls matching the general messaging pattern; anything
        // else gives null.
        val isMessagingUrl = urlString.matches(context.getString(R.string.messaging_url_regex).toRegex())

        if (isMessagingUrl) {

            // Sent is tested before trash and compose, so a url matching several patterns resolves
            // as SENT.
            val isSentUrl = urlString.matches(context.getString(R.string.messaging_sent_regex1).toRegex()) ||
                    urlString.matches(context.getString(R.string.messaging_sent_regex2).toRegex())

            if (isSentUrl) {
                return MessageListType.SENT
            } else {

                val isTrashUrl = urlString.matches(context.getString(R.string.messaging_trash_regex).toRegex())

                if (isTrashUrl) {
                    return MessageListType.TRASH
                } else {
                    val isComposeUrl = urlString.matches(context.getString(R.string.messaging_compose_regex).toRegex())

                    // Compose pages are messaging urls with no tab, so they give null rather than
                    // falling through to INBOX.
                    if (isComposeUrl) {
                        return null
                    } else {
                        return MessageListType.INBOX
                    }
                }
            }
        }
    }

    return null
}

/**
 * Get a list of `MessageListType` tabs associated with the messaging webpages listed in the configuration.
 * Given the associated URLs, we convert them to a `MessageListType` which is used in the native app to navigate to
 * the appropriate tab.
 */
fun getMessagingTabs(context: Context): List<MessageListType> {
    val tabs: MutableList<MessageListType> = mutableListOf()

    // EAF apps read nav items from stored JSON; others use the mobile site definition, but both
    // paths filter the same way.
    val isEAFApp = HLWebViewUtil.isContextEafApp(context)

    if (isEAFApp) {
        // Missing or unparsable nav items give an empty tab list.
        val navList: List<EAFNavItems> = EAFNavMenuUtil.getNavItemsFromJsonString(HLSharePreference.getPrimaryNavItems(context))?.toList()
            ?: return tabs

        EAFNavMenuUtil.buildAutoCompleteList(navList).forEach {
            // Only leaf items are checked, since parent menus carry child items instead of a page
            // of their own.
            if (it.navItems == null) {
                val type = getMessageListTypeByUrl(context, it.uri)

                if (type != null) {
                    // Duplicates are kept, so two leaves mapping to INBOX add INBOX twice, ordered
                    // by the sorted flattened list.
                    tabs.add(type)
                }
            }
        }
    } else {
        val navList: List<MobileSiteDefNavItem> = HLWebViewUtil.getMobileSiteDefPrimaryNavItems(context)?.toList()
            ?: return tabs

        MobileSiteDefNavMenuUtil.buildAutoCompleteList(navList).forEach {
            if (it.navItems == null) {
                val type = getMessageListTypeByUrl(context, it.uri)

                if (type != null) {
                    tabs.add(type)
                }
            }
        }
    }

    return tabs
}
