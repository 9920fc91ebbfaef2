// Stand-in for Firebase's FirebaseMessagingService (the served AAR needs the real firebase-iid, which
// clashes with the instance-id stand-in and needs androidx): the service the app extends to take
// push messages. The system starts it with a com.google.firebase.MESSAGING_EVENT intent whose
// extras are the message's data; each one is handed to onMessageReceived on the starting thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
