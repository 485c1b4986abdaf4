package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files the web view hands to other apps through the FileProvider.
 */
public class HLFileUtil {

    /**
     * A new empty JPEG file in the app's external Pictures folder, for a camera capture.
     */
    public static File createImageFile(Context context) throws IOException {
        // Locale.US keeps the stamp in ASCII digits whatever the device's locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds random digits, so two captures in the same second still get distinct
        // files.
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }
}
