/*
 * Stand-in for Firebase Cloud Messaging: the service base class that receives pushes. A push is
 * delivered by calling onMessageReceived with a RemoteMessage on the main thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called for every push; does nothing unless overridden.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Called when the installation gets a new token; does nothing unless overridden.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
