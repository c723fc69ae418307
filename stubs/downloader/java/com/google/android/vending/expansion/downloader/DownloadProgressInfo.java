/*
 * Stand-in for the progress record of Google's APK expansion downloader library, which no
 * registry here serves: only the fields that the app reads.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
