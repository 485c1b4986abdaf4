/*
 * Shows a platform AlertDialog as a dialog fragment, built from strings and a listener stored in
 * the fragment's arguments Bundle. The nested Builder writes that Bundle under the companion's key
 * constants, and create() attaches it to a new fragment. Later, onCreateDialog reads the Bundle
 * back and adds only the parts whose text passes isNotNullOrEmpty. A button click sets
 * isButtonPressed, tells the listener and dismisses, while onCancel reports a cancel only if no
 * button was pressed. Companion helpers build the common failure, logged-out and not-connected
 * alerts and show them through showAllowingStateLoss with the tag "dialog".
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.isNotNullOrEmpty
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.BasicDialogFragment
import com.ixravio.healthelife_android.util.getSerializableCompat
import java.io.Serializable

class NativeAlertView : BasicDialogFragment() {
    /**
     * Each click handler sets this before dismissing, so onCancel skips onCanceled once a button
     * was pressed. It is a plain field outside the arguments, so a recreated fragment starts again
     * at false.
     */
    var isButtonPressed = false
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // The guard keeps a listener from getting both a button callback and onCanceled for the
        // same dialog.
        if (!isButtonPressed) {
            arguments?.let {
                // The listener is read from the arguments on each call, and the result is null
                // when the Builder never called setListener.
                val listener = it.getSerializableCompat(KEY_BUTTON_LISTENER, NativeAlertListener::class.java)
                listener?.onCanceled()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is not attached to an activity when the dialog is built.
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")
        val builder = AlertDialog.Builder(activity)
        // With no arguments, the builder is left untouched and the dialog has no title, message or
        // buttons.
        arguments?.let {
            val title = it.getString(KEY_TITLE)
            val message = it.getString(KEY_MESSAGE)
            val positiveText = it.getString(KEY_POSITIVE_TEXT)
            val neutralText = it.getString(KEY_NEUTRAL_TEXT)
            val negativeText = it.getString(KEY_NEGATIVE_TEXT)
            // All three button handlers get this one listener, and each accepts null.
            val listener = it.getSerializableCompat(KEY_BUTTON_LISTENER, NativeAlertListener::class.java)

            // getString returns null for keys the Builder never set. So, for example, skipping
            // setNeutralButton yields a dialog with no neutral button.
            if (title.isNotNullOrEmpty()) {
                builder.setTitle(title)
            }
            if (message.isNotNullOrEmpty()) {
                builder.setMessage(message)
            }
            if (positiveText.isNotNullOrEmpty()) {
                builder.setPositiveButton(positiveText) { dialogInterface, which -> handlePositiveClick(listener, dialogInterface, which) }
            }
            if (neutralText.isNotNullOrEmpty()) {
                builder.setNeutralButton(neutralText) { dialogInterface, which -> handleNeutralClick(listener, dialogInterface, which) }
            }
            if (negativeText.isNotNullOrEmpty()) {
                builder.setNegativeButton(negativeText) { dialogInterface, which -> handleNegativeClick(listener, dialogInterface, which) }
            }
        }
        // Create the AlertDialog object and return it
        return builder.create()
    }

    /**
     * The flag is set first so that any cancel callback raised by the dismissal is suppressed.
     * dismissAllowingStateLoss does not throw if state was already saved.
     */
    private fun handlePositiveClick(listener: NativeAlertListener?, dialogInterface: DialogInterface, which: Int) {
        isButtonPressed = true
        listener?.onPositiveButtonSelected()
        dismissAllowingStateLoss()
    }

    private fun handleNeutralClick(listener: NativeAlertListener?, dialogInterface: DialogInterface, which: Int) {
        isButtonPressed = true
        listener?.onNeutralButtonSelected()
        dismissAllowingStateLoss()
    }

    private fun handleNegativeClick(listener: NativeAlertListener?, dialogInterface: DialogInterface, which: Int) {
        isButtonPressed = true
        listener?.onNegativeButtonSelected()
        dismissAllowingStateLoss()
    }

    /**
     * Collects everything into one Bundle. The resource-id overloads resolve text through context
     * right away, so only plain strings are stored. Calling a setter again overwrites its key.
     */
    class Builder(val context: Context) {
        private val arguments = Bundle()
        fun setTitle(@StringRes titleRes: Int): Builder {
            arguments.putString(KEY_TITLE, context.getString(titleRes))
            return this
        }

        fun setTitle(title: String?): Builder {
            arguments.putString(KEY_TITLE, title)
            return this
        }

        fun setMessage(@StringRes messageRes: Int): Builder {
            arguments.putString(KEY_MESSAGE, context.getString(messageRes))
            return this
        }

        fun setMessage(message: String?): Builder {
            arguments.putString(KEY_MESSAGE, message)
            return this
        }

        fun setPositiveButton(@StringRes positiveTextRes: Int): Builder {
            arguments.putString(KEY_POSITIVE_TEXT, context.getString(positiveTextRes))
            return this
        }

        fun setPositiveButton(positiveText: String): Builder {
            arguments.putString(KEY_POSITIVE_TEXT, positiveText)
            return this
        }

        fun setNeutralButton(@StringRes neutralTextRes: Int): Builder {
            arguments.putString(KEY_NEUTRAL_TEXT, context.getString(neutralTextRes))
            return this
        }

        fun setNeutralButton(neutralText: String): Builder {
            arguments.putString(KEY_NEUTRAL_TEXT, neutralText)
            return this
        }

        fun setNegativeButton(@StringRes negativeTextRes: Int): Builder {
            arguments.putString(KEY_NEGATIVE_TEXT, context.getString(negativeTextRes))
            return this
        }

        fun setNegativeButton(negativeText: String): Builder {
            arguments.putString(KEY_NEGATIVE_TEXT, negativeText)
            return this
        }

        /**
         * The listener has to be Serializable to be put in the Bundle, and NativeAlertListener
         * extends Serializable for that reason.
         */
        fun setListener(listener: NativeAlertListener): Builder {
            arguments.putSerializable(KEY_BUTTON_LISTENER, listener)
            return this
        }

        /**
         * The new fragment takes this Builder's Bundle as its arguments, and onCreateDialog reads
         * everything from there.
         */
        fun create(): NativeAlertView {
            val view = NativeAlertView()
            view.arguments = arguments
            return view
        }
    }

    /**
     * onPositiveButtonSelected, onNeutralButtonSelected and onNegativeButtonSelected match the
     * three buttons, and onCanceled is called only when the dialog is cancelled without a button
     * press.
     */
    interface NativeAlertListener : Serializable {
        fun onPositiveButtonSelected()
        fun onNeutralButtonSelected()
        fun onNegativeButtonSelected()
        fun onCanceled()
    }

    companion object {
        /**
         * Shows a single OK button. Pressing OK and cancelling both run cancelAction, so the
         * caller gets the same callback either way. With a null cancelAction the dialog just
         * closes.
         */
        fun showFailureMessage(
            activity: AppCompatActivity,
            title: String,
            message: String,
            cancelAction: (() -> Unit)? = null,
        ) {
            Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok)
                .setListener(object : SimpleNativeAlertListener() {
                    override fun onCanceled() {
                        cancelAction?.invoke()
                    }

                    override fun onPositiveButtonSelected() {
                        cancelAction?.invoke()
                    }
                }
                )
                .create().showAllowingStateLoss(activity.supportFragmentManager, "dialog")
        }

        /**
         * Resolves both resource ids through the activity, then hands off to the String overload.
         */
        fun showFailureMessage(
            activity: AppCompatActivity,
            @StringRes titleRes: Int,
            @StringRes messageRes: Int,
            cancelAction: (() -> Unit)? = null
        ) {
            val title = activity.getString(titleRes)
            val message = activity.getString(messageRes)
            showFailureMessage(activity, title, message, cancelAction)
        }

        /**
         * Pressing OK or cancelling both pass setResultCode to logout unchanged. For example, with
         * the defaults, logout(true) runs on either path.
         */
        fun showLoggedOutMessage(
            activity: AppCompatActivity,
            setResultCode: Boolean = true,
            logout: ((Boolean) -> Unit)? = null,
        ) {
            Builder(activity)
                .setTitle(R.string.NO_SESSION_COOKIE)
                .setMessage(R.string.NO_SESSION_COOKIE_MESSAGE)
                .setPositiveButton(R.string.ok)
                .setListener(object : SimpleNativeAlertListener() {
                    override fun onCanceled() {
                        logout?.invoke(setResultCode)
                    }

                    override fun onPositiveButtonSelected() {
                        logout?.invoke(setResultCode)
                    }
                }
                )
                .create().showAllowingStateLoss(activity.supportFragmentManager, "dialog")
        }

        /**
         * Passes no cancelAction, so closing this dialog triggers nothing else.
         */
        fun showGeneralFailureMessage(activity: AppCompatActivity) {
            showFailureMessage(
                activity,
                R.string.Unable_to_complete_action_title,
                R.string.Unable_to_complete_action_text
            )
        }

        /**
         * Only a Retry button is set, so the caller's listener gets onPositiveButtonSelected for a
         * retry or onCanceled otherwise. The neutral and negative callbacks are never triggered
         * here.
         */
        fun showNotConnectedMessage(
            activity: AppCompatActivity,
            listener: NativeAlertListener
        ) {
            Builder(activity)
                .setTitle(R.string.NOT_CONNECTED_TITLE)
                .setMessage(R.string.NOT_CONNECTED_MESSAGE)
                .setPositiveButton(R.string.RETRY)
                .setListener(listener)
                .create().showAllowingStateLoss(activity.supportFragmentManager, "dialog")
        }

        /**
         * The Builder writes with these keys and onCreateDialog and onCancel read with them.
         * Changing one constant changes both sides together.
         */
        const val KEY_TITLE = "title"
        const val KEY_MESSAGE = "message"
        const val KEY_POSITIVE_TEXT = "positiveText"
        const val KEY_NEUTRAL_TEXT = "neutralText"
        const val KEY_NEGATIVE_TEXT = "negativeText"
        const val KEY_BUTTON_LISTENER = "listener"
    }
}
