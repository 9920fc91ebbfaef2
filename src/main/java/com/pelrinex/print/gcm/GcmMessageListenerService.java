package com.pelrinex.print.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase hands each push message to this service; its data goes to GcmManager.
 */
public class GcmMessageListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        new GcmManager().handleMessage(message.getData());
    }

}
