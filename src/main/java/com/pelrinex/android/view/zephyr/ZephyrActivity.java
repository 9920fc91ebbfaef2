/*
 * Hosts a single-container screen: start() opens it as the only activity of a fresh task, onCreate
 * puts a ZephyrFragment in that container, and the fragment's setup request pushes a
 * ZephyrSetupFragment on top.
 */
package com.pelrinex.android.view.zephyr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.print.R;

public class ZephyrActivity extends BaseActivity
        implements ZephyrFragment.Callbacks
{
    /**
     * The one container that both ZephyrFragment and ZephyrSetupFragment are placed in.
     */
    private final int fragmentContainerId = R.id.fragmentContainer;

    public static void start(Context context)
    {
        Intent intent = new Intent(context, ZephyrActivity.class);
        // NEW_TASK lets start() be called from a non-activity context, and CLEAR_TASK removes any
        // activities already in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    public NavigationItemType getNavigationItem()
    {
        return NavigationItemType.ZEPHYR;
    }

    @Override
    public String getScreenTitle()
    {
        return getString(R.string.breezy_zephyr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        replaceFragmentIfPresent(new ZephyrFragment(), fragmentContainerId, true);
    }

    @Override
    public void onSetupRequested()
    {
        pushFragment(new ZephyrSetupFragment(), fragmentContainerId, true, true);
    }

    @Override
    public void onStatusRequested()
    {
    }
}
