/*
 * Hosts the sign-in and registration screens and hands off to PrintActivity once the user has
 * signed in or registered. onCreate reads an optional file attachment and a command from the
 * intent extras, shows RegisterFragment or LoginFragment, and keeps the shown fragment as the
 * back-press handler. The terms and privacy actions push a web view fragment into the same
 * container. After either success callback, the attachment is forwarded to PrintActivity and this
 * activity finishes.
 */
package com.pelrinex.android.view.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.view.home.PrintActivity;
import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.android.view.settings.BreezyWebViewFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.models.DocumentFile;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.view.login.BackPressHandler;
import com.pelrinex.print.view.login.LoginFragment;
import com.pelrinex.print.view.login.LoginFragmentInterface;
import com.pelrinex.print.view.login.RegisterFragment;

public class LoginActivity extends BaseActivity implements RegisterFragment.RegisterFragmentInterface, LoginFragmentInterface {

    private BackPressHandler loginFragmentCallbacks;
    private final int fragmentContainerId = R.id.login_fragment_container;
    private DocumentFile fileAttachment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Bundle extras = getIntent().getExtras();
        // Without intent extras no fragment is added, and loginFragmentCallbacks stays null.
        if(extras != null)
        {
            fileAttachment = (DocumentFile) extras.getSerializable("com.pelrinex.print.FileAttachment");
            String restartCommand = extras.getString("command", "");
            Fragment fragment;

            // Any command other than the register command, including the empty default, shows the
            // login screen.
            if(restartCommand.equals("register_commmand"))
            {
                fragment = new RegisterFragment();
            }
            else
            {
                fragment = new LoginFragment();
            }

            // Both fragment classes must implement BackPressHandler, or this cast throws.
            loginFragmentCallbacks = (BackPressHandler) fragment;
            replaceFragmentIfPresent(fragment, fragmentContainerId, true);
        }
    }

    public void onBackPressed()
    {
        // With no handler, or when the handler returns false, the back press is consumed and the
        // activity stays open.
        if(loginFragmentCallbacks != null)
        {
            if(loginFragmentCallbacks.handleBackPress())
            {
                super.onBackPressed();
            }
        }
    }

    @Override
    public NavigationItemType getNavigationItem()
    {
        return NavigationItemType.INVALID;
    }

    @Override
    public String getScreenTitle()
    {
        return "";
    }

    @Override
    public void onRegistered()
    {
        OAuthManager.getInstance().logUserInfo();

        Bundle extras = this.buildPrintExtras();
        PrintActivity.startWithExtras(this, extras);
        // Finishing removes the login screen from the back stack, so pressing back from
        // PrintActivity does not return here.
        finish();
    }

    @Override
    public void onTermsOfServiceClicked()
    {
        BreezyWebViewFragment fragment = new BreezyWebViewFragment();
        Bundle args = new Bundle();
        args.putString("web_view_action", "web_view_action_terms_of_service");
        fragment.setArguments(args);
        pushFragment(fragment, fragmentContainerId, true, true);
    }

    @Override
    public void onPrivacyPolicyClicked()
    {
        BreezyWebViewFragment fragment = new BreezyWebViewFragment();
        Bundle args = new Bundle();
        args.putString("web_view_action", "web_view_action_privacy_policy");
        fragment.setArguments(args);
        pushFragment(fragment, fragmentContainerId, true, true);
    }

    @Override
    public void onSignedIn()
    {
        OAuthManager.getInstance().logUserInfo();

        Bundle extras = this.buildPrintExtras();
        PrintActivity.startWithExtras(this, extras);
        finish();
    }

    private Bundle buildPrintExtras()
    {
        Bundle bundle = new Bundle();
        // Passes the attachment on under the same key it was read from; it is null when none was
        // supplied.
        bundle.putSerializable("com.pelrinex.print.FileAttachment", this.fileAttachment);

        return bundle;
    }
}
