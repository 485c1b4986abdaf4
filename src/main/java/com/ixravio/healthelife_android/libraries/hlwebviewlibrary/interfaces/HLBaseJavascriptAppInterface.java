package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces;

/**
 * What the page's JavaScript bridge asks of the web view's host.
 */
public interface HLBaseJavascriptAppInterface {

    /**
     * Called from page script, so an implementation must move to the UI thread before showing
     * anything.
     */
    void displayToast(String message);
}
