/*
 * Builds JavaScript source strings for a WebView to evaluate: reading the CSRF token, detecting
 * the login form, collecting iframe sources, defining openVideoVisit and rewiring file inputs.
 * Snippets that call Android.* need a JavaScript interface named Android registered on the
 * WebView.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util;

public class HLJavascriptUtil {
    public static String getHideFileUploadJs(String toastMessage) {
        // toastMessage is placed unescaped inside a single-quoted literal, so it must not contain
        // single quotes or backslashes. The last statement hides addAnotherAttachment even when no
        // file inputs exist.
        return String.format("var inputs = document.getElementsByTagName('input');\nif (inputs.length > 0) {\n  for (index in inputs) {\n    if (inputs[index].type == 'file') {\n      inputs[index].onclick = function() { Android.displayToast('%s') };\n    }\n  }\n}\ndocument.getElementById('addAnotherAttachment').hidden=true;\n", toastMessage);
    }

    /**
     * Sets window.IXRAVIO_APP_ID. The value is quoted but not escaped.
     */
    public static String getSetIxravioAppIdJs(String appId) {
        return String.format("window.IXRAVIO_APP_ID = '%s';\n", appId);
    }

    public static String getCsrfToken() {
        return "document.getElementsByName('csrf-token')[0].content";
    }

    public static String getIsOnLoginPage() {
        return "document.body.contains(document.getElementById('id_login_username')) && document.body.contains(document.getElementById('id_login_password'));\n";
    }

    public static String getOpenVideoVisitJs() {
        return "function openVideoVisit(tenant, visit, name, type, uniqueId, realmId) {\n  Android.launchVideoVisit(tenant, visit, name, window.location.href, type, uniqueId, realmId);\n}\n";
    }

    public static String getPageIframeUrls() {
        // The script's final expression, iframeUrls, is its result: an array of src strings, which
        // is empty when the page has no iframes.
        return "var iframeUrls = [] \nvar iFrames = document.getElementsByTagName('iframe'); \nfor (var i = 0; i < iFrames.length; i++){ \niframeUrls[i] = iFrames[i].src; \n} \niframeUrls;";
    }
}
