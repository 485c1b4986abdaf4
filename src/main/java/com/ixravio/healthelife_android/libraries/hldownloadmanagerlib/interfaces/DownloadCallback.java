package com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.interfaces;

/**
 * Notified by {@link com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.HLDownLoadListener}
 * when a download has finished.
 */
public interface DownloadCallback {

    /**
     * @param path the url of the finished download
     */
    void downloadFinished(String path);
}
