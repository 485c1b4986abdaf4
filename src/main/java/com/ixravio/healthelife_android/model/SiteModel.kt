package com.ixravio.healthelife_android.model

import com.google.gson.annotations.Expose

/**
 * One site of the app's site list. Every field is exposed because the selected site is saved with
 * the Expose-only gson; the defaults give the no-argument constructor Gson and callers use.
 */
data class SiteModel(
    @Expose
    var name: String = "",

    @Expose
    var baseUrl: String = "",

    @Expose
    var bundleId: String = "",

    @Expose
    var onboardingUrl: String? = "",

    @Expose
    var portalUrl: String? = null,

    @Expose
    var idpUrl: String? = null,

    @Expose
    var realmId: String? = null,

    @Expose
    var isProdTest: Boolean? = null,

    @Expose
    var tokenUrl: String? = null,

    @Expose
    var zonePrefix: String? = null,

    @Expose
    var region: String? = null,

    @Expose
    var disableAccountDeletion: Boolean? = null,

    @Expose
    var theme: Theme? = null,

    @Expose
    var features: List<Feature>? = null,

    @Expose
    var challengeNotification: ChallengeNotificationModel? = null,

    @Expose
    var trackersNotification: TrackersNotificationModel? = null
)
