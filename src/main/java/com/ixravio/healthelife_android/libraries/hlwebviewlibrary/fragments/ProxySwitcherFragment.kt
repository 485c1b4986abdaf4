/*
 * Shows a dialog that lists the proxies from Proxies through ProxySwitcherAdapter and reports the
 * chosen one to itemSelectedListener. onCreateDialog builds the list. A tap calls selectProxy,
 * which looks up the proxy by its row index and then dismisses the dialog.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.ProxySwitcherAdapter
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxies
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxy

class ProxySwitcherFragment : BasicDialogFragment() {
    var itemSelectedListener: ((Proxy) -> Unit)? = null

    private fun selectProxy(fragment: ProxySwitcherFragment, dialog: DialogInterface, which: Int) {
        // If the lookup returns null or no listener is set, the callback is skipped, but the
        // dialog is still dismissed.
        Proxies.getProxy(which)?.let { fragment.itemSelectedListener?.invoke(it) }
        dialog.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var dialog: AlertDialog? = null
        activity?.let {
            Proxies.getProxies()?.also { proxies ->
                val builder = AlertDialog.Builder(it)
                builder.setTitle(R.string.proxy_switcher_title)
                builder.setAdapter(ProxySwitcherAdapter(proxies)) { dialog, which -> selectProxy(this, dialog, which) }

                dialog = builder.create()
            }
        }

        // Throws when there is no activity or when Proxies.getProxies() returns null, since the
        // dialog is then never built.
        return dialog ?: throw IllegalStateException("Activity cannot be null")
    }
}
