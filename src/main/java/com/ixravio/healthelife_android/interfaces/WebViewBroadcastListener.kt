package com.ixravio.healthelife_android.interfaces

/**
 * Receives the web view broadcasts forwarded by
 * [com.ixravio.healthelife_android.broadcastReceiver.WebViewBroadcastReceiver], one call per action.
 */
interface WebViewBroadcastListener {
    /** "startSettingLibrary" */
    fun startSettingsActivity()

    /** "startChangeSiteActivity" */
    fun startChangeSiteActivity()

    /** "trackerNotification" */
    fun scheduleTrackerNotification()

    /** "logoutFinished" */
    fun onLogoutReceived()

    /** "backButtonPressedOnAppLink" */
    fun onBackPressedForAppLink()

    /** "loadQuickStart" */
    fun startQuickStartActivity()

    /** "restartApp" */
    fun restartApp()
}
