/*
 * Shows a web help center in a WebView with a progress bar and swipe-to-refresh. onCreateView
 * looks up the views and configures the WebView clients, its settings and the refresh layout, and
 * onActivityCreated then loads the start page. The two client classes drive the progress bar and
 * end a refresh when loading settles. Across pause and resume the WebView's history is saved to
 * and restored from a Bundle and its timers are paused and resumed, onDestroy tears the WebView
 * down, and goBackInHistory lets the host walk back through pages before leaving.
 */
package com.pelrinex.android.view.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.view.custom.BreezySwipeRefreshLayout;

public class KnowledgeBaseFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private class KnowledgeWebViewClient extends WebViewClient {
        // Loads still in flight; the progress bar hides once the last one finishes.
        private int pendingLoads = 0;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link the page tries to open is loaded in this same WebView; returning true
            // tells the WebView the app has handled the URL.
            pendingLoads++;
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Raises the count to at least one for loads that did not pass through
            // shouldOverrideUrlLoading, such as the start page and reloads: for the start page the
            // count goes 0 to 1 here and back to 0 in onPageFinished.
            pendingLoads = Math.max(pendingLoads, 1);
            progressBar.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pendingLoads--;
            // Reaching zero also stops the refresh spinner that onRefresh started.
            if (pendingLoads == 0) {
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
            }
        }
    }

    private class KnowledgeWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100 and is passed straight to the bar.
            progressBar.setProgress(newProgress);
        }
    }

    private WebView webView;
    /**
     * Filled in onPause; null until the first pause.
     */
    private Bundle webViewState;
    private ProgressBar progressBar;
    private BreezySwipeRefreshLayout refreshLayout;

    @Override
    public String getFragmentTitle() {
        return getString(R.string.knowledge_base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // webView is assigned in onCreateView, which runs before this callback, so it is ready
        // here.
        webView.loadUrl("https://support.vendor.example");
    }

    public boolean goBackInHistory() {
        // Returns false when there is no earlier page, leaving the caller to handle back itself.
        if(webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the state saved in onPause only onto a WebView without history; the first
        // resume has none.
        if (webViewState != null && webView.copyBackForwardList().getSize() == 0) {
            webView.restoreState(webViewState);
        }
        webView.resumeTimers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A fresh Bundle on each pause, so only the latest saved state is kept.
        webViewState = new Bundle();
        webView.saveState(webViewState);
        // pauseTimers and resumeTimers act on all WebViews in the process, not only this one.
        webView.pauseTimers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loading is stopped and focus cleared before destroy, after which the WebView must not be
        // used again.
        webView.stopLoading();
        webView.clearFocus();
        webView.clearCache(true);
        webView.destroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {

        webView.setWebViewClient(new KnowledgeWebViewClient());
        webView.setWebChromeClient(new KnowledgeWebChromeClient());

        // JavaScript is enabled and may open windows on its own; the SuppressLint annotation
        // silences the lint warning about enabling it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDisplayZoomControls(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_knowledge_base, null, false);

        webView = (WebView) contentView.findViewById(R.id.webView);
        progressBar = (ProgressBar) contentView.findViewById(R.id.percentageBar);
        refreshLayout = (BreezySwipeRefreshLayout) contentView.findViewById(R.id.swipe_to_refresh_container);

        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        configureWebView();
        configureRefresh();

        return contentView;
    }

    private void configureRefresh() {
        refreshLayout.setColorSchemeResources(R.color.yale_blue_gradient_start,
                R.color.login_red,
                R.color.yale_blue_gradient_end,
                R.color.page_indicator_fill_color);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setSoundEffectsEnabled(true);
        // Lets the refresh gesture start only when the page is scrolled to its very top, that is,
        // when getScrollY() is 0.
        refreshLayout.setOnChildScrollUpListener(this::canScrollUp);
    }

    private boolean canScrollUp() {
        return webView.getScrollY() != 0;
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        webView.reload();
    }

    @Override
    public boolean usesBackArrow() {
        return true;
    }

    @Override
    public boolean isPortraitOnly() {
        return true;
    }

}
