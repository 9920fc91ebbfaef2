/*
 * Handles Firebase push messaging. It fetches, stores and deletes the sender token, and turns the
 * data map of a push message into an action. handleMessage reads the numeric action code and then
 * does one of three things: it asks HeartbeatManager for a settings refresh, it sends a local
 * broadcast holding the parsed message or an error text, or it posts a notification whose tap and
 * buttons open WelcomeActivity. The static token methods need setConfig to have supplied a
 * TitleProvider first; otherwise they throw IllegalArgumentException.
 */
package com.pelrinex.print.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelrinex.android.view.welcome.WelcomeActivity;
import com.pelrinex.print.R;
import com.pelrinex.print.base.BaseApplication;
import com.pelrinex.print.config.TitleProvider;
import com.pelrinex.print.heartbeat.HeartbeatManager;
import com.pelrinex.print.models.FaxInboxDocument;
import com.pelrinex.print.models.PrintDocument;
import com.pelrinex.print.models.RequestType;
import com.pelrinex.print.models.UqDocument;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.NetworkState;
import com.pelrinex.print.util.PreferenceUtils;
import com.pelrinex.print.util.SdkUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Map;

/**
 * Manages the Firebase push token, the notification channel and the data of push notifications.
 */
public class GcmManager {

    /**
     * Static, so a config set once through setConfig serves every instance and the static token
     * methods.
     */
    private static TitleProvider config;
    private final String defaultValue = "default";
    /**
     * Keys looked up in the push data map; the value under actionCodeKey must parse as an integer,
     * and that integer is compared with RequestType values.
     */
    protected final String actionCodeKey = "action_code";
    protected final String documentIdKey = "document_id";
    protected final String documentNameKey = "document_name";
    private final String documentFormatKey = "document_format";
    private final String downloadUrlKey = "download_url";
    private final String encryptedKeyKey = "encrypted_symmetric_key";
    private final String encryptedIvKey = "encrypted_symmetric_iv";
    private final String compressedKey = "compressed";
    protected final String messageKey = "message";

    // The interface used to interact with the notification system, used to create the channel and cancel push notifications
    protected NotificationManager notificationManager;
    // refreshes the settings on request
    protected HeartbeatManager heartbeatManager;

    /**
     * initNotificationChannel also assigns notificationManager, so the channel and the manager
     * exist before any notification is posted or cancelled.
     */
    public GcmManager() {
        initNotificationChannel();
        heartbeatManager = new HeartbeatManager();
    }


    /**
     * Taken from the application singleton, so the manager works from services without being
     * handed a context.
     */
    public Context getContext() {
        return BaseApplication.getInstance().getApplicationContext();
    }


    // interface to fetch the required config
    public static void setConfig(TitleProvider config) {
        GcmManager.config = config;
    }


    /**
     * Since Android Oreo, notifications need a channel; this creates the app's channel.
     */
    private void initNotificationChannel() {
        // The manager is fetched before the version check, so notify and cancelAll have it on
        // every Android version, not just where the channel is created.
        notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (!SdkUtils.isOreoOrLater())
            return;

        // The same session channel id is passed to the notification builder in
        // showDocumentNotification, so the two must match.
        NotificationChannel channel = new NotificationChannel(BaseApplication.getInstance().getSession().getNotificationChannelId(), getContext().getString(R.string.breezy_print), NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }


    // fetch the token from firebase
    public static String fetchToken() throws IOException{
        // The check fails with an unchecked exception before any Firebase call is made.
        if (config == null) {throw new IllegalArgumentException("GcmManager must implement IGcmManagerConfig Interface");}

        String senderId = config.getSenderId();
        // A blank sender id returns an empty string and leaves the stored token unchanged.
        if (AppUtils.isBlank(senderId))
            return "";

        // getToken blocks and may throw IOException, which propagates to the caller, so this
        // method must run off the main thread.
        String token = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
        // Stored so that registerDevice's success log can report whether a token is present.
        saveToken(token);
        return token;
    }


    public static void deleteTokenInBackground() {
        if (config == null) {throw new IllegalArgumentException("GcmManager must implement IGcmManagerConfig Interface");}

        String senderId = config.getSenderId();
        if (AppUtils.isBlank(senderId))
            return;

        // deleteToken blocks the calling thread, so it runs on a background thread
        new Thread(() -> deleteToken(senderId)).start();
    }


    /**
     * An IOException is logged and swallowed, so callers never learn whether the deletion failed.
     */
    private static void deleteToken(String senderId) {
        try {
            FirebaseInstanceId.getInstance().deleteToken(senderId, "FCM");
        } catch (IOException e){
            e.printStackTrace();
            LogUtils.logWithException(Log.ERROR, GcmManager.class.getSimpleName(), "IOException is Thrown While Executing FireBase DeleteToken Request", e);
        }
    }


    // Save obtained token to shared preferences
    private static void saveToken(String token) {
        // Same preferences file and key as loadToken; clearStoredToken removes the whole file.
        PreferenceUtils.putPreference("GCM_SHARED_PREFERENCES", "GCM_SHARED_PREFERENCES_TOKEN", token);
    }


    // Retrieve token from shared preferences
    private static String loadToken() {
        // Returns an empty string when no token has been saved.
        return PreferenceUtils.getPreference("GCM_SHARED_PREFERENCES", "GCM_SHARED_PREFERENCES_TOKEN", "");
    }


    public static void clearStoredToken() {
        PreferenceUtils.clearPreferences("GCM_SHARED_PREFERENCES");
    }


    // Register/refresh the GCM token with the server that sends the push notifications
    public void registerDevice() {
        // Returns without contacting the server when no user is signed in.
        if (!OAuthManager.isAuthenticated()) {
            return;
        }

        // The device is registered by asynchronously logging in the last user again; the callbacks
        // only log the result, and on success they report whether a token is stored but never its
        // value.
        OAuthManager.getInstance().loginWithLastUserAsync(new CallbackTask() {
            @Override
            public void onSuccess() {
                LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "GCM Token Refreshed Successfully : " + (AppUtils.isBlank(loadToken()) ? "no token stored" : "token stored"));
            }

            @Override
            public void onError(Exception error) {
                LogUtils.logWithException(Log.DEBUG, getClass().getSimpleName(), "Could Register Client to Acme API. Called from GCM onTokenRefresh", error);
            }

            @Override
            public void onFinished() {}
        });
    }

    /**
     * Refreshes the settings when the push notification data carries the get settings action code.
     */
    public void handleGetSettingsCommand(Map<String, String> data) {
        // Integer.parseInt throws NumberFormatException when the action code is missing (null) or
        // not numeric, so a direct caller must make sure the key holds a number.
        int command = Integer.parseInt(data.get(actionCodeKey));
        if (command != RequestType.GetSettings.getValue()) {
            return;
        }

        heartbeatManager.refreshSettings();
    }


    /**
     * Acts on a push message's data by its action code: settings, a rendered-file message for
     * PrintService (as SqsQueueReceiver broadcasts it), or a notification for a UQ document or an
     * inbound fax.
     */
    public void handleMessage(@NonNull Map<String, String> data) {
        // A missing action code makes the message a no-op, but a present, non-numeric code still
        // throws on the next parse.
        if (!data.containsKey(actionCodeKey))
            return;

        int command = Integer.parseInt(data.get(actionCodeKey));
        if (command == RequestType.GetSettings.getValue()) {
            handleGetSettingsCommand(data);
        } else if (command == RequestType.GetDocument.getValue() || command == RequestType.StopWaitingForDocument.getValue()) {
            broadcastDocumentMessage(command, data);
        } else if ((command == RequestType.PrintFromUQ.getValue() || command == RequestType.InboundFaxDocument.getValue())
                && hasRequiredFields(data)) {
            showDocumentNotification(command == RequestType.InboundFaxDocument.getValue(), data);
        }
    }


    private void broadcastDocumentMessage(int command, Map<String, String> data) {
        // The map is turned into a JSON tree and then into GcmMessage, so the map keys are matched
        // against GcmMessage's serialized names, and only fields marked @Expose are filled.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        GcmMessage message = gson.fromJson(gson.toJsonTree(data), GcmMessage.class);
        Intent intent = new Intent("GCM_Download_Push_Message_Received_Action");
        // GetDocument sends the whole message. StopWaitingForDocument sends only an error string,
        // and uses the rendering-failed resource text when the pushed error is blank.
        if (command == RequestType.GetDocument.getValue()) {
            intent.putExtra("GCM_Download_Push_Message_Extras", message);
        } else {
            String error = message.getErrorMessage();
            intent.putExtra("GCM_Download_Push_Message_Error", AppUtils.isBlank(error)
                    ? getContext().getString(R.string.wifi_print_rendering_failed_error_message) : error);
        }
        // A local broadcast reaches only receivers registered with LocalBroadcastManager inside
        // this app process.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }


    /**
     * The tap and each action open WelcomeActivity with the action and the document attached; an
     * inbound fax also marks the inbox unseen.
     */
    private void showDocumentNotification(boolean isFax, Map<String, String> data) {
        // The key's presence is guaranteed by hasRequiredFields, but a non-numeric id still throws
        // NumberFormatException here.
        int documentId = Integer.parseInt(data.get(documentIdKey));
        PrintDocument document;
        if (isFax) {
            FaxInboxDocument fax = new FaxInboxDocument();
            fax.setDocumentId(documentId);
            document = fax;
            // Marks the fax inbox as unseen before the notification is built.
            NetworkState.setInboundFaxItemsSeen(false);
        } else {
            UqDocument uq = new UqDocument();
            uq.setDocumentId(documentId);
            uq.setDocumentName(data.get(documentNameKey));
            // A UQ document carries a one-element id list holding its own id.
            uq.setMultipleDocumentIds(new int[] {documentId});
            document = uq;
        }

        // Uses the pushed message text; the resource text is used only when the message key is
        // absent.
        String text = getMessageOrDefault(data, getContext().getString(isFax ? R.string.notification_inbound_fax_document : R.string.notification_uq_document));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), BaseApplication.getInstance().getSession().getNotificationChannelId())
                .setSmallIcon(isFax ? R.drawable.ic_fax_white_48dp : R.drawable.ic_print_white_48dp)
                .setColor(ContextCompat.getColor(getContext(), R.color.breezy_blue))
                .setContentTitle(getContext().getString(R.string.breezy_print))
                .setContentText(text)
                .setAutoCancel(true);
        // Fax notifications open the view action on tap and offer view, print, and scan-and-print
        // buttons; UQ notifications open print on tap and offer print and scan-and-print.
        if (isFax) {
            PendingIntent view = notificationIntent(NotificationAction.VIEW_INBOUND_FAX_DOCUMENT, document, documentId);
            builder.setContentIntent(view)
                    .addAction(0, getContext().getString(R.string.notification_action_view), view)
                    .addAction(0, getContext().getString(R.string.notification_action_print), notificationIntent(NotificationAction.PRINT_INBOUND_FAX_DOCUMENT, document, documentId))
                    .addAction(0, getContext().getString(R.string.notification_action_scan_and_print), notificationIntent(NotificationAction.SCAN_AND_PRINT_INBOUND_FAX_DOCUMENT, document, documentId));
        } else {
            PendingIntent print = notificationIntent(NotificationAction.PRINT_UQ_DOCUMENT, document, documentId);
            builder.setContentIntent(print)
                    .addAction(0, getContext().getString(R.string.notification_action_print), print)
                    .addAction(0, getContext().getString(R.string.notification_action_scan_and_print), notificationIntent(NotificationAction.SCAN_AND_PRINT_UQ_DOCUMENT, document, documentId));
        }
        // The notification id is the document id, so a later push for the same id replaces the
        // shown notification, even when one is a fax and the other a UQ document.
        notificationManager.notify(documentId, builder.build());
    }


    // One request code per document and action, so each pending intent keeps its own extras
    private PendingIntent notificationIntent(NotificationAction action, PrintDocument document, int documentId) {
        Intent intent = new Intent(getContext(), WelcomeActivity.class);
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK starts
        // WelcomeActivity in a cleared task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("GCM_NOTIFICATION_ACTION", action.toString());
        // The extra key depends on the document type, so the receiving side must check both keys.
        intent.putExtra(document instanceof FaxInboxDocument ? "GCM_NOTIFICATION_INBOUND_FAX_DOCUMENT_ATTACHMENT"
                : "GCM_NOTIFICATION_UQ_DOCUMENT_ATTACHMENT", document);
        // Example: with 5 actions, document 7 with PRINT_INBOUND_FAX_DOCUMENT (ordinal 1) gives
        // request code 36, VIEW_INBOUND_FAX_DOCUMENT (ordinal 4) gives 39, and document 8 starts
        // at 40. Codes stay distinct for ids from 0 to Integer.MAX_VALUE / 5. FLAG_UPDATE_CURRENT
        // puts the newest extras into an existing pending intent with the same code.
        return PendingIntent.getActivity(getContext(), documentId * NotificationAction.values().length + action.ordinal(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Checks whether the bundle carries the given notification action.
     */
    public static boolean isNotificationAction(Bundle bundle, NotificationAction action) {
        if (action == null || bundle == null)
            return false;

        // Compares against the enum name stored under GCM_NOTIFICATION_ACTION by
        // notificationIntent; a missing extra yields false.
        return action.toString().equals(bundle.getString("GCM_NOTIFICATION_ACTION"));
    }


    /**
     * cancelAll removes every notification this app has shown, not only the document
     * notifications.
     */
    public void cancelAllNotifications() {
        if (notificationManager == null)
            return;

        notificationManager.cancelAll();
    }


    public void dismissAllNotifications() {
        if (notificationManager == null)
            return;

        notificationManager.cancelAll();
    }


    /**
     * Only key presence is checked, so a null or non-numeric value can still reach the parse in
     * showDocumentNotification.
     */
    protected boolean hasRequiredFields(@NonNull Map<String, String> data) {
        return  (data.containsKey(actionCodeKey)) &&
                (data.containsKey(messageKey)) &&
                (data.containsKey(documentIdKey)) &&
                (data.containsKey(documentNameKey));
    }


    /**
     * When the key is present its value is returned even if that value is null; the default is
     * used only when the key is absent.
     */
    protected String getMessageOrDefault(@NonNull Map<String, String> data, String defaultMessage) {
        if (!data.containsKey(messageKey))
            return defaultMessage;

        return data.get(messageKey);
    }

}
