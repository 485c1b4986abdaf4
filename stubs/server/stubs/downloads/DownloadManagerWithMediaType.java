/*
 * Stands in for the device's download service where Robolectric's ShadowDownloadManager falls
 * short: DownloadManager.getMimeTypeForDownloadedFile, which on a device reads the completed
 * download's media type (the type the request asked for) and under the stock shadow throws
 * "Column not found". Register it with @Config(shadows = DownloadManagerWithMediaType.class).
 */
package stubs.downloads;

import android.app.DownloadManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DownloadManagerWithMediaType extends ShadowDownloadManager {

    @Implementation
    protected String getMimeTypeForDownloadedFile(long id) {
        DownloadManager.Request request = getRequest(id);
        if (request == null) return null;
        CharSequence type = Shadow.<ShadowRequest>extract(request).getMimeType();
        return type == null ? null : type.toString();
    }
}
