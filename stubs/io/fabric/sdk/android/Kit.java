// Stand-in for Fabric's Kit (the Fabric SDK isn't served): a component Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
    /** Called once when Fabric.with registers the kit. */
    protected void onStart(android.content.Context context) {
    }
}
