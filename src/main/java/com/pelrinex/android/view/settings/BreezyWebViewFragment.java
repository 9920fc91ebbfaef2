/*
 * Shows one of two web pages inside the app. Both the URL and the title are chosen by
 * isPrivacyPolicy from the fragment arguments, so the page and its title always agree.
 */
package com.pelrinex.android.view.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;

/**
 * Shows the terms of service or the privacy policy, chosen by the web_view_action argument.
 */
public class BreezyWebViewFragment extends BaseFragment {

    public static final String ARG_WEB_VIEW_ACTION = "web_view_action";
    public static final String ACTION_TERMS_OF_SERVICE = "web_view_action_terms_of_service";
    public static final String ACTION_PRIVACY_POLICY = "web_view_action_privacy_policy";

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_breezy_web_view, container, false);
        webView = (WebView) view.findViewById(R.id.breezy_web_view);
        // Links stay inside this view rather than opening a browser.
        webView.setWebViewClient(new WebViewClient());
        // Loading starts while the view is still being built, before it is attached to the screen.
        webView.loadUrl(getString(isPrivacyPolicy() ? R.string.screens_privacy_policy_url : R.string.screens_terms_of_service_url));
        return view;
    }

    /**
     * True only when the web_view_action argument equals ACTION_PRIVACY_POLICY; missing arguments,
     * ACTION_TERMS_OF_SERVICE or any other value give the terms of service.
     */
    private boolean isPrivacyPolicy() {
        Bundle args = getArguments();
        return args != null && ACTION_PRIVACY_POLICY.equals(args.getString(ARG_WEB_VIEW_ACTION));
    }

    @Override
    public String getFragmentTitle() {
        return getString(isPrivacyPolicy() ? R.string.privacy_policy : R.string.terms_of_service);
    }

    @Override
    public boolean usesBackArrow() {
        return true;
    }

    @Override
    public boolean isPortraitOnly() {
        return false;
    }
}
