/*
 * Stand-in for the client stub interface of Google's APK expansion downloader library, which no
 * registry here serves: only the members that the app uses.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    void connect(Context context);

    void disconnect(Context context);

    Messenger getMessenger();
}
