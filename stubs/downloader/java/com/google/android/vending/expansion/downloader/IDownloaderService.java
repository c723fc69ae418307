/*
 * Stand-in for the service interface of Google's APK expansion downloader library, which no
 * registry here serves: only the members that the app uses.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void setDownloadFlags(int flags);

    /** Registers the client's messenger; the service answers it with its current state. */
    void onClientUpdated(Messenger clientMessenger);
}
