/*
 * Sends breadcrumbs, handled exceptions, user-action events and global attributes to New Relic,
 * and each call does nothing unless the build flag ENABLE_NEW_RELIC is set. The methods share no
 * state.
 */
package com.ixravio.healthelife_android.libraries.hlcommonslib.util;

import com.ixravio.healthelife_android.BuildConfig;
import com.newrelic.agent.android.NewRelic;

import java.util.HashMap;
import java.util.Map;

/**
 * Logger.java
 *
 * This class is responsible for handling all the logging
 */

public class Logger {

    public void logBreadCrumb(String eventName,Map<String, Object> params) {
        if (BuildConfig.ENABLE_NEW_RELIC){
            NewRelic.recordBreadcrumb(eventName, params);
        }
    }

    public void logHandledException(Exception e, Map<String, Object> params) {
        if (BuildConfig.ENABLE_NEW_RELIC) {
            NewRelic.recordHandledException(e, params);
        }
    }
    public void logHandledException(Exception e, String attributeName, String attributeValue) {
        if (BuildConfig.ENABLE_NEW_RELIC) {

            // The anonymous subclass's initializer fills the map with exactly one attribute, the
            // given name mapped to the given value.
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put(attributeName, attributeValue);
                }
            };

            NewRelic.recordHandledException(e, params);
        }
    }

    public void logUserAction(String type, String status, Map<String, Object> params){
        if (BuildConfig.ENABLE_NEW_RELIC) {
            // A null map is replaced with a new one. Otherwise the caller's map is changed in
            // place, so, for example, type "download" with status "started" stays in it as
            // download=started.
            if(params == null){
                params = new HashMap<>();
            }
            params.put(type, status);
            // Every user action goes under the one event name "UserAction" and is told apart only
            // by its attributes.
            NewRelic.recordCustomEvent("UserAction", params);
        }
    }

    public void setGlobalAttribute(String attributeName, String value){
        if(BuildConfig.ENABLE_NEW_RELIC){
            NewRelic.setAttribute(attributeName, value);
        }
    }

}
