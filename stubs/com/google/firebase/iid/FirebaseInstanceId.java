// Stand-in for Firebase's FirebaseInstanceId (not served; it talks to Google's servers). Tokens are
// made on this device: one per sender id and scope, kept in the app's SharedPreferences (so once
// per install) until deleteToken. The app context comes from ActivityThread.currentApplication().
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id_standin";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseInstanceId instance;

    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(currentApplication());
        }
        return instance;
    }

    /** The token for this sender and scope; made and stored on first call. */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = key(authorizedEntity, scope);
        String token = prefs.getString(key, null);
        if (token == null) {
            token = getId() + ":" + random(105);
            if (!prefs.edit().putString(key, token).commit()) {
                throw new IOException("Could not store the token");
            }
        }
        return token;
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        if (!prefs.edit().remove(key(authorizedEntity, scope)).commit()) {
            throw new IOException("Could not delete the token");
        }
    }

    /** The instance id of this install, made once. */
    private synchronized String getId() {
        String id = prefs.getString("id", null);
        if (id == null) {
            id = random(8);
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    private static String key(String authorizedEntity, String scope) {
        if (authorizedEntity == null || scope == null) {
            throw new IllegalArgumentException("Sender id and scope are required");
        }
        return "token|" + authorizedEntity + "|" + scope;
    }

    private static String random(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Context) app;
            }
        } catch (ReflectiveOperationException ignored) {
            // falls through
        }
        throw new IllegalStateException("No application is running yet");
    }
}
