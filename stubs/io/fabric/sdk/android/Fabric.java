// Stand-in for Fabric (io.fabric.sdk.android.Fabric, not served): keeps the kits it is started
// with and logs the start to the Android log; nothing leaves the device.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {
    private static final Map<Class<? extends Kit>, Kit> KITS = new LinkedHashMap<>();

    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            if (!KITS.containsKey(kit.getClass())) {
                KITS.put(kit.getClass(), kit);
                kit.onStart(context);
                Log.i("Fabric", "Started " + kit.getClass().getSimpleName());
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        return (T) KITS.get(type);
    }
}
