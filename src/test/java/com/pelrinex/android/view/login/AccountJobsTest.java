package com.pelrinex.android.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelrinex.android.view.home.PrintActivity;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.start.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void registerThenSignInReachPrintActivity() throws Exception {
        String email = AppDriver.newEmail("example.com");
        Activity login = AppDriver.register(email, "secret-1", "secret-1");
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
        OAuthManager.broadcastTokenInvalidation().logout();

        Activity login = AppDriver.signIn(email, "secret-1");
        assertEquals(PrintActivity.class, AppDriver.next(login).getClass());
        assertTrue(OAuthManager.isAuthenticated());
    }
}
