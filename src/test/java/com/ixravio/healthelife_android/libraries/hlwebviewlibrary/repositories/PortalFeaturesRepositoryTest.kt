/*
 * Checks that PortalFeaturesRepository.initialize loads the portal's feature flags from a local
 * Backend, keeps a copy that later loads fall back on, and leaves the current value alone when it
 * has nothing better. Before each test the shared preferences are pointed at a fresh Backend with
 * its session and CSRF cookies, and the repository is reset to default features. After each test
 * the backend is stopped. The first test fetches once and then fetches again with the session
 * expired. The second starts with an expired session and nothing fetched.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.repositories

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessagingFeatures
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PortalFeatures
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class PortalFeaturesRepositoryTest {
    /**
     * Robolectric's application context, through which every HLSharePreference value below is
     * written and the repository is initialized.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun signIn() {
        // A new Backend per test gives each test a session that is valid until the test calls
        // expireSession().
        backend = Backend.start()
        HLSharePreference.setHLMobileServerUrl(backend.origin(), context)
        HLSharePreference.setBaseWebUrl(backend.url(), context)
        // The push registration host is the backend URL with "portal/general" appended.
        HLSharePreference.setPushRegistrationHost(backend.url() + "portal/general", context)
        HLSharePreference.setSessionCookie(backend.sessionCookie(), context)
        HLSharePreference.setIqhCsrfCookie(backend.csrfCookie(), context)
        // The repository is reached through its type rather than an instance, so its features
        // outlive a test unless they are reset here.
        PortalFeaturesRepository.initializeForTesting(PortalFeatures())
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun featuresAreFetchedThenReadFromTheCache() {
        // assertEquals compares with equals, so this value must match what the backend serves,
        // including the one flag that is false.
        val served = PortalFeatures(MessagingFeatures(attachmentsEnabled = true, receiveAndReplyEnabled = true,
                sensitiveMessagingEnabled = true, sendToMultipleRecipientsEnabled = false))
        runBlocking { PortalFeaturesRepository.initialize(context) }
        assertEquals(served, PortalFeaturesRepository.portalFeatures)

        // Later the fetch fails (the session has ended): the cached features are used.
        backend.expireSession()
        // Going back to defaults means the next assertion can pass only if initialize restores the
        // earlier fetched value, not if that value simply stayed in memory.
        PortalFeaturesRepository.initializeForTesting(PortalFeatures())
        runBlocking { PortalFeaturesRepository.initialize(context) }
        assertEquals(served, PortalFeaturesRepository.portalFeatures)
    }

    @Test
    fun withoutServerOrCacheTheCurrentFeaturesStay() {
        val current = PortalFeatures(MessagingFeatures(receiveAndReplyEnabled = true))
        PortalFeaturesRepository.initializeForTesting(current)
        // The session expires before anything is fetched in this test, so neither the server nor
        // the kept copy can supply features.
        backend.expireSession()
        runBlocking { PortalFeaturesRepository.initialize(context) }
        // assertSame checks identity: initialize must leave the very object given to
        // initializeForTesting, not swap in a default or an equal copy.
        assertSame(current, PortalFeaturesRepository.portalFeatures)
    }
}
