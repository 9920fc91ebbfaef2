/*
 * Shows a WebView browser whose address bar lives in the activity's toolbar, and turns the loaded
 * page into a PDF. While a page loads, the print button slides out and pull-to-refresh is switched
 * off. A load counter in the WebViewClient decides when loading has truly finished. At that point
 * the button slides back in and the document name is taken from the page's host. Pressing print
 * asks for storage permission, blocks touches on the page and creates a PDF cache file.
 * PdfPrintHandler then writes the WebView's print adapter into that file, and on success the file
 * goes to the host activity through PrintWebsiteCallbacks. WebView state is saved in onPause and
 * restored in onResume.
 */
package com.pelrinex.android.view.document.website;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.android.view.toolbar.BreezyToolbar;
import com.pelrinex.android.view.toolbar.WebAddressBarController;
import com.pelrinex.print.R;
import com.pelrinex.print.models.DocumentFile;
import com.pelrinex.print.permission.AndroidPermission;
import com.pelrinex.print.permission.PermissionManager;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.FileUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.SdkUtils;
import com.pelrinex.print.view.custom.BreezySwipeRefreshLayout;
import com.pelrinex.print.view.custom.DarkBackgroundProgressBar;
import com.pelrinex.print.view.custom.MaterialCircleButton;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class PrintWebsiteFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        WebAddressBarController.WebToolCallback {

    /**
     * Must be implemented by the host activity; onAttach rejects any other activity.
     */
    public interface PrintWebsiteCallbacks {
        void onDocumentReady(DocumentFile documentFile);
    }

    private BreezyToolbar toolbar;
    private BreezySwipeRefreshLayout swipeRefresh;
    private WebView webView;
    private ProgressBar progressBar;
    private DarkBackgroundProgressBar loadingBar;
    private LinearLayout textHolder;
    private MaterialCircleButton printButton;
    private RelativeLayout printButtonContainer;
    /**
     * Starts empty, so onWebPageRefresh does nothing until loadAddress has stored a URL.
     */
    private String currentUrl = "";
    private String documentName;

    private PrintWebsiteCallbacks callbacks;

    /**
     * Null until the first onPause, so the first onResume has nothing to restore.
     */
    private Bundle webViewState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (PrintWebsiteCallbacks)activity;
        } catch (ClassCastException e) {
            // The message names the expected interface, built from the class's simple name plus
            // "Callbacks".
            throw new ClassCastException(activity.toString() + " must implement " + PrintWebsiteFragment.this.getClass().getSimpleName() + "Callbacks");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // WebView.enableSlowWholeDocumentDraw has to run before any WebView exists, which is why
        // it comes before the layout is inflated.
        if(SdkUtils.isLollipopOrLater()) {
            // Prevent cropping render into LOLLIPOP
            WebView.enableSlowWholeDocumentDraw();
        }
        View view = inflater.inflate(R.layout.fragment_print_website, container, false);
        webView = (WebView) view.findViewById(R.id.webView);
        swipeRefresh = (BreezySwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh_container);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        printButton = (MaterialCircleButton) view.findViewById(R.id.printButton);
        printButtonContainer = (RelativeLayout) view.findViewById(R.id.printButtonContainer);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        loadingBar = (DarkBackgroundProgressBar) view.findViewById(R.id.mLoadingBar);
        textHolder = (LinearLayout) view.findViewById(R.id.initialTextHolder);

        setupSwipeRefresh();
        initPrintButton();
        configureWebView();

        return view;
    }

    private void setupSwipeRefresh() {
        swipeRefresh.setColorSchemeResources(R.color.yale_blue_gradient_start, R.color.login_red,
                R.color.yale_blue_gradient_end, R.color.page_indicator_fill_color);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setSoundEffectsEnabled(true);
        // Reports that the child can still scroll up whenever the page is scrolled away from the
        // top. A pull-down then scrolls the page and starts a refresh only at the very top.
        swipeRefresh.setOnChildScrollUpListener(() -> isWebViewScrolled());
        // Stays off until onPageLoadFinished, so no refresh can start before a page has loaded.
        swipeRefresh.setEnabled(false);
    }

    private boolean isWebViewScrolled() {
        return webView.getScrollY() != 0;
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        // The refresh indicator is switched off again in onPageLoadFinished.
        toolbar.getPrintWebsiteToolbar().onClickRefreshButton();
    }

    @Override
    public String getFragmentTitle() {
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on every resume, because onPause hid the website toolbar and unhooked this
        // fragment from it.
        toolbar = ((BaseActivity) getActivity()).getToolbar();
        toolbar.showPrintWebsiteViewToolbar();
        toolbar.setPrintWebsiteToolbarCallbacks(this);

        // Restored only onto a WebView without history; the first resume has no saved state.
        if (webViewState != null && webView.copyBackForwardList().getSize() == 0) {
            webView.restoreState(webViewState);
        }
        webView.resumeTimers();
        // Uses append rather than setText; a null URL, when no page has been loaded, adds nothing.
        // Selection 0 puts the cursor at the start.
        toolbar.getPrintWebsiteToolbar().getAddressBar().append(webView.getUrl()!=null?webView.getUrl():"");
        toolbar.getPrintWebsiteToolbar().getAddressBar().setSelection(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() instanceof BaseActivity) {
            toolbar.setPrintWebsiteToolbarCallbacks(null);
            toolbar.hidePrintWebsiteViewToolbar();
        }

        // A fresh Bundle every pause, so onResume always sees the latest state.
        webViewState = new Bundle();
        webView.saveState(webViewState);
        // pauseTimers pauses JavaScript timers for all WebViews in the process; onResume resumes
        // them.
        webView.pauseTimers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.stopLoading();
        webView.clearFocus();
        webView.clearCache(true);
        webView.destroy();
    }

    @Override
    public boolean usesBackArrow() {
        return true;
    }

    @Override
    public boolean canWebPageGoBack() {
        if(webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onWebPageRefresh() {
        if (!AppUtils.isBlank(currentUrl)) {
            webView.reload();
        }
    }

    @Override
    public void onWebAddressEnter(String address) {
        if (address.equals(currentUrl)) {
            // Same page already loaded, just clear the address bar focus
            toolbar.getPrintWebsiteToolbar().getAddressBar().clearFocus();
            return;
        } else {
            // Load the new address
            loadAddress(address);
        }
    }

    @Override
    public boolean isPortraitOnly() {
        return false;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toolbar.onOrientationChanged();
    }

    private void loadAddress(String address) {
        if(!(address.startsWith("http://") || address.startsWith("https://"))) {
            address = "http://" + address;
        }
        currentUrl = address;
        webView.loadUrl(currentUrl);
        // Clears and re-appends the address so that the bar shows the URL with the added scheme.
        toolbar.getPrintWebsiteToolbar().getAddressBar().getText().clear();
        toolbar.getPrintWebsiteToolbar().getAddressBar().append(currentUrl);
    }

    private void onPageLoadFinished() {
        animatePrintButton(true);
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setEnabled(true);
        // Set here so that printPage names the PDF after the page that finished loading.
        documentName = getDocumentName();

    }

    private void initPrintButton() {
        printButton.setOnClickListener(this);
        // The button is hidden 600 ms after the view is built, and only reappears once a page has
        // finished loading.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideInitialPrintButton();
            }
        }, 600);
    }

    private void hideInitialPrintButton() {
        animatePrintButton(false);
    }

    private void configureWebView() {
        // The two clients drive the progress bar and the load-finished logic below.
        webView.setWebChromeClient(new PrintWebChromeClient());
        webView.setWebViewClient(new PrintWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // With the wide viewport off, the layout width follows the WebView's own width, and that
        // width is also what the print adapter renders.
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setDisplayZoomControls(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == printButton.getId()) {
            requestPermissionAndPrint();
        }
    }

    private void requestPermissionAndPrint() {
        // printPage runs only once storage permission is granted. The rationale is shown on a
        // snackbar anchored to this fragment's view.
        PermissionManager.with(this)
                .requestPermissions(new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        printPage();
                    }

                    @Override
                    public String getRationale() {
                        return getString(R.string.storage_access_permissions_rationale);
                    }

                    @Override
                    public View getSnackbarView() {
                        return getView();
                    }
                }, AndroidPermission.STORAGE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // Passes the result to PermissionManager, which calls onGranted from the request above.
        PermissionManager.with(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private class PrintWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
        }
    }

    /**
     * Counts loads still in flight, so that redirects and in-page navigations do not bring the
     * print button back early.
     */
    private class PrintWebViewClient extends WebViewClient {

        private int pendingLoads = 0;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is kept inside this WebView and counted here before it starts.
            pendingLoads++;
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Lifts the count to at least 1 for loads that did not go through
            // shouldOverrideUrlLoading, such as the first loadUrl or a reload.
            pendingLoads = Math.max(pendingLoads, 1);
            animatePrintButton(false);
            swipeRefresh.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            textHolder.setVisibility(View.GONE);
            toolbar.getPrintWebsiteToolbar().getAddressBar().getText().clear();
            toolbar.getPrintWebsiteToolbar().getAddressBar().append(url);
            toolbar.getPrintWebsiteToolbar().getAddressBar().setSelection(0);
            // Clears focus, hides the cancel button and hides the keyboard, so that the user
            // leaves editing mode once a page starts.
            toolbar.getPrintWebsiteToolbar().getAddressBar().clearFocus();
            toolbar.getPrintWebsiteToolbar().setCancelButtonVisibility(false);
            toolbar.hideKeyboard(toolbar.getPrintWebsiteToolbar().getAddressBar());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pendingLoads--;
            // Example: a load starts (count 1), a redirect is overridden (2), the first page
            // finishes (1), then the redirected page finishes (0). Only then does
            // onPageLoadFinished run.
            if (pendingLoads == 0) {
                onPageLoadFinished();
            }
        }
    }

    /*
    * Animations
     */

    private void setWebViewTouchBlocked(boolean blocked) {
        // While blocked, a dark loading bar covers the page and a listener takes up every touch.
        // Passing false removes the listener, so the page takes touches again.
        loadingBar.setVisibility(blocked ? View.VISIBLE : View.GONE);
        webView.setOnTouchListener(blocked ? new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onWebViewTouch(v, event);
            }
        } : null);
    }

    private static boolean onWebViewTouch(View v, MotionEvent event) {
        // Always consumes the event, so the WebView sees no touches while this listener is set.
        return true;
    }

    /**
     * The button's enabled flag also records whether it is shown. A call that would not change it
     * returns at once, so repeated calls start no extra animations.
     */
    private void animatePrintButton(boolean show) {

        if (printButton.isEnabled() == show) {
            return;
        }
        printButton.setEnabled(show);

        int currentMargin;
        int newMargin;
        // Slides the container by its own height through its bottom margin. Example: with a height
        // of 120 px, showing animates the margin from -120 to 0 and hiding animates it from 0 to
        // -120, over 200 ms.
        if (show) {
            currentMargin = -printButtonContainer.getHeight();
            newMargin = 0;
        } else {
            currentMargin = 0;
            newMargin = -printButtonContainer.getHeight();
        }

        ValueAnimator anim = ValueAnimator.ofInt(currentMargin, newMargin);
        anim.setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                applyAnimatedMargin(animation);
            }
        });
        anim.start();
    }

    private void applyAnimatedMargin(ValueAnimator animation) {
        int animateValue = ((Integer) animation.getAnimatedValue()).intValue();
        ((RelativeLayout.LayoutParams) printButtonContainer.getLayoutParams()).bottomMargin = animateValue;
        // The new margin takes effect only after a layout pass, so each animation frame asks for
        // one.
        printButtonContainer.requestLayout();
    }

    /*
    * Printing
     */

    @TargetApi(19)
    private void printPage() {
        // onPageStarted is what makes the WebView visible. While it is gone, no page has begun and
        // there is nothing to print.
        if (webView.getVisibility() == View.GONE) {
            return;
        }

        setWebViewTouchBlocked(true);

        // The button slides away 500 ms after the press, while touches on the page are already
        // blocked.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hidePrintButtonAfterPrint();
            }
        }, 500);

        try {
            // The file is named after the host found when the last page finished loading.
            final DocumentFile documentFile = FileUtils.createPdfCacheFile(documentName);

            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(documentFile.getDocumentName());
            // The DocumentFile is handed to PdfPrintHandler as its output File, and the listener
            // below reacts to how the run ended.
            new PdfPrintHandler(getActivity(), printAdapter, documentFile).print(new PdfPrintHandler.PrintResultListener() {
                @Override
                public void onSuccess() {
                    setWebViewTouchBlocked(false);
                    // Touches come back at once, and the finished PDF reaches the host activity
                    // 500 ms later.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyDocumentReady(documentFile);
                        }
                    }, 500);
                }

                private void notifyDocumentReady(DocumentFile documentFile) {
                    callbacks.onDocumentReady(documentFile);
                }

                @Override
                public void onFailure() {
                    Toast.makeText(getActivity(), "Something went wrong : Make sure the Breezy App has Storage Permissions", Toast.LENGTH_LONG).show();
                    setWebViewTouchBlocked(false);
                    // After the toast and the unblock, the print button slides back 500 ms later
                    // so that the user can try again.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPrintButton();
                        }
                    }, 500);
                }

                private void showPrintButton() {
                    animatePrintButton(true);
                }
            });

        } catch(IOException e) {
            LogUtils.logWithException(Log.ERROR, getClass().getSimpleName(), "Error When Creating Pdf File from WebView", e);
            Toast.makeText(getActivity(), "Something went wrong : Make sure the Breezy App has Storage Permissions", Toast.LENGTH_LONG).show();
            setWebViewTouchBlocked(false);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPrintButtonAfterPrint();
                }
            }, 500);
        }
    }

    private void hidePrintButtonAfterPrint() {
        animatePrintButton(false);
    }

    private void showPrintButtonAfterPrint() {
        animatePrintButton(true);
    }

    private String getDocumentName() {
        String documentTitle = "print_website";
        try {
            documentTitle = getHostFromUrl();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return documentTitle;
    }

    private String getHostFromUrl() throws MalformedURLException {
        // A null URL, when no page is loaded, also throws MalformedURLException here, which
        // getDocumentName catches.
        URL url = new URL(webView.getUrl());
        return url.getHost();
    }
}
