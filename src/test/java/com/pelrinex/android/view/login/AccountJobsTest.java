/*
 * Drives the sign-in and registration screens end to end under Robolectric, against the API server
 * that AppDriver.api() reaches. Each test builds its account with AppDriver and checks the outcome
 * three ways: which activity is queued next, what OAuthManager.isAuthenticated reports, and what
 * the screen shows. Started activities are queued on the activity's shadow and not launched. So a
 * test waits until peekNextStartedActivity is non-null, then calls AppDriver.next to start what
 * was queued. Registration and sign-in run asynchronously, which is why each step that follows one
 * waits first.
 */
package com.pelrinex.android.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelrinex.android.view.home.PrintActivity;
import com.pelrinex.android.view.settings.BreezyWebViewFragment;
import com.pelrinex.android.view.welcome.WelcomeActivity;
import com.pelrinex.print.R;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.oauth.account.AccountType;
import com.pelrinex.print.oauth.account.AccountTypeStore;
import com.pelrinex.print.oauth.okta.OktaAuthenticationActivity;
import com.pelrinex.print.view.custom.LinkSpan;
import com.pelrinex.print.view.login.LoginFragment;
import com.pelrinex.print.view.login.RegisterFragment;
import com.pelrinex.start.AppDriver;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Each test ends by handing AppDriver.settled the API's running request count, so requests a
     * test left in flight are dealt with before the next test starts.
     */
    @After
    public void settle() throws InterruptedException {
        AppDriver.settled(AppDriver.api()::getRequestCount);
    }

    @Test
    public void registerThenSignInReachPrintActivity() throws Exception {
        // The domain given here decides the account flow: the Azure AD and Okta tests below differ
        // from this one only in the domain and a null password.
        String email = AppDriver.newEmail("example.com");
        Activity login = AppDriver.register(email, "secret-1", "secret-1");
        // peek leaves the queued start in place, so AppDriver.next can still take it on the next
        // line; registration is only done once an activity has been queued.
        AppDriver.waitFor("registration", () -> org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Activity print = AppDriver.next(login);
        assertEquals(PrintActivity.class, print.getClass());
        assertTrue(OAuthManager.isAuthenticated());
    }

    @Test
    public void signInWithEmailThenPasswordThroughTheGearDialog() throws Exception {
        String email = AppDriver.newEmail("example.com");
        Activity registered = AppDriver.register(email, "secret-1", "secret-1");
        AppDriver.waitFor("registration", () -> org.robolectric.Shadows.shadowOf(registered).peekNextStartedActivity() != null);
        // Logging out clears the session that registration left, so the sign-in below has to
        // authenticate again.
        OAuthManager.getInstance().logout();

        Activity login = AppDriver.signIn(email, "secret-1");
        assertEquals(PrintActivity.class, AppDriver.next(login).getClass());
        assertTrue(OAuthManager.isAuthenticated());
    }

    @Test
    public void welcomePagerShowsFourPagesAndEachButtonOpensItsStep() throws Exception {
        Activity welcome = AppDriver.launch();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        ViewPager pager = welcome.findViewById(R.id.pager);
        // The welcome pager has exactly four pages; setCurrentItem(3) moves to the last one, and
        // idling the looper lets the page change land before it is read back.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        AppDriver.idle();
        assertEquals(3, pager.getCurrentItem());

        // Both buttons are clicked on the same welcome activity, and each click queues its own
        // start; the fragment in the login container shows which step was opened.
        AppDriver.click(welcome, R.id.signInButton);
        assertTrue(topFragment(AppDriver.next(welcome)) instanceof LoginFragment);
        AppDriver.click(welcome, R.id.registerButton);
        assertTrue(topFragment(AppDriver.next(welcome)) instanceof RegisterFragment);
    }

    @Test
    public void termsAndPrivacyLinksOpenTheWebView() throws Exception {
        // Empty fields are enough here because only the terms text on the opened screen is used.
        Activity login = AppDriver.register("", "", "");
        TextView terms = login.findViewById(R.id.termsOfServiceText);
        // The spans are searched over the whole text, and exactly two LinkSpans must be found, in
        // terms-then-privacy order to match urls below.
        LinkSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), LinkSpan.class);
        assertEquals(2, links.length);
        String[] urls = {"https://www.vendor.example/terms", "https://www.vendor.example/privacy"};
        for (int i = 0; i < 2; i++) {
            // onClick is called directly, as a tap on the span would call it.
            links[i].onClick(terms);
            AppDriver.idle();
            Fragment page = topFragment(login);
            assertTrue(page instanceof BreezyWebViewFragment);
            WebView web = page.getView().findViewById(R.id.breezy_web_view);
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
            // Going back pops the web view fragment, so on the next pass topFragment finds the
            // fragment the second link opened.
            login.onBackPressed();
            AppDriver.idle();
        }
    }

    @Test
    public void differingConfirmationShowsTheMatchMessage() throws Exception {
        Activity login = AppDriver.register(AppDriver.newEmail("example.com"), "secret-1", "secret-2");
        // The error text is read through reflection from the view's errorText field.
        assertEquals(login.getString(R.string.fragment_settings_error_password_match),
                ReflectionHelpers.getField(login.findViewById(R.id.confirmPassword), "errorText"));
        // A mismatched confirmation must stop before any account is made or signed in.
        assertFalse(OAuthManager.isAuthenticated());
    }

    @Test
    public void wrongPasswordShowsTheNoMatchMessage() throws Exception {
        String email = AppDriver.newEmail("example.com");
        Activity registered = AppDriver.register(email, "secret-1", "secret-1");
        AppDriver.waitFor("registration", () -> shadowOf(registered).peekNextStartedActivity() != null);
        OAuthManager.getInstance().logout();

        Activity login = AppDriver.signInRefused(email, "wrong-1");
        assertEquals(login.getString(R.string.user_name_password_no_match), AppDriver.snackbarText(login));
        assertFalse(OAuthManager.isAuthenticated());
    }

    @Test
    public void azureAdAccountSignsInThroughAdalAndSetsAPasswordInSettings() throws Exception {
        String email = AppDriver.newEmail("contoso-ad.example.com");
        // A null password with this domain starts the single sign-on path; the flow must end with
        // account type AZURE_AD.
        Activity login = AppDriver.signIn(email, null);
        AppDriver.waitFor("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity print = AppDriver.next(login);
        assertEquals(PrintActivity.class, print.getClass());
        assertEquals(AccountType.AZURE_AD, AccountTypeStore.loadAccountType());
        assertTrue(OAuthManager.isAuthenticated());

        Activity settings = AppDriver.fromDrawer(print, com.pelrinex.android.view.navigation.NavigationItemType.SETTINGS);
        AppDriver.type(settings, R.id.fragment_settings_sso_account_new_password, "secret-9");
        AppDriver.type(settings, R.id.fragment_settings_sso_account_confirm_new_password, "secret-9");
        AppDriver.click(settings, R.id.fragment_settings_sso_account_save_changes_button);
        // The update request is asynchronous, so the test waits until the snackbar shows the
        // success string.
        AppDriver.waitFor("the update", () -> settings.getString(R.string.fragment_settings_user_information_update_success)
                .equals(AppDriver.snackbarText(settings)));
        // The account now has that password too: the password sign-in for SSO accounts takes it
        OAuthManager.getInstance().fetchAccessToken(email, "secret-9");
    }

    @Test
    public void oktaAccountSignsInThroughTheWebViewRedirect() throws Exception {
        String email = AppDriver.newEmail("fabrikam-okta.example.com");
        Activity login = AppDriver.signIn(email, null);
        // startActivityForResult is recorded in both of the shadow's queues. Taking it from the
        // for-result queue and then dropping it from the plain queue leaves the plain queue empty,
        // so the later peek sees only PrintActivity.
        Intent oktaIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        OktaAuthenticationActivity okta = AppDriver.start(oktaIntent);
        WebView web = okta.findViewById(R.id.mWebView);
        String page = shadowOf(web).getLastLoadedUrl();
        // The loaded URL is passed as the failure message.
        assertTrue(page, page.startsWith("https://dashboard.example/oktamobile?email="));

        // The web view can't load pages here: the sign-in page is fetched from the stand-in, and
        // its redirect is given to the web view's client as the host would.
        HttpURLConnection signIn = (HttpURLConnection) new URL(page.replace("https://dashboard.example/", AppDriver.api().getBaseUrl())).openConnection();
        // Redirects are not followed, so the 3xx answer's Location header can be read;
        // getHeaderField sends the request.
        signIn.setInstanceFollowRedirects(false);
        String redirect = signIn.getHeaderField("Location");
        // true from shouldOverrideUrlLoading means the app's client took the redirect itself, and
        // doing so finishes the Okta activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        assertTrue(okta.isFinishing());

        // The Okta activity's result code and intent are handed back to the login activity as its
        // activity result.
        shadowOf(login).receiveResult(oktaIntent, shadowOf(okta).getResultCode(), shadowOf(okta).getResultIntent());
        AppDriver.waitFor("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(PrintActivity.class, AppDriver.next(login).getClass());
        assertEquals(AccountType.OKTA, AccountTypeStore.loadAccountType());
        assertTrue(OAuthManager.isAuthenticated());
    }

    @Test
    public void registeringATakenEmailShowsTheServerRefusal() throws Exception {
        String email = AppDriver.newEmail("example.com");
        Activity first = AppDriver.register(email, "secret-1", "secret-1");
        AppDriver.waitFor("registration", () -> shadowOf(first).peekNextStartedActivity() != null);
        OAuthManager.getInstance().logout();

        Activity again = AppDriver.register(email, "secret-1", "secret-1");
        AppDriver.waitFor("the error", () -> AppDriver.snackbarText(again) != null);
        // The refusal is checked only by its prefix, the server's 409.1 answer.
        assertTrue(AppDriver.snackbarText(again).startsWith("Error in Creating New User : 409.1"));
        assertFalse(OAuthManager.isAuthenticated());
    }

    @Test
    public void leavingTheOktaPageCancelsTheSignIn() throws Exception {
        Activity login = AppDriver.signIn(AppDriver.newEmail("fabrikam-okta.example.com"), null);
        Intent oktaIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        OktaAuthenticationActivity okta = AppDriver.start(oktaIntent);
        // Backing out finishes the Okta activity with its result. Once that result is delivered,
        // the loading indicator must be hidden, nothing queued, and no session made.
        okta.onBackPressed();
        shadowOf(login).receiveResult(oktaIntent, shadowOf(okta).getResultCode(), shadowOf(okta).getResultIntent());
        AppDriver.idle();
        assertEquals(View.GONE, login.findViewById(R.id.loadingIndicator).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(OAuthManager.isAuthenticated());
    }

    private static Fragment topFragment(Activity activity) {
        // Cast to FragmentActivity because the login fragments live in the support fragment
        // manager.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.login_fragment_container);
    }
}
