package com.ixravio.healthelife_android.libraries.hlcommonslib.util;

/**
 * AppType.java
 * 
 * This class contains utilities related to determining the type of app we are working with
 */

public class AppType {

    private AppType(){}

    /**
     * True when the URL contains any of these host fragments anywhere in it; a null URL throws.
     */
    public static boolean isPatientPortal(String endpointURL) {
        return endpointURL.contains(".clinic-one.example") ||
                endpointURL.contains(".records.carehub.example") ||
                endpointURL.contains(".preprod-clinic.example") || endpointURL
                .contains(".testbed-wellness.example");
    }
}
