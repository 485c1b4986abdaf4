package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel.ComposeMessageViewModel

/**
 * A dialog asking the user to confirm sending a sensitive message, listing the authorized users
 */
class SensitiveMessageConfirmFragment : BasicDialogFragment() {

    private lateinit var composeMessageViewModel: ComposeMessageViewModel

    private var positiveButtonSelectedLambda: (() -> Unit)? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var alertDialog: AlertDialog? = null
        activity?.apply {

            // The view model is scoped to the host activity, so the dialog reads the same
            // authorized users the compose screen loaded rather than a fresh empty instance.
            composeMessageViewModel = ViewModelProviders.of(this)
                    .get(ComposeMessageViewModel::class.java)

            // A null list means the compose screen never loaded recipients; the dialog refuses to
            // show rather than confirm sending to nobody.
            val recipients = composeMessageViewModel.authorizedUsers
                    ?: throw IllegalStateException("No authorized users exist")

            val customView = layoutInflater.inflate(
                    R.layout.dialog_confirm_sensitive_message, null)
            val recipientListView = customView.findViewById<TextView>(R.id.authorizedUserList)
            val doNotAskBox = customView.findViewById<CheckBox>(R.id.doNotAskAgain)
            // Assign a joined list of authorized user names to the text view that shows all users
            // Joined on ", " to be human readable, using each user's name
            recipientListView.text = recipients.joinToString(separator = ", ") { user ->
                user.fullName
            }

            val builder = AlertDialog.Builder(this)

            builder.setTitle(R.string.sensitive_messaging_confirm_title)
            builder.setView(customView)
            builder.setPositiveButton(R.string.compose_send_text) { dialog, _ ->
                HLSharePreference.setSensitiveMessagingDialogFlag(doNotAskBox.isChecked, this)
                // The flag is saved before the action runs, so the action already sees the updated
                // preference.
                positiveButtonSelectedLambda?.invoke()
                dialog.dismiss()
            }
            builder.setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            alertDialog = builder.create()
        }

        // alertDialog stays null only when the fragment has no activity, since every other path
        // inside apply assigns it.
        return alertDialog ?: throw IllegalStateException("Activity cannot be null")
    }

    // Exposure to allow consumers to set an action if they want to be notified of positive presses
    fun setOnPositiveButtonSelectedLambda(action: (() -> Unit)?) {
        // The lambda is held only in this field, so it is not restored if the fragment is
        // recreated; callers must set it again.
        positiveButtonSelectedLambda = action
    }

    fun getOnPositiveButtonSelectedLambda() = positiveButtonSelectedLambda
}
