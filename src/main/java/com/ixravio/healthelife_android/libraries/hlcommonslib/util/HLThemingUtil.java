package com.ixravio.healthelife_android.libraries.hlcommonslib.util;

import android.content.Context;
import android.graphics.Color;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;

/**
 * HLThemingUtil.java
 *
 * This class contains utilities related to theming the app.  Only if no branded theme is had will
 * a default color be set.
 */

public class HLThemingUtil {



    //the accent color falls back to the primary color, then to the default
    public static int getBrandedAccentColor(Context context) {
        String brandedAccentColorHex = HLSharePreference.getBrandedAccentColor(context);
        String brandedPrimaryColorHex = HLSharePreference.getBrandedPrimaryColor(context);

        // An empty preference string means unset. A non-empty value must be a color string
        // Color.parseColor accepts, or it throws.
        if (!brandedAccentColorHex.isEmpty()){                                 //check if have branded accentColor
            return Color.parseColor(brandedAccentColorHex);
        }else if(!brandedPrimaryColorHex.isEmpty()){                     //if none, check if have branded primaryColor
            return Color.parseColor(brandedPrimaryColorHex);
        }else                                                                         //if none, set default.
            return context.getResources().getColor(R.color.brandedAccentColor);
    }

    /**
     * Same fallback order as the accent color, but returns black or white picked against the
     * branded color. Only the default comes from a separate resource.
     */
    public static int getBrandedAccentContrastingColor(Context context) {
        String brandedAccentColorHex = HLSharePreference.getBrandedAccentColor(context);
        String brandedPrimaryColorHex = HLSharePreference.getBrandedPrimaryColor(context);

        if (!brandedAccentColorHex.isEmpty()){                                 //check if have branded accentColor
            // getContrastingColor reads fixed character positions, so the stored value must be in
            // #RRGGBB form here.
            return Color.parseColor(getContrastingColor(brandedAccentColorHex));
        }else if(!brandedPrimaryColorHex.isEmpty()){                     //if none, check if have branded primaryColor
            return Color.parseColor(getContrastingColor(brandedPrimaryColorHex));
        }else                                                                         //if none, set default.
            return context.getResources().getColor(R.color.brandedAccentContrastingColor);
    }

    //if no primary color is set, the default primary color is used
    public static int getBrandedPrimaryColor(Context context) {
        String brandedPrimaryColorHex = HLSharePreference.getBrandedPrimaryColor(context);

        if (!brandedPrimaryColorHex.isEmpty())
            return Color.parseColor(brandedPrimaryColorHex);
        else
            return context.getResources().getColor(R.color.brandedPrimaryColor);
    }

    public static int getBrandedPrimaryContrastingColor(Context context) {
        String brandedPrimaryColorHex = HLSharePreference.getBrandedPrimaryColor(context);

        if (!brandedPrimaryColorHex.isEmpty())
            return Color.parseColor(getContrastingColor(brandedPrimaryColorHex));
        else
            return context.getResources().getColor(R.color.brandedPrimaryContrastingColor);
    }

    /**
     * Quick-start falls back to the branded primary color, then to its own default resource.
     */
    public static int getBrandedQuickStartColor(Context context) {
        String brandedQuickStartColorHex = HLSharePreference.getBrandedQuickStartColor(context);
        String brandedPrimaryColorHex = HLSharePreference.getBrandedPrimaryColor(context);


        if (!brandedQuickStartColorHex.isEmpty()) {                 //if have branded quickstartColor
            return Color.parseColor(brandedQuickStartColorHex);
        } else if (!brandedPrimaryColorHex.isEmpty()) {             //if none, check if have branded primaryColor
            return Color.parseColor(brandedPrimaryColorHex);
        } else {
            return context.getResources().getColor(R.color.brandedQuickStartColor);
        }
    }


    public static int getBrandedQuickStartContrastingColor(Context context) {
        String brandedQuickStartColorHex = HLSharePreference.getBrandedQuickStartColor(context);
        String brandedPrimaryColorHex = HLSharePreference.getBrandedPrimaryColor(context);


        if (!brandedQuickStartColorHex.isEmpty()) {                 //if have branded quickstartColor
            return Color.parseColor(getContrastingColor(brandedQuickStartColorHex));
        } else if (!brandedPrimaryColorHex.isEmpty()) {             //if none, check if have branded primaryColor
            return Color.parseColor(getContrastingColor(brandedPrimaryColorHex));
        } else {
            return context.getResources().getColor(R.color.brandedQuickStartContrastingColor);
        }
    }

    //if no secondary color is set, the default secondary color is used
    public static int getBrandedSecondaryColor(Context context) {
        String brandedSecondaryColorHex = HLSharePreference.getBrandedSecondaryColor(context);

        if (!brandedSecondaryColorHex.isEmpty()) {
            return Color.parseColor(brandedSecondaryColorHex);
        }else {
            return context.getResources().getColor(R.color.brandedSecondaryColor);
        }
    }

    public static int getBrandedSecondaryContrastingColor(Context context) {
        String brandedSecondaryColorHex = HLSharePreference.getBrandedSecondaryColor(context);

        if (!brandedSecondaryColorHex.isEmpty()) {
            return Color.parseColor(getContrastingColor(brandedSecondaryColorHex));
        }else {
            return context.getResources().getColor(R.color.brandedSecondaryContrastingColor);
        }
    }
    

    /*
    * Calculate if the color should be dark or light contrasting color
    */
    public static boolean isBrightColor(String color) {
        // Expects #RRGGBB: characters 1-2, 3-4 and 5-6 are the red, green and blue hex pairs. A
        // string shorter than seven characters throws.
        int r = Integer.valueOf(color.substring(1, 3), ColorConstants.radix);
        int g = Integer.valueOf(color.substring(3, 5), ColorConstants.radix);
        int b = Integer.valueOf(color.substring(5, 7), ColorConstants.radix);

        // Weighted brightness; strictly above 186 counts as bright. Example #336699: 51*0.299 +
        // 102*0.587 + 153*0.114 = 92.565, so it is dark.
        return ((( r * ColorConstants.redWeight) + (g * ColorConstants.greenWeight) + (b * ColorConstants.blueWeight)) > ColorConstants.brightnessThreshold);
    }

    /*
        We want to switch from a light theme to darker theme depending on primary color
         */
    public static boolean shouldUseDarkActionBarTheme(Context context) {
        String brandedPrimaryColorHex = HLSharePreference.getBrandedPrimaryColor(context);

        if (!brandedPrimaryColorHex.isEmpty()) {
            // A dark action bar goes with a dark branded primary. Without one, the resource
            // boolean decides.
            return !isBrightColor(brandedPrimaryColorHex);
        }else {
            return context.getResources().getBoolean(R.bool.shouldUseDarkActionBarTheme);
        }
    }


    /**
     * Black on bright colors, white on dark ones. It returns hex, so callers parse it again with
     * Color.parseColor.
     */
    static String getContrastingColor(String color){
        if (isBrightColor(color)){
            return ColorConstants.blackHex;
        } else {
            return ColorConstants.whiteHex;
        }
    }

    /**
     * The weights add up to 1.0, so the brightness score stays within 0-255, the same range as the
     * threshold.
     */
    static class ColorConstants {

        private static int radix = 16;
        private static double redWeight = 0.299;
        private static double greenWeight = 0.587;
        private static double blueWeight = 0.114;
        private static int brightnessThreshold = 186;
        private static String whiteHex = "#ffffff";
        private static String blackHex = "#000000";
    }
}
