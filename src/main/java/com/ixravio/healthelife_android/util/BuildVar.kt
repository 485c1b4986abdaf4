/*
 * Exposes build-time values and fixed server paths as properties; the getters read BuildConfig on
 * each access.
 */
package com.ixravio.healthelife_android.util

import com.ixravio.healthelife_android.BuildConfig

class BuildVar {
    val applicationId get() = BuildConfig.APPLICATION_ID
    /**
     * Java callers see the getter as getIsWellnessApp.
     */
    @get:JvmName("getIsWellnessApp")
    val isWellnessApp: Boolean get() = BuildConfig.IS_WELLNESS_APP
    val hlMobileServerUrl get() = "https://consumermobile.example"
    val idpAuthPath = "login-redirect?to=https://%s/successful_login"
    val pushRegisterPath = "users-api/push-notification/register"
}
