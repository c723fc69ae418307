/*
 * Stand-in for the download service of Google's APK expansion downloader library, which no
 * registry here serves. Started, it would ask Google Play's licensing service which expansion
 * files to fetch; that service can't be had here and its stand-in always refuses, so the state
 * becomes STATE_FAILED_UNLICENSED and every bound client is told. There is no download code.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service {
    private int state = IDownloaderClient.STATE_IDLE;
    private int downloadFlags;
    private final List<Messenger> clients = new ArrayList<Messenger>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS) {
                downloadFlags = msg.arg1;
            } else if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
                clients.add(msg.replyTo);
                sendState(msg.replyTo);
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isLicensed()) {
            state = IDownloaderClient.STATE_FAILED_UNLICENSED;
            for (Messenger client : clients) {
                sendState(client);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The stand-in for Google Play's licensing service: it always refuses. */
    private boolean isLicensed() {
        return false;
    }

    private void sendState(Messenger client) {
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            Log.w("DownloaderService", "client gone", e);
        }
    }
}
