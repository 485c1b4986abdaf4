package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

/**
 * Proxy lookup response of the mobile server; the list is null when the server sends none.
 */
data class UserProxies(val userProxies: List<UserProxy>?)
