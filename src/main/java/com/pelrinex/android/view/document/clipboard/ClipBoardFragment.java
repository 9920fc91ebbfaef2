/*
 * Reads the first item of the system clipboard, shows it either as editable plain text or as
 * rendered HTML in a WebView, and turns it into a file handed to the host activity. onStart loads
 * the clipboard in a background task, and every text change decides whether the print button and
 * the toolbar style switch are shown. A print click asks for storage permission and then writes
 * either a .txt file through PrintTask or a PDF of the WebView through PdfPrintHandler. Files
 * above the size warning limit pass through a confirm dialog before reaching PrintListener. The
 * print button's enabled flag doubles as its shown or hidden state, and every show or hide goes
 * through animatePrintButton.
 */
package com.pelrinex.android.view.document.clipboard;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintDocumentAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.android.view.document.website.PdfPrintHandler;
import com.pelrinex.android.view.toolbar.BreezyToolbar;
import com.pelrinex.android.view.toolbar.ClipboardViewToolbar;
import com.pelrinex.print.R;
import com.pelrinex.print.models.DocumentFile;
import com.pelrinex.print.permission.AndroidPermission;
import com.pelrinex.print.permission.PermissionManager;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.FileSizeUtils;
import com.pelrinex.print.util.FileUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.SdkUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.CustomDialog;
import com.pelrinex.print.view.custom.MaterialCircleButton;
import com.pelrinex.print.view.custom.MaterialEditText;
import com.pelrinex.print.view.custom.MaterialProgressBar;

import java.io.IOException;

/**
 * The host activity must implement PrintListener, which onAttach enforces, and must be a
 * BaseActivity, because onResume casts it to one to reach the toolbar.
 */
public class ClipBoardFragment extends BaseFragment implements View.OnClickListener, ClipboardViewToolbar.ClipboardSwitchListener
{
    private MaterialEditText editText;
    private RelativeLayout buttonContainer;
    private MaterialCircleButton printButton;
    private MaterialProgressBar progressBar;

    /**
     * Host activity cast in onAttach; receives each finished file, text or PDF.
     */
    private PrintListener listener;
    private ClipboardManager clipboardManager;
    /**
     * Stays null until the first load's background step assigns it; showEditor and showWebView
     * read its text and html.
     */
    private ClipboardContent clipContent;

    /**
     * Assigned in onResume and read by onPause, printClipboardText and the text watcher.
     */
    private BreezyToolbar toolbar;
    private ScrollView textContainer;

    /**
     * Holds the most recently shown large-file dialog; the dismiss helpers act on this field.
     */
    private CustomDialog dialog;
    private WebView webView;

    /**
     * The text export in flight, if any; onPause cancels it and its onPostExecute clears it.
     */
    private PrintTask printTask;
    private ClipTextWatcher textWatcher;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread.
     */
    private Handler handler;

    @Override
    public String getFragmentTitle()
    {
        return getString(R.string.clip_board_fragment_title);
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // create Handler
        handler = new Handler();

        // obtain ClipboardManager
        clipboardManager = ( ClipboardManager ) getActivity().getSystemService( Context.CLIPBOARD_SERVICE );

    }



    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );

        // attach listener
        try {
            // A failing cast is rethrown with a message naming both the activity and this
            // fragment.
            listener = ( PrintListener ) activity;//setting the callback
        }
        catch ( ClassCastException e ) {
            throw new ClassCastException( activity.getClass().getSimpleName() + " Must Implement Callbacks from " + getClass().getSimpleName() );
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();

        // get clipboard text
        loadClipboard();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // get toolbar instance
        toolbar = (( BaseActivity ) getActivity() ).getToolbar();

        // show clipboard view toolbar
        toolbar.showClipboardViewToolbar();

        // register callback
        toolbar.setClipboardViewToolbarCallback( this );

    }

    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        /// make the webview draw the whole document in Android L
        if ( SdkUtils.isLollipopOrLater() ) {
            // Whole-document drawing must be enabled before any WebView exists, so this comes
            // before inflation creates the clipboard WebView.
            WebView.enableSlowWholeDocumentDraw();
        }

        // inflate view
        View view = inflater.inflate( R.layout.fragment_clipboard, container, false );

        // capture view references
        editText = ( MaterialEditText ) view.findViewById( R.id.clipboardEditText );
        buttonContainer = ( RelativeLayout ) view.findViewById( R.id.printButtonContainer );
        printButton = ( MaterialCircleButton ) view.findViewById( R.id.clipboardPrintButton );
        progressBar = ( MaterialProgressBar ) view.findViewById( R.id.loadingIndicator );
        textContainer = ( ScrollView ) view.findViewById( R.id.ediTextContainer );
        webView = ( WebView ) view.findViewById( R.id.clipboardWebView );

        configureWebView();
        setupListeners();

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // cancel(true) interrupts the background sleep, and a cancelled AsyncTask runs no
        // onPostExecute, so no file is delivered after the pause.
        if ( printTask != null ) {
            printTask.cancel( true );
        }

        // close keyboard
        UiHelper.hideKeyboard( getContext(), editText );

        // unregister listener and hide Clipboard view
        toolbar.setClipboardViewToolbarCallback( null );
        toolbar.hideClipboardViewToolbar();
    }

    @Override
    public void onClick( View v )
    {
        final int viewId = v.getId();

        if ( printButton.getId() == viewId ) {
            requestStoragePermission();
        }
    }

    @Override
    public void onSwitched( boolean isChecked )
    {
        if ( isChecked ) {
            showWebView();
        }
        else {
            showEditor();
        }
    }

    private void setupListeners()
    {
        // Set Click Listeners
        printButton.setOnClickListener( this );

        // onCreateView can run again for a new view; one watcher instance is kept and attached to
        // each new EditText.
        if ( textWatcher == null ) {
            textWatcher = new ClipTextWatcher();
        }

        editText.addTextChangedListener( textWatcher );
    }

    private void requestStoragePermission()
    {
        // onGranted continues to printClipboardText; the rationale text and the fragment's root
        // view for the snackbar are supplied for the permission prompt.
        PermissionManager.with( this )
                         .requestPermissions( new PermissionManager.PermissionCallback()
                         {
                             @Override
                             public void onGranted()
                             {
                                 printClipboardText();
                             }

                             @Override
                             public String getRationale()
                             {
                                 return getString( R.string.storage_access_permissions_rationale );
                             }

                             @Override
                             public View getSnackbarView()
                             {
                                 return getView();
                             }
                         }, AndroidPermission.STORAGE );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // Forwarding the result lets PermissionManager invoke the callback registered in
        // requestStoragePermission.
        PermissionManager.with( this ).onRequestPermissionsResult( requestCode, permissions, grantResults );
    }

    private void printClipboardText()
    {
        // Unchecked switch means the plain-text view is active, so the edited text is written as a
        // file; checked means the rendered HTML is converted to PDF.
        if ( !toolbar.getClipboardViewToolbar().isStyleSWitchChecked() ) {
            // create task
            printTask = new PrintTask();

            // execute task
            printTask.execute();
        }
        else {
            printWebView();
        }
    }





    private DocumentFile createTextDocument()
    {
        // Returns null when writing throws IOException; PrintTask treats null as failure.
        DocumentFile document = null;
        try {
            document = FileUtils.writeClipboardContent( editText.getText().toString(), FileUtils.getBreezyClipboardDir(), ".txt" );
        }
        catch ( IOException ignored ) { }

        return document;
    }

    private void showEditor()
    {
        webView.setVisibility( View.GONE );
        textContainer.setVisibility( View.VISIBLE );
        editText.setVisibility( View.VISIBLE );
        // Resets the editor to the clipboard text, so edits made before switching to the web view
        // are discarded.
        editText.setText( clipContent.text );
    }

    private void showWebView()
    {
        webView.setVisibility( View.VISIBLE );
        textContainer.setVisibility( View.GONE );
        editText.setVisibility( View.GONE );
        // The charset in the MIME type makes the WebView decode the HTML as UTF-8.
        webView.loadData( clipContent.html, "text/html; charset=utf-8", "UTF-8" );
    }


    private void loadClipboard()
    {
        // return if ClipboardManager is null
        if ( clipboardManager == null ) {
            return;
        }

        // create task
        AsyncTask<Void, Void, Void> clipAccessTask = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                // set loading
                setLoading( true );

                // hide print button with a delay
                handler.postDelayed( new Runnable()
                {
                    @Override public void run()
                    {
                        hidePrintButton();
                    }
                }, 500 );

                // hide edit text and web view
                editText.setVisibility( View.GONE );
                webView.setVisibility( View.GONE );
                textContainer.setVisibility( View.GONE );
            }

            private void hidePrintButton()
            {
                // hide print button
                animatePrintButton( false );
            }

            @TargetApi( Build.VERSION_CODES.JELLY_BEAN ) @Override protected Void doInBackground( Void... params )
            {
                // create clipboard content
                clipContent = new ClipboardContent();

                try {
                    // Adds a fixed one-second wait before onPostExecute, keeping the loading
                    // indicator up at least that long.
                    Thread.sleep( 1000 );
                }
                catch ( InterruptedException ignored ) {
                }

                return null;
            }

            @Override protected void onPostExecute( Void aVoid )
            {
                super.onPostExecute( aVoid );

                // set text to edit text field
                textContainer.setVisibility( View.VISIBLE );
                editText.setVisibility( View.VISIBLE );
                // setText fires ClipTextWatcher: with non-blank text the print button hidden at
                // about 500 ms slides back at about 1000 ms and the style switch is allowed.
                editText.setText( clipContent.text );

                // dismiss loading
                setLoading( false );
            }
        };

        // execute task
        clipAccessTask.execute();
    }


    private boolean isFeatureEnabled()
    {
        // The style switch is offered only on KitKat or later, the level printWebView targets for
        // createPrintDocumentAdapter.
        return SdkUtils.supportsKitKatApi();
    }

    private void setLoading( boolean loading )
    {
        // The progress bar's visibility is the only loading state, so repeated calls with the same
        // value change nothing.
        if ( isLoading() == loading ) {
            return;
        }

        progressBar.setVisibility( loading ? View.VISIBLE : View.GONE );
    }

    private boolean isLoading()
    {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    private void animatePrintButton( boolean show )
    {
        // The enabled flag records whether the button is shown, so a repeated show or hide starts
        // no second animation.
        if ( printButton.isEnabled() == show ) {
            return;
        }

        printButton.setEnabled( show );

        // With a 120 px container, showing animates the bottom margin from -120 to 0 over 200 ms,
        // and hiding animates it from 0 to -120, sliding it below the bottom edge.
        int start = show ? -buttonContainer.getHeight() : 0;
        int end = show ? 0 : -buttonContainer.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt( start, end );
        animator.setDuration( 200 );
        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override public void onAnimationUpdate( ValueAnimator animation )
            {
                updateButtonMargin( animation );
            }
        } );

        animator.start();
    }

    private void updateButtonMargin( ValueAnimator animation )
    {
        // Get animated value
        Integer value = ( Integer ) animation.getAnimatedValue();

        // Set new bottom margin for the print button container
        RelativeLayout.LayoutParams layoutParams = ( RelativeLayout.LayoutParams ) buttonContainer.getLayoutParams();
        layoutParams.bottomMargin = value;
        // A changed margin takes effect only after the container is laid out again.
        buttonContainer.requestLayout();
    }

    private void configureWebView()
    {
        webView.getSettings().setBuiltInZoomControls( true );
        webView.getSettings().setSupportZoom( true );
        webView.getSettings().setLoadWithOverviewMode( true );
        // A wide viewport is off, so the HTML is laid out at the WebView's own width.
        webView.getSettings().setUseWideViewPort( false );
        webView.getSettings().setDisplayZoomControls( false );
        webView.getSettings().setDefaultTextEncodingName( "utf-8" );
    }

    @TargetApi( Build.VERSION_CODES.KITKAT ) private void printWebView()
    {
        // return if web view is not visible
        if ( webView.getVisibility() == View.GONE ) {
            return;
        }

        // set loading
        setLoading( true );

        // disable print button
        getHandler().postDelayed( new Runnable() {
            @Override public void run() {
                disablePrintButton();
            }
        }, 500 );

        try {
            // create pdf file
            final DocumentFile document = FileUtils.createPdfCacheFile( "clipboard" );

            // access webview print adapter
            PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter();

            // create and configure handler for converting html to pdf
            new PdfPrintHandler( getContext(), adapter, document )
                    .print( new PdfPrintHandler.PrintResultListener() {

                        @Override public void onSuccess()
                        {
                            setLoading( false );

                            // With the warning on and the PDF larger than the limit, the user must
                            // confirm first; otherwise the file goes to the listener after 500 ms.
                            if( FileSizeUtils.isFileSizeWarningEnabled() && FileUtils.getFileLength( document ) > FileSizeUtils.getFileSizeWarningLimit() ) {
                                showLargeFileDialog( document );
                            }
                            else {
                                getHandler().postDelayed(new Runnable() {
                                    @Override public void run() {
                                        notifyFileReady( document );
                                    }
                                }, 500 );
                            }
                        }

                        private void notifyFileReady( DocumentFile result )
                        {
                            listener.onPrintFileReady( result );
                        }

                        @Override public void onFailure()
                        {
                            Toast.makeText( getContext(), "Something went wrong : Make sure the Acme App has Storage Permissions",
                                    Toast.LENGTH_LONG ).show();

                            setLoading( false );


                            // On failure the print button is brought back after 500 ms so the user
                            // can retry.
                            getHandler().postDelayed(new Runnable() {
                                @Override public void run() {
                                    showPrintButton();
                                }
                            }, 500 );
                        }

                        private void showPrintButton()
                        {
                            animatePrintButton( true );
                        }
                    } );
        }
        catch ( IOException e ) {
            // Logs the failure, then restores the same state as onFailure: no loading and a
            // visible button.
            LogUtils.logWithException( Log.ERROR, getClass().getSimpleName(), "Error When Creating Pdf File from WebView", e );

            Toast.makeText( getContext(), "Something went wrong : Make sure the Acme App has Storage Permissions",
                    Toast.LENGTH_LONG ).show();

            // dismiss loading indicator
            setLoading( false );

            // enable print button
            getHandler().postDelayed(new Runnable() {
                @Override public void run() {
                    enablePrintButton();
                }
            }, 500 );
        }
    }


    private void disablePrintButton()
    {
        animatePrintButton( false );
    }

    private void enablePrintButton()
    {
        animatePrintButton( true );
    }

    /**
     * Builds the message from two string resources around the display form of the warning limit
     * and shows it with continue and cancel buttons.
     */
    private void showLargeFileDialog( final DocumentFile result )
    {
        // inflate view
        View dialogView = getActivity().getLayoutInflater().inflate( R.layout.info_dialog_view, null, false );

        // get the warning limit to show to user
        String fileSize = FileSizeUtils.getWarningLimitDisplay();

        // create dialog message
       final String message = getString( R.string.file_size_exceeds_message_part1 ) + " " + fileSize + ". " + getString( R.string.file_size_exceeds_message_part2 );

        // find text view and text message
        TextView textView = ( TextView ) dialogView.findViewById( R.id.infoTextView );
        textView.setText( message );

        // configure dialog
        dialog = new CustomDialog( getContext() )
                .setTitle( getString( R.string.file_size_exceeds_title ) )
                .setView( dialogView )
                .setPositiveButton( getString( R.string.continue_anyway ), new View.OnClickListener() {
                    @Override public void onClick( View v ) {
                        onLargeFileConfirmed( result, v );
                    }
                } )
                .setNegativeButton( getString( R.string.cancel ), new View.OnClickListener() {
                    @Override public void onClick( View v ) {
                        onLargeFileCancelled( v );
                    }
                } );

        // show dialog
        dialog.show();

        // Any dismissal schedules dismissDialogAndEnable after 200 ms, so the print button also
        // returns after the user continues.
        dialog.setOnDismissListener( new CustomDialog.DismissListener() {
            @Override public void onDismissed() {
                dismissDialogLater();
            }
        } );
    }

    /**
     * The dialog is closed at 200 ms and the file delivered at 500 ms, so the dialog is gone
     * before the listener receives the file.
     */
    private void onLargeFileConfirmed( final DocumentFile result, View v )
    {
        getHandler().postDelayed(new Runnable() {
            @Override public void run() {
                dismissFileSizeDialog();
            }
        }, 200 );

        // notify listener
        getHandler().postDelayed(new Runnable() {
            @Override public void run() {
                savePrintFile( result );
            }
        }, 500 );
    }

    private void dismissFileSizeDialog()
    {
        dialog.dismiss();
    }

    private void savePrintFile( DocumentFile result )
    {
        // notify listener
        listener.onPrintFileReady( result );
    }

    private void onLargeFileCancelled( View v )
    {
        getHandler().postDelayed(new Runnable() {
            @Override public void run() {
                cancelLargeFile();
            }
        }, 200 );
    }

    private void cancelLargeFile()
    {
        dialog.dismiss();
        // Cancelling drops the file and shows the print button again so the user can edit and
        // retry.
        animatePrintButton( true );
    }

    private void dismissDialogLater()
    {
        getHandler().postDelayed(new Runnable() {
            @Override public void run() {
                dismissDialogAndEnable();
            }
        }, 200 );
    }

    private void dismissDialogAndEnable()
    {
        dialog.dismiss();
        animatePrintButton( true );
    }


    /**
     * Snapshots the first clipboard item as plain text and HTML. With no clip or no first item,
     * both stay empty strings, so the editor and the web view show nothing.
     */
    private class ClipboardContent
    {
        String text = "";
        String html = "";

        ClipData primaryClip = clipboardManager.getPrimaryClip();
        ClipData.Item item;

        ClipboardContent()
        {
            if ( primaryClip == null  ) {
                return;
            }

            // get first item
            item = primaryClip.getItemAt( 0 );
            if ( item == null ) {
                return;
            }

            // get plain text clip content
            text = item.coerceToStyledText( getContext() ).toString();

            // get html clip content
            html = item.coerceToHtmlText( getContext() );
        }
    }


    private class ClipTextWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
        }

        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count )
        {
            // print button logic
            animatePrintButton( s.length() > 0  && !AppUtils.isBlank( s.toString() ) );

            // style switch logic
            if ( isFeatureEnabled() && toolbar.getClipboardViewToolbar() != null ) {
                boolean allow = s.length() > 0 && !AppUtils.isBlank( s.toString() );
                toolbar.getClipboardViewToolbar().toggleStyleSwitch( allow );
            }
        }

        @Override
        public void afterTextChanged( Editable s ) {
        }
    }


    /**
     * Writes the editor text to a .txt file off the UI thread and hands it on or reports failure.
     */
    private class PrintTask extends AsyncTask<Void, Void, Void>
    {
        DocumentFile file;

        @Override protected void onPreExecute()
        {
            super.onPreExecute();

            // close keyboard
            UiHelper.hideKeyboard( getContext(), editText );

            // set loading
            setLoading( true );

            // hide print button
            animatePrintButton( false );
        }

        @Override protected Void doInBackground( Void... params )
        {
            // check if cancelled
            if ( isCancelled() ) {
                file = null;
                return null;
            }

            // create file
            file = createTextDocument();

            try {
                // Keeps the loading indicator up at least one second; an interrupt from
                // cancel(true) lands in this catch.
                Thread.sleep( 1000 );
            }
            catch ( InterruptedException e ) {
                e.printStackTrace();
            }

            return null;
        }

        @Override protected void onPostExecute( Void aVoid )
        {
            super.onPostExecute( aVoid );

            // check result
            if ( file != null ) {

                // set loading
                setLoading( false );

                // check if file size exceeds defined limit
                if( FileSizeUtils.isFileSizeWarningEnabled() && FileUtils.getFileLength( file ) > FileSizeUtils.getFileSizeWarningLimit() ) {

                    // show large file dialog
                    showLargeFileDialog( file );
                }
                else {

                    // notify listener
                    listener.onPrintFileReady( file );
                }
            }
            else {
                Toast.makeText( getContext(), "Something went wrong : Make sure the Acme App has Storage Permissions",
                        Toast.LENGTH_LONG ).show();

                // dismiss loading and bring the print button back so the user can retry
                setLoading( false );
                animatePrintButton( true );
            }

            // set task to null
            printTask = null;
        }
    }





    /**
     * Implemented by the host activity to receive each finished file for printing.
     */
    public interface PrintListener
    {
        void onPrintFileReady( DocumentFile result );
    }


    @Override
    public boolean usesBackArrow()
    {
        // Shows a back arrow in the toolbar for this fragment.
        return true;
    }

    @Override
    public boolean isPortraitOnly()
    {
        // Allows both orientations.
        return false;
    }

}
