package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog

/**
 * A [NativeAlertView.NativeAlertListener] whose callbacks do nothing, so a listener overrides
 * only the ones it needs.
 */
open class SimpleNativeAlertListener : NativeAlertView.NativeAlertListener {
    override fun onPositiveButtonSelected() {}
    override fun onNeutralButtonSelected() {}
    override fun onNegativeButtonSelected() {}
    /**
     * Cancelling is a separate callback from the negative button, and by default it is ignored.
     */
    override fun onCanceled() {}
}
