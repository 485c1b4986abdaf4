/*
 * Shows the two compose-screen dialogs, the user picker and the sensitive-message confirmation, on
 * an ApplicationActivity whose ComposeMessageViewModel already holds two authorized users. show
 * displays a dialog fragment and runs main-looper work so the dialog exists. It then returns the
 * dialog as an AlertDialog the test can click.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.idle
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.AuthorizedUser
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.ComposeMessageViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposeDialogsTest {

    /** The compose screen, holding the users who may view the message. */
    private val activity = Robolectric.buildActivity(ApplicationActivity::class.java).setup().get()
    /**
     * The first user starts selected and the second does not, so the picker test can show that a
     * selection is added.
     */
    private val users = listOf(AuthorizedUser("1001", "Jordan Reyes", selected = true), AuthorizedUser("1002", "Sam Reyes"))

    init {
        // Set before any test runs, so both dialogs find the users through the activity's
        // ComposeMessageViewModel.
        ViewModelProviders.of(activity).get(ComposeMessageViewModel::class.java).authorizedUsers = users
    }

    private fun <T : BasicDialogFragment> show(dialog: T): AlertDialog {
        // The fragment transaction is posted, so idle must run before the dialog exists.
        dialog.showAllowingStateLoss(activity.supportFragmentManager, "dialog")
        idle()
        return dialog.dialog as AlertDialog
    }

    @Test
    fun viewableByDialogReturnsTheChosenUsers() {
        val fragment = AuthorizedUserFragment()
        var chosen: List<AuthorizedUser>? = null
        fragment.onPositiveButtonSelectedLambda = { chosen = it }
        val dialog = show(fragment)

        // Jordan is already checked; check Sam too, then OK.
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(listOf("Jordan Reyes", "Sam Reyes"), chosen!!.filter { it.selected }.map { it.fullName })
        // The list's own objects are now selected, so the choice changes the shared users in place
        // rather than a copy.
        assertEquals(listOf(true, true), users.map { it.selected })
    }

    @Test
    fun sensitiveMessageConfirmationListsTheUsersAndSends() {
        val fragment = SensitiveMessageConfirmFragment()
        var sent = false
        fragment.setOnPositiveButtonSelectedLambda { sent = true }
        val dialog = show(fragment)

        // The users are listed in list order, joined by a comma and a space.
        assertEquals("Jordan Reyes, Sam Reyes", dialog.findViewById<TextView>(R.id.authorizedUserList)!!.text.toString())
        dialog.findViewById<CheckBox>(R.id.doNotAskAgain)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertTrue(sent)
        // With do-not-ask-again checked, confirming also stores the sensitive-messaging flag.
        assertTrue(HLSharePreference.getSensitiveMessagingDialogFlag(activity))
    }
}
