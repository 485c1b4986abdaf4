package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel

import androidx.lifecycle.ViewModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.AuthorizedUser

/**
 * Activity-scoped state of the message being composed, shared by the compose screen and its
 * dialogs.
 */
class ComposeMessageViewModel : ViewModel() {
    /**
     * The users who may view the message, each with its selected flag; null until the compose
     * screen has loaded them.
     */
    var authorizedUsers: List<AuthorizedUser>? = null
}
