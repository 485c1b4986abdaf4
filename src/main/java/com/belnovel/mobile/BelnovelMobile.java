package com.belnovel.mobile;

import android.content.Context;

/**
 * Entry point of the Belnovel mobile code. It keeps the application context for the parts that
 * run outside an activity (the Samsung Health service, the session and the parsers).
 */
public class BelnovelMobile {

    private static final BelnovelMobile INSTANCE = new BelnovelMobile();
    private static Context applicationContext;

    public static BelnovelMobile getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        // Keeps the application context rather than the one passed in, so a passed activity is not
        // held for the life of the process.
        applicationContext = context.getApplicationContext();
    }

    /**
     * @return the context given to initialize, or null before it is called
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
