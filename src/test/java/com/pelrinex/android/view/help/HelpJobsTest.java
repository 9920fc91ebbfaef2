/*
 * Robolectric tests of the Help screen, opened from the navigation drawer of a signed-in session
 * through AppDriver. The first test goes from the help home to the pager and back. It then opens
 * the knowledge-base WebView, steps back through that WebView's own history, and finally reaches
 * the support mail chooser once a mail app is registered with the shadow package manager. The
 * second test shows that with no such app an info dialog appears and nothing is started. Each step
 * waits through AppDriver before asserting, since fragment swaps complete on the main looper.
 */
package com.pelrinex.android.view.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.print.R;
import com.pelrinex.start.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    /**
     * The help activity holds a fragment in its fragmentContainer, and that fragment swaps its
     * pages into a child container with the same id, so the lookup goes through both fragment
     * managers to reach the page on show.
     */
    private static Fragment page(HelpActivity help) {
        return help.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                .getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void helpShowsPagerKnowledgeBaseAndMailsSupport() throws Exception {
        HelpActivity help = (HelpActivity) AppDriver.fromDrawer(AppDriver.signedIn(), NavigationItemType.HELP);

        AppDriver.click(help, R.id.howBreezyWorks);
        AppDriver.waitFor("the pager", () -> page(help) instanceof HowBreezyWorksFragment);
        ViewPager pager = help.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Back from the pager returns to the help home page; idle runs the fragment transaction
        // before the check.
        help.onBackPressed();
        AppDriver.idle();
        assertTrue(page(help) instanceof HelpHomeFragment);

        AppDriver.click(help, R.id.browseKnowledgeBase);
        AppDriver.waitFor("the knowledge base", () -> page(help) instanceof KnowledgeBaseFragment);
        WebView web = help.findViewById(R.id.webView);
        assertEquals("https://support.vendor.example", shadowOf(web).getLastLoadedUrl());
        // Two pages of history (the host's WebView keeps it): the toolbar's back arrow goes back a page
        shadowOf(web).pushEntryToHistory("https://support.vendor.example");
        shadowOf(web).pushEntryToHistory("https://support.vendor.example/faq");
        android.support.v7.widget.Toolbar bar = help.getToolbar();
        // Toolbar has no getter for its navigation button, so the loop clicks the ImageButton
        // whose drawable is the very navigation icon object, compared by reference.
        for (int i = 0; i < bar.getChildCount(); i++) {
            android.view.View arrow = bar.getChildAt(i);
            if (arrow instanceof android.widget.ImageButton && ((android.widget.ImageButton) arrow).getDrawable() == bar.getNavigationIcon()) arrow.performClick();
        }
        AppDriver.idle();
        // The arrow steps the WebView back from the second pushed entry to the first, and the
        // knowledge base stays on show instead of closing.
        assertTrue(page(help) instanceof KnowledgeBaseFragment);
        assertEquals("https://support.vendor.example", web.getUrl());
        // This back press leaves the knowledge base, so the contact row of the help home can be
        // clicked next.
        help.onBackPressed();
        AppDriver.idle();

        // Registering a resolvable app for a mailto ACTION_SENDTO intent makes the contact action
        // start a chooser instead of the no-mail dialog seen in the second test.
        Intent mail = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "org.example.mail";
        app.activityInfo.name = "org.example.mail.Compose";
        shadowOf(help.getPackageManager()).addResolveInfoForIntent(mail, app);
        AppDriver.click(help, R.id.contactBreezySupport);
        AppDriver.waitFor("the chooser", () -> shadowOf(help).peekNextStartedActivity() != null);
        // The started activity is the chooser; the mail intent it offers sits in its EXTRA_INTENT.
        Intent sent = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertArrayEquals(new String[]{"support@acme.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The body is passed as the assert message so that a failure prints the whole text.
        assertTrue(body, body.contains("Application Name : " + help.getString(R.string.app_name)));
        assertTrue(body, body.contains("OS Version : Android-"));
    }

    @Test
    public void contactSupportWithoutAMailAppSaysSo() throws Exception {
        HelpActivity help = (HelpActivity) AppDriver.fromDrawer(AppDriver.signedIn(), NavigationItemType.HELP);
        AppDriver.click(help, R.id.contactBreezySupport);
        // No resolve info is registered in this test, so the contact action finds no mail app.
        AppDriver.waitFor("the info dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.widget.TextView text = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.infoTextView);
        assertEquals(help.getString(R.string.no_email_application_found), text.getText().toString());
        // A null from peekNextStartedActivity shows that neither a chooser nor a mail activity was
        // started.
        assertEquals(null, shadowOf(help).peekNextStartedActivity());
    }
}
