// Stand-in for Firebase's FirebaseInstanceIdService (not served): the service the app extends to
// hear of token changes. Tokens of the FirebaseInstanceId stand-in never change on their own, so
// onTokenRefresh is only called by whoever starts the service with a refresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }
}
