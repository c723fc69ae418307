/*
 * Receives the broadcast whose class DLService names as its alarm receiver, and asks the expansion
 * downloader library to start DLService if a download is still needed.
 */
package com.miveza.kof2012a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AlarmReceiver extends BroadcastReceiver {
    
	@Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, DLService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is only printed, so the broadcast is dropped.
            e.printStackTrace();
        }
    }

}
