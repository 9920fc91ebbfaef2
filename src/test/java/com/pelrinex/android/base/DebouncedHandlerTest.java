/*
 * Checks that a second postDelayedReplacing call replaces the first post, so only the latest
 * runnable runs once the main looper is advanced past the delay.
 */
package com.pelrinex.android.base;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DebouncedHandlerTest {

    @Test
    public void onlyTheLatestRunnableRuns() {
        List<String> ran = new ArrayList<>();
        DebouncedHandler handler = new DebouncedHandler();
        handler.postDelayedReplacing(() -> ran.add("first"), 500);
        handler.postDelayedReplacing(() -> ran.add("second"), 500);
        // One second covers both 500 ms delays, so the first runnable would have run by now had it
        // not been replaced.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(List.of("second"), ran);
    }
}
