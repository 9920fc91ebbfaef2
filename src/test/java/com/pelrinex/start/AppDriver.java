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
    private static final java.util.List<android.app.Service> hostedServices = new java.util.ArrayList<>();
    /** Services the host keeps alive while bound, as Android does. */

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
        reachable(activity.findViewById(id), activity, id).performClick();
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) reachable(activity.findViewById(id), activity, id)).setText(text);
    }

    /**
     * The view, once a user can see and reach it (shown, enabled, with a size, on the screen once
     * scrolled to), waiting as a user does for a panel or row to finish opening; fails if it never can be.
     */
    public static View reachable(View view, Activity activity, int id) {
        String name = activity.getResources().getResourceEntryName(id);
        assertNotNull("no view " + name, view);
        BooleanSupplier reachable = () -> view.isShown() && view.isEnabled() && view.getWidth() > 0 && view.getHeight() > 0
                && onScreen(view);
        long end = System.currentTimeMillis() + 3000;
        while (!reachable.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        if (!reachable.getAsBoolean()) {
            fail(name + " can't be reached: shown " + view.isShown() + ", enabled " + view.isEnabled()
                    + ", size " + view.getWidth() + "x" + view.getHeight());
        }
        return view;
    }

    /** Scrolls the view's parents to it, as a user would, and tells whether any of it is then on the screen. */
    private static boolean onScreen(View view) {
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        return view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    /**
     * After a document and a printer are chosen on print home: the options grid opens to its full
     * height, and the first time the user taps "Got it" on the instruction layer over it.
     */
    public static void printOptionsOpen(Activity print) {
        android.view.ViewGroup options = print.findViewById(R.id.printingOptionsContainer);
        View layer = print.findViewById(R.id.simpleInstructionLayer);
        waitFor("the print options", () -> options.isShown() && options.getHeight() > 0
                && options.getChildAt(options.getChildCount() - 1).getBottom() <= options.getHeight()
                && (layer.isShown() || com.pelrinex.android.view.options.InstructionLayerPreferences.isInstructionLayerShown()));
        if (layer.isShown()) {
            click(print, R.id.instructionLayerGotItButton);
        }
        waitFor("Print enabled", () -> print.findViewById(R.id.printButton).isEnabled() && !layer.isShown());
    }

    /** Welcome, Sign in, gear dialog with the stand-in's URL, email, then password. */
    public static Activity signIn(String email, String password) throws Exception {
        Activity login = enterCredentials(email, password);
        waitFor("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null || login.isFinishing());
        return login;
    }

    /** The sign-in steps; an account that signs in elsewhere leaves after the email step. */
    private static Activity enterCredentials(String email, String password) throws Exception {
        Activity login = openLogin(R.id.signInButton);
        click(login, R.id.settingsButton);
        android.app.Dialog gear = ShadowDialog.getLatestDialog();
        ((EditText) gear.findViewById(R.id.baseApiUrlInput)).setText(api().getBaseUrl());
        gear.findViewById(R.id.custom_dialog_positive).performClick();
        idle();
        type(login, R.id.emailInput, email);
        // Each step shows only its own buttons
        org.junit.Assert.assertFalse(login.findViewById(R.id.finishButton).isShown() || login.findViewById(R.id.previousButton).isShown());
        click(login, R.id.nextButton);
        waitFor("the password step", () -> login.findViewById(R.id.passwordInput).isShown()
                || shadowOf(login).peekNextStartedActivity() != null);
        if (shadowOf(login).peekNextStartedActivity() == null) {
            type(login, R.id.passwordInput, password);
            click(login, R.id.finishButton);
        }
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

    /** Opens the drawer item of the given type on a signed-in screen; returns the screen it starts. */
    public static Activity fromDrawer(Activity screen, com.pelrinex.android.view.navigation.NavigationItemType type)
            throws Exception {
        android.widget.ListView list = findList(screen.getWindow().getDecorView());
        assertNotNull("no drawer list", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.pelrinex.android.view.navigation.NavigationItem
                    && ((com.pelrinex.android.view.navigation.NavigationItem) item).getType() == type) {
                list.getAdapter().getView(i, null, list).performClick();
                waitFor("the drawer's " + type, () -> shadowOf(screen).peekNextStartedActivity() != null);
                return next(screen);
            }
        }
        fail("no drawer item " + type);
        return null;
    }

    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView
                && ((android.widget.ListView) view).getAdapter() instanceof com.pelrinex.android.view.navigation.NavigationAdapter) {
            return (android.widget.ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The host's camera: shows the QR scanner's open camera one NV21 frame holding a QR code of
     * the text, at the camera's preview size.
     */
    public static void showQrCode(android.support.v4.app.Fragment scanner, String text) throws Exception {
        java.lang.reflect.Field field = scanner.getClass().getDeclaredField("camera");
        field.setAccessible(true);
        android.hardware.Camera camera = (android.hardware.Camera) field.get(scanner);
        assertNotNull("the scanner has no camera open", camera);
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(text,
                com.google.zxing.BarcodeFormat.QR_CODE, Math.min(size.width, size.height), Math.min(size.width, size.height));
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0x80);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
                frame[y * size.width + x] = (byte) (dark ? 0x10 : 0xf0);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    /**
     * The host's Bluetooth: LE on, location on, the device advertising, and Robolectric's GATT
     * shadows joined to the device stand-in (its service discoverable, its side of every write,
     * connection reported after connectGatt returns). The app's BLE manager starts fresh, as in a
     * new process.
     */
    public static com.pelrinex.stubs.zephyr.ZephyrDeviceStandIn zephyrNearby(String name, String version) throws Exception {
        com.pelrinex.stubs.zephyr.ZephyrDeviceStandIn zephyr =
                new com.pelrinex.stubs.zephyr.ZephyrDeviceStandIn(name, "00:11:22:33:44:55", version);
        System.setProperty("pelrinex.updates.url", api().getBaseUrl() + "updates/");
        java.lang.reflect.Field instance = com.pelrinex.android.view.zephyr.BleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = context();
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        android.provider.Settings.Secure.putInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE,
                android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        android.bluetooth.BluetoothAdapter adapter =
                ((android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        android.bluetooth.BluetoothDevice device = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(zephyr.getAddress());
        shadowOf(device).setName(zephyr.getName());
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            org.robolectric.shadows.ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(zephyr.getService());
            shadow.setGattCallback(zephyr.wrap(shadow.getGattCallback()));
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> shadow.notifyConnection(zephyr.getAddress()));
        });
        advertise(adapter.getBluetoothLeScanner(), new android.bluetooth.le.ScanResult(device, null, -50, 0));
        return zephyr;
    }

    /** The device advertises once a second, heard by the scans running then. */
    private static void advertise(android.bluetooth.le.BluetoothLeScanner scanner, android.bluetooth.le.ScanResult result) {
        for (android.bluetooth.le.ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> advertise(scanner, result), 1000);
    }

    /**
     * Creates the service as the system would and serves its binder to bindService calls (under
     * Robolectric a started or bound service is only recorded, never created). Destroy it at the
     * end of the test, as the system does once it is stopped.
     */
    public static <S extends android.app.Service> org.robolectric.android.controller.ServiceController<S> serveService(Class<S> type) {
        org.robolectric.android.controller.ServiceController<S> controller = Robolectric.buildService(type).create();
        hostedServices.add(controller.get()); // the app's binder holds its service weakly
        android.content.ComponentName name = new android.content.ComponentName(context(), type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name,
                controller.get().onBind(new Intent(context(), type)));
        return controller;
    }

    /**
     * The system delivers a push message: the service the manifest declares for
     * com.google.firebase.MESSAGING_EVENT is started with the message's data as the intent's extras.
     */
    @SuppressWarnings("unchecked")
    public static void push(java.util.Map<String, String> data) throws ClassNotFoundException {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context().getPackageName());
        java.util.List<android.content.pm.ResolveInfo> services = context().getPackageManager().queryIntentServices(intent, 0);
        assertNotNull("no service takes push messages", services.isEmpty() ? null : services.get(0));
        intent.setClassName(context(), services.get(0).serviceInfo.name);
        data.forEach(intent::putExtra);
        Robolectric.buildService((Class<android.app.Service>) Class.forName(services.get(0).serviceInfo.name), intent)
                .create().startCommand(0, 1).destroy();
        idle();
    }

    /** The fragment on top of the activity's fragment container, once the given type shows. */
    public static <F extends android.support.v4.app.Fragment> F waitForFragment(Activity activity, Class<F> type) {
        android.support.v4.app.FragmentManager fragments =
                ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager();
        waitFor(type.getSimpleName(), () -> {
            for (android.support.v4.app.Fragment f : fragments.getFragments()) {
                if (type.isInstance(f) && f.isResumed()) {
                    return true;
                }
            }
            return false;
        });
        for (android.support.v4.app.Fragment f : fragments.getFragments()) {
            if (type.isInstance(f) && f.isResumed()) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type);
    }

    /** The text of the snackbar the activity shows, or null. */
    public static String snackbarText(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : String.valueOf(((android.widget.TextView) text).getText());
    }

    /** Sign-in with a password the stand-in refuses: returns the login screen once it shows a snackbar. */
    public static Activity signInRefused(String email, String password) throws Exception {
        Activity login = enterCredentials(email, password);
        waitFor("the error", () -> snackbarText(login) != null);
        return login;
    }

    /** The app relaunched while signed in: the launcher forwards to PrintActivity. */
    public static Activity signedInAgain() throws Exception {
        return next(launch());
    }

    /**
     * Runs the main looper until the value stops changing for a while: the calls the app started
     * have answered. With the stand-in's total request count after a test, no call of one test
     * reaches into the next (which has fresh settings and no stand-in URL).
     */
    public static int settled(java.util.function.IntSupplier value) throws InterruptedException {
        int last;
        do {
            last = value.getAsInt();
            ShadowLooper.idleMainLooper();
            Thread.sleep(800);
            ShadowLooper.idleMainLooper();
        } while (value.getAsInt() != last);
        return last;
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
            // Laid out at the list's width: the text counts only where it has room to show
            row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth() > 0 ? list.getWidth() : 1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (found.stream().anyMatch(v -> v.getWidth() > 0 && v.getHeight() > 0)) {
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
