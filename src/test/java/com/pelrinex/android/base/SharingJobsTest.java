/*
 * Follows another app's share or view intent through IntentFilterActivity, the welcome screen and
 * PrintActivity under Robolectric. Every test starts signed in with the storage permission
 * granted. share() runs the normal hand-on and checks that the filter activity finishes. The tests
 * cover shared text, a shared PDF, a release link that must open the UQ documents fragment, and an
 * unsupported file that must show an error dialog and close without starting anything.
 */
package com.pelrinex.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.pelrinex.android.view.document.uqueue.UQueueFragment;
import com.pelrinex.android.view.home.PrintActivity;
import com.pelrinex.android.view.welcome.WelcomeActivity;
import com.pelrinex.print.R;
import com.pelrinex.start.AppDriver;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

    @Before
    public void signedInWithStorage() throws Exception {
        AppDriver.signedIn();
        // The permission is granted on the shadow application, so every test starts with it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** Another app's share reaches IntentFilterActivity, which hands on through the welcome screen. */
    private static PrintActivity share(Intent intent) throws Exception {
        // An explicit component sends the intent straight to IntentFilterActivity, without any
        // intent resolution.
        intent.setComponent(new ComponentName(AppDriver.context(), IntentFilterActivity.class));
        Activity filter = AppDriver.start(intent);
        Activity welcome = AppDriver.next(filter);
        assertEquals(WelcomeActivity.class, welcome.getClass());
        // The filter screen has to finish itself after handing on; otherwise it would stay in the
        // back stack.
        assertTrue(filter.isFinishing());
        return (PrintActivity) AppDriver.next(welcome);
    }

    private static String documentName(PrintActivity print) {
        return ((TextView) print.findViewById(R.id.documentNameText)).getText().toString();
    }

    @Test
    public void sharedTextBecomesTheDocument() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shopping list");
        PrintActivity print = share(send);
        String name = documentName(print);
        // Only the .txt ending is checked, because the rest of the generated name isn't fixed. The
        // name is passed as the assertion message, so a failure shows it.
        assertTrue(name, name.endsWith(".txt"));
    }

    @Test
    public void sharedPdfBecomesTheDocument() throws Exception {
        File pdf = new File(AppDriver.context().getCacheDir(), "minutes.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf));
        // The document name is the file name of the shared URI.
        assertEquals("minutes.pdf", documentName(share(send)));
    }

    @Test
    public void releaseLinkOpensTheUqDocuments() throws Exception {
        PrintActivity print = share(new Intent(Intent.ACTION_VIEW, Uri.parse("breezy://uq/release")));
        // The fragment swap happens after the activity starts, so the check is polled instead of
        // asserted once.
        AppDriver.waitFor("the UQ documents", () -> print.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer) instanceof UQueueFragment);
    }

    @Test
    public void unsupportedFileSaysSoAndCloses() throws Exception {
        File zip = new File(AppDriver.context().getCacheDir(), "photos.zip");
        Files.write(zip.toPath(), new byte[]{'P', 'K', 3, 4});
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip));
        // The intent goes straight to the filter activity instead of through share(), because no
        // hand-on to the welcome screen is expected here.
        view.setComponent(new ComponentName(AppDriver.context(), IntentFilterActivity.class));
        Activity filter = AppDriver.start(view);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.infoTextView);
        assertEquals(filter.getString(R.string.file_type_not_supported), message.getText().toString());
        // Clicks the positive button of the latest dialog by its layout id, in the same way a user
        // confirms the message.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        AppDriver.waitFor("the screen to close", filter::isFinishing);
        // No activity was started, so the unsupported file went no further than the filter screen.
        assertEquals(null, shadowOf(filter).getNextStartedActivity());
    }
}
