package com.pelrinex.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.pelrinex.print.R;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.stubs.api.PrintApiStandIn;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the app as a user does, from its launcher, against the API stand-in (one per test JVM).
 */
public final class AppDriver {

    private static PrintApiStandIn api;
    /** Services the host keeps alive while bound, as Android does. */
    private static final java.util.List<android.app.Service> hostedServices = new java.util.ArrayList<>();

    private AppDriver() {
    }

    public static synchronized PrintApiStandIn api() {
        if (api == null) {
            try {
                api = PrintApiStandIn.start(0);
                api.trustInThisJvm();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return api;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new email for each run, so accounts never clash on the shared stand-in. */
    public static String newEmail(String domain) {
        return "user-" + UUID.randomUUID().toString().substring(0, 8) + "@" + domain;
    }

    /** Starts the activity that the manifest's launcher names. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = context();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(launch);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one asked for last. */
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        return start(intent);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (background calls answer meanwhile). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Welcome, Sign in, gear dialog with the stand-in's URL, email, then password. */
    public static Activity signIn(String email, String password) throws Exception {
        Activity login = openLogin(R.id.signInButton);
        click(login, R.id.settingsButton);
        android.app.Dialog gear = ShadowDialog.getLatestDialog();
        ((EditText) gear.findViewById(R.id.baseApiUrlInput)).setText(api().getBaseUrl());
        gear.findViewById(R.id.custom_dialog_positive).performClick();
        idle();
        type(login, R.id.emailInput, email);
        click(login, R.id.nextButton);
        waitFor("the password step", () -> login.findViewById(R.id.passwordInput).isShown()
                || shadowOf(login).peekNextStartedActivity() != null);
        if (shadowOf(login).peekNextStartedActivity() != null) {
            return login;
        }
        type(login, R.id.passwordInput, password);
        click(login, R.id.finishButton);
        waitFor("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null || login.isFinishing());
        return login;
    }

    /** Welcome, Register, email, password twice; the stored base URL points at the stand-in. */
    public static Activity register(String email, String password, String confirmation) throws Exception {
        ClientSettingsStore.saveBaseUrl(api().getBaseUrl());
        Activity login = openLogin(R.id.registerButton);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        type(login, R.id.confirmPassword, confirmation);
        click(login, R.id.registerButton);
        return login;
    }

    /** Signs a new account up through the app, then signs in as it: the app is on PrintActivity. */
    public static Activity signedIn() throws Exception {
        String email = newEmail("example.com");
        Activity login = register(email, "secret-1", "secret-1");
        waitFor("registration", () -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login);
    }

    private static Activity openLogin(int button) throws Exception {
        Activity welcome = launch();
        click(welcome, button);
        return next(welcome);
    }

    /** Waits until a fragment of the type is added and resumed in the activity, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends android.support.v4.app.Fragment> T waitForFragment(Activity activity, Class<T> type) {
        Object[] found = new Object[1];
        waitFor(type.getSimpleName(), () -> {
            for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) activity)
                    .getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed()) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        });
        return (T) found[0];
    }

    /** The host's part of a bound service: Robolectric creates it and hands its binder to bindService. */
    public static <T extends android.app.Service> T hostService(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        hostedServices.add(service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context(), type), service.onBind(new Intent(context(), type)));
        return service;
    }

    /** Clicks the row of an adapter view whose text matches, through the row's own view with that id. */
    public static void clickRow(android.widget.AdapterView<?> list, int rowViewId, String text) {
        waitFor("row " + text, () -> rowWith(list, text) != null);
        View row = rowWith(list, text);
        (rowViewId == 0 ? row : row.findViewById(rowViewId)).performClick();
        idle();
    }

    private static View rowWith(android.widget.AdapterView<?> list, String text) {
        android.widget.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return row;
            }
        }
        return null;
    }

    /** Lays a RecyclerView out and clicks the first row showing the text (or the row's view with the id). */
    public static void clickRecyclerRow(android.support.v7.widget.RecyclerView list, int rowViewId, String text) {
        waitFor("row " + text, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return recyclerRow(list, text) != null;
        });
        View row = recyclerRow(list, text);
        (rowViewId == 0 ? row : row.findViewById(rowViewId)).performClick();
        idle();
    }

    private static View recyclerRow(android.view.ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
