package com.pelrinex.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.stubs.api.PrintApiStandIn;
import com.pelrinex.stubs.printer.IppPrinterStub;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start example: runs the app from the launcher in its manifest under Robolectric, with the
 * API and printer stand-ins started, prints what the first screen shows and saves a screenshot to
 * target/start-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        PrintApiStandIn api = PrintApiStandIn.start(0);
        api.trustInThisJvm();
        IppPrinterStub printer = new IppPrinterStub("Office Printer", 631, 0, new File("target/printed"));
        printer.start();
        // These properties carry the printer stub's mDNS address and port to whatever code reads
        // them; they must be set before the activity is built.
        System.setProperty("pelrinex.mdns.address", "127.0.0.1");
        System.setProperty("pelrinex.mdns.port", String.valueOf(printer.getMdnsPort()));
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The app reaches the API through its own stored setting, as the login gear dialog sets it.
            ClientSettingsStore.saveBaseUrl(api.getBaseUrl());

            // The activity class comes from the manifest's launcher entry, so renaming or
            // replacing the launcher activity needs no change here.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher =
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Runs the work the activity posted during setup, so the printed texts and the
            // screenshot show the screen after it settles.
            ShadowLooper.idleMainLooper();

            View root = activity.getWindow().getDecorView();
            System.out.println("== " + launcher.getSimpleName() + " (" + context.getApplicationContext().getClass().getSimpleName() + ") shows:");
            print(root);
            File shot = new File("target/start-screen.png");
            save(root, shot);
            System.out.println("== screenshot: " + shot.getAbsolutePath());
            // list() gives null when the directory does not exist, and Arrays.toString then prints
            // "null" instead of failing.
            System.out.println("== log files: " + java.util.Arrays.toString(
                    com.pelrinex.print.util.FileUtils.getProvidedFilesDir().list()));
        } finally {
            printer.stop();
            api.stop();
        }
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Button extends TextView, so the Button check has to be made inside the TextView
            // branch to tag it.
            System.out.println((view instanceof Button ? "[button] " : "[text] ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    static void save(View root, File file) throws Exception {
        // The root is measured and laid out at exactly 1080x1920, whatever size the window had, so
        // every screenshot has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
