package com.pelrinex.print.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.pelrinex.android.view.fax.FaxActivity;
import com.pelrinex.android.view.home.PrintHomeFragment;
import com.pelrinex.android.view.scanner.QrScannerFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.api.ApiUrls;
import com.pelrinex.print.models.FaxInboxDocument;
import com.pelrinex.stubs.api.PrintApiStandIn;
import com.pelrinex.start.AppDriver;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** Push messages, delivered as the system does, to an app signed in from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Test
    public void settingsAndDocumentMessages() throws Exception {
        PrintApiStandIn api = AppDriver.api();
        // Camera permission is granted up front; one notification action opens the QR scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        AppDriver.signedIn();
        String settingsPath = "client/" + ApiUrls.getClientKey() + "/settings";
        // The baseline is the count once settled after sign-in, so the wait below passes only on a
        // read that follows the push.
        int reads = AppDriver.settled(() -> api.getRequestCount(settingsPath));
        AppDriver.push(Map.of("action_code", "1"));
        AppDriver.waitFor("the settings", () -> api.getRequestCount(settingsPath) > reads);

        // A held document's message without its name posts nothing
        AppDriver.push(Map.of("action_code", "2", "message", "Waiting", "document_id", "8001"));
        // Checked straight after the push: a document_id without a document_name left no
        // notification.
        assertTrue(notifications().getAllNotifications().isEmpty());
        AppDriver.push(Map.of("action_code", "2", "message", "Quarterly report.txt is waiting",
                "document_id", "8001", "document_name", "Quarterly report.txt"));
        // The notification's id is the document_id, 8001.
        Notification uq = notifications().getNotification(8001);
        assertEquals("Quarterly report.txt is waiting", uq.extras.getString(Notification.EXTRA_TEXT));
        // Action 0 leads to home with the document selected, and action 1 leads to the QR scanner.
        PrintHomeFragment home = AppDriver.waitForFragment(open(uq.actions[0]), PrintHomeFragment.class);
        AppDriver.waitFor("the document on home", () -> "Quarterly report.txt".equals(home.getDocumentName()));
        AppDriver.waitForFragment(open(uq.actions[1]), QrScannerFragment.class);

        AppDriver.push(Map.of("action_code", "6", "message", "New fax", "document_id", "7001", "document_name", "Fax"));
        Notification fax = notifications().getNotification(7001);
        Activity inbox = open(fax.actions[0]);
        assertEquals(FaxActivity.class, inbox.getClass());
        // The inbox is ready once its RecyclerView exists and shows two rows.
        AppDriver.waitFor("the inbox", () -> inbox.findViewById(R.id.faxInboxRecyclerView) != null
                && ((RecyclerView) inbox.findViewById(R.id.faxInboxRecyclerView)).getChildCount() == 2);
        PrintHomeFragment faxHome = AppDriver.waitForFragment(open(fax.actions[1]), PrintHomeFragment.class);
        // selectedDocument is a field of the fragment read by reflection; the wait ends once it's
        // set, then its id must be 7001.
        AppDriver.waitFor("the fax on home", () -> ReflectionHelpers.getField(faxHome, "selectedDocument") != null);
        assertEquals(7001, ((FaxInboxDocument) ReflectionHelpers.getField(faxHome, "selectedDocument")).getDocumentId());
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) AppDriver.context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The user taps the notification's action: the launcher forwards to the screen it opens. */
    private static Activity open(Notification.Action action) throws Exception {
        action.actionIntent.send();
        // The intent started by the PendingIntent is taken from the application shadow and started
        // through AppDriver; next then follows where that screen sends the user.
        Activity welcome = AppDriver.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return AppDriver.next(welcome);
    }
}
