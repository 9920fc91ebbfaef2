/*
 * Previews a print document or an inbound fax document as an image, as scrollable text, or as a
 * PDF rendered one page at a time into a bitmap. onCreate reads the document from the arguments; a
 * FaxInboxDocument also yields a document id and a download URL. For such a document, onStart
 * loads it from a cache file or downloads it there with progress; any other document is shown at
 * once. showDocument picks the viewer by file type. The PDF path keeps a file descriptor, a
 * renderer and the open page in fields that the paging buttons use and onStop closes.
 */
package com.pelrinex.android.view.preview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.android.view.fax.FaxActivity;
import com.pelrinex.print.R;
import com.pelrinex.print.api.ApiClient;
import com.pelrinex.print.api.ApiUrls;
import com.pelrinex.print.api.AsyncRunner;
import com.pelrinex.print.api.StatusListener;
import com.pelrinex.print.error.NetworkException;
import com.pelrinex.print.models.DocumentFile;
import com.pelrinex.print.models.FaxInboxDocument;
import com.pelrinex.print.models.PrintDocument;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.util.FileUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.PreviewValidator;
import com.pelrinex.print.util.UiHelper;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Shows a preview of a print file.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PreviewFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Starts as the argument document; for a fax document it is replaced by a DocumentFile for the
     * cached PDF once loading starts.
     */
    private PrintDocument document;
    private PdfRenderer pdfRenderer;
    /**
     * The page on screen; only one PdfRenderer page is kept open, so the previous one is closed
     * before another opens.
     */
    private PdfRenderer.Page currentPage;
    private ParcelFileDescriptor fileDescriptor;

    private ImageView pageImage;
    private TextView errorText;
    private Button previousButton;
    private Button nextButton;
    private TextView pagingText;
    private TextView textPreview;
    private ImageView refreshButton;
    private ProgressBar progressBar;
    private ProgressCallback progressCallback;
    /**
     * Stays -1 unless the document is a FaxInboxDocument, in which case it is loaded from the
     * cache or downloaded.
     */
    private int documentId = -1;
    /**
     * The inbound-fax URL for documentId, used as the download request path.
     */
    private String cacheKey;

    @Override
    public boolean usesBackArrow() {
        return true;
    }

    @Override
    public String getFragmentTitle() {
        // Fax screens use the fax preview title; every other host uses the print preview title.
        if (getActivity() instanceof FaxActivity) {
            return getString(R.string.fragment_preview_fax_title);
        }

        return getString(R.string.fragment_print_preview_title);
    }

    @Override
    public boolean isPortraitOnly() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        // With no arguments both document and documentId stay unset, so onStart shows nothing.
        if (bundle == null) {
            return;
        }

        document = (PrintDocument) bundle.getSerializable(
            "Preview_Fragment_Extras_Document_Attachment");

        if (document instanceof FaxInboxDocument) {
            documentId = ((FaxInboxDocument)document).getDocumentId();
            cacheKey = ApiUrls.getInboundFaxDocumentUrl(documentId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fax document is loaded first, from the cache or the network, and shown only after
        // that.
        if (documentId != -1) {
            loadDocument();
        } else if (document != null) {
            showDocument();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // lock drawer for 1st level fragments (here, fragment list has been empty)
        //
        if (((BaseActivity)getActivity()).isFragmentStackEmpty()) {
            ((BaseActivity)getActivity()).enableMenuIndicator();
            ((BaseActivity)getActivity()).lockDrawers();
        }

        ((BaseActivity)getActivity()).refreshToolbarTitle();

        // Sets the flag that the download's StatusListener reports through isCancelled.
        if (progressCallback != null) {
            progressCallback.cancel();
        }

        // After this a restarted fragment must run showDocument again; until then currentPage is
        // null and onClick ignores the paging buttons.
        closeRenderer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_print_preview, container, false);

        pageImage = (ImageView) view.findViewById(R.id.documentPage);
        errorText = (TextView) view.findViewById(R.id.errorTextView);
        previousButton = (Button) view.findViewById(R.id.previousButton);
        nextButton = (Button) view.findViewById(R.id.nextButton);
        pagingText = (TextView) view.findViewById(R.id.pagingTextView);
        textPreview = (TextView) view.findViewById(R.id.textPreviewTextView);
        refreshButton = (ImageView) view.findViewById(R.id.refreshButton);
        progressBar = (ProgressBar) view.findViewById(R.id.downloadProgressBar);
        // Progress values are treated as percentages from 0 to 100.
        progressBar.setMax(100);

        setupClickListeners();
        return view;
    }

    private void setupClickListeners() {
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();

        // No page is open after a stop until showDocument runs again.
        if (currentPage == null && (previousButton.getId() == id || nextButton.getId() == id)) {
            return;
        }

        // Index 0 has the previous button disabled by updatePagingControls, and showPage ignores
        // indices past the last page.
        if (previousButton.getId() == id) {
            showPage(currentPage.getIndex() - 1);
        } else if (nextButton.getId() == id) {
            showPage(currentPage.getIndex() + 1);
        } else if (refreshButton.getId() == id) {
            // Refresh retries the same cache-or-download path; the refresh button is made visible
            // only after a fax document fails to render.
            loadDocument();
        }
    }

    private void loadDocument() {
        // The cache file name is built from documentId, so id 42 gives
        // preview_file_document_id_42.pdf; if that file exists, no request is made.
        if (FileUtils.fileExists(FileUtils.getBreezyCacheDir(),
                "preview_file_document_id_" + documentId + ".pdf")) {
            this.document = new DocumentFile(FileUtils.getBreezyCacheDir(),
                "preview_file_document_id_" + documentId + ".pdf");
            showDocument();
            return;
        }

        refreshButton.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        startDownload(new CallbackTask(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
            @Override
            public void onSuccess() {
                // The callback runs on the main thread, possibly after the fragment has left its
                // activity, so views are touched only while attached.
                if (!isAttachedToActivity()) {
                    return;
                }

                showDocument();
            }

            @Override
            public void onError(Exception e) {
                // Network errors show no message here.
                if (e instanceof NetworkException) {
                    return;
                }

                if (!isAttachedToActivity()) {
                    return;
                }

                showError(e.getMessage());
            }

            @Override
            public void onFinished() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void startDownload(CallbackTask task) {
        // Points document at the target cache file before the download starts, so the later
        // showDocument reads the same path.
        document = new DocumentFile(FileUtils.getBreezyCacheDir(),
            "preview_file_document_id_" + documentId + ".pdf");
        progressCallback = new ProgressCallback();
        // downloadDocument runs through AsyncRunner, which reports the outcome to task.
        AsyncRunner.submit(() -> downloadDocument(), task);
    }

    private void downloadDocument() throws Exception{
        ApiClient client = new ApiClient(getContext());
        // Fetches cacheKey with the API client and streams the response into the cache file,
        // reporting progress to progressCallback.
        FileUtils.downloadHttpResponse(client.get(cacheKey, true), (DocumentFile) document, progressCallback);
    }

    private void showDocument() {
        // The validator is handed errorText and decides whether this document can be previewed;
        // the method returns early when it cannot.
        if (!PreviewValidator.canPreviewDocument(getContext(), document, errorText)) {
            return;
        }

        // images and text are shown directly, anything else is rendered as PDF
        if (FileUtils.isImageFile((DocumentFile) document)) {
            showImage();
            return;
        }

        if (FileUtils.isTextFile((DocumentFile) document)) {
            showText();
            return;

        }

        try {
            if (document != null) {
                // A descriptor left from an earlier showDocument is closed before a new one is
                // opened into the same field.
                if (fileDescriptor != null) {
                    fileDescriptor.close();
                }

                fileDescriptor = ParcelFileDescriptor.open((DocumentFile) document,
                        ParcelFileDescriptor.MODE_READ_ONLY);
            }

            // PdfRenderer throws IOException for a file it cannot read, which leads to the error
            // branch below.
            pdfRenderer = new PdfRenderer(fileDescriptor);
            showPage(0);
        } catch (IOException e) {
            e.printStackTrace();
            // For a fax document the cache directory is cleared, so refresh downloads a fresh copy
            // instead of reusing the unreadable file. Other documents get only the cannot-render
            // message.
            if (documentId != -1) {
                refreshButton.setVisibility(View.VISIBLE);
                FileUtils.deleteRecursively(FileUtils.getBreezyCacheDir());
                showError(getString(R.string.fragment_print_preview_error_message_retry));
            } else {
                showError(getString(R.string.fragment_print_preview_error_message_cannot_render_pdf));
            }
        }
    }

    private void showPagingControls() {
        // The controls fade in only once; if any of the three is already visible, nothing is done.
        if (nextButton.getVisibility() == View.VISIBLE
                || previousButton.getVisibility() == View.VISIBLE
                || pagingText.getVisibility() == View.VISIBLE) {
            return;
        }

        UiHelper.fadeView(getContext(), nextButton, View.VISIBLE);
        UiHelper.fadeView(getContext(), previousButton, View.VISIBLE);
        UiHelper.fadeView(getContext(), pagingText, View.VISIBLE);
    }

    private void showError(String message) {
        // errorText is null before onCreateView, so an error reported then is not shown.
        if (errorText == null) {
            return;
        }

        UiHelper.fadeView(getContext(), errorText, View.VISIBLE);
        errorText.setText(message);
    }

    /**
     * Loads the page into the "pageImage" element.
     *
     * @param pageId The id of the page to load.
     */
    private void showPage(int pageId) {
        // Nothing is rendered unless the PDF path has set up both the descriptor and the renderer.
        if (document == null || fileDescriptor == null || pdfRenderer == null) {
            return;
        }

        // With 3 pages, index 3 or higher is ignored and the current page stays.
        if (pdfRenderer.getPageCount() <= pageId) {
            return;
        }

        if (currentPage != null) {
            currentPage.close();
            currentPage = null;
        }

        currentPage = pdfRenderer.openPage(pageId);

        // blank bitmap used with Page#Render method to populate with page render
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Renders the whole page at its own size, with no clip and no transform, into the ARGB
        // bitmap.
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        pageImage.setImageBitmap(bitmap);
        updatePagingControls();
    }

    private void updatePagingControls() {
        showPagingControls();

        int index = currentPage.getIndex();
        int pageCount = pdfRenderer.getPageCount();
        // With 3 pages, index 0 disables previous; index 2 disables next because 2 + 1 is not
        // below 3, and the label reads Page : 3/3.
        previousButton.setEnabled(index != 0);
        nextButton.setEnabled(index + 1 < pageCount);
        pagingText.setText("Page : " +  (index + 1) + "/" + pageCount);
    }

    private void showImage() {
        if (document == null) {
            return;
        }

        pageImage.setVisibility(View.VISIBLE);
        textPreview.setVisibility(View.GONE);
        // Picasso loads the image file and sets it into the view itself.
        Picasso.with(getContext())
            .load((DocumentFile) document)
            .into(pageImage);
    }

    private String readTextFile(File file) {
        BufferedReader reader;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            reader = new BufferedReader(new FileReader(file));

            String line;
            while ((line = reader.readLine()) != null) {
                // A newline is appended after each line, including the last.
                stringBuilder.append(line).append('\n');
            }

            reader.close();
        } catch (IOException e) {
            LogUtils.logWithException(
                    Log.ERROR, getClass().getSimpleName(), "Error Reading Text File", e);
            // A null result tells showText to show the cannot-render message instead of text.
            return null;
        }

        return stringBuilder.toString();
    }

    private void showText() {
        if (document == null) {
            return;
        }

        pageImage.setVisibility(View.GONE);
        textPreview.setVisibility(View.VISIBLE);
        // Lets the text view scroll for long files.
        textPreview.setMovementMethod(new ScrollingMovementMethod());
        String text = readTextFile((DocumentFile) document);

        if (text != null) {
            textPreview.setText(text);
        } else {
            textPreview.setVisibility(View.GONE);
            UiHelper.fadeView(getContext(), errorText, View.VISIBLE);
            errorText.setText(getString(R.string.fragment_print_preview_error_message_cannot_render_pdf));
        }
    }

    private void closeRenderer() {
        try {
            if (currentPage != null) {
                currentPage.close();
                currentPage = null;
            }

            // Closed in the order page, renderer, descriptor; the page and renderer fields are
            // nulled so showPage and onClick see no open PDF.
            if (pdfRenderer != null) {
                pdfRenderer.close();
                pdfRenderer = null;
            }

            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Feeds download progress to the progress bar and holds the cancel flag reported through
     * isCancelled.
     */
    private class ProgressCallback implements StatusListener {
        private boolean cancelled = false;
        private int lastProgress = 0;

        @Override
        public void onProgress(int progress) {
            // Repeated values are skipped, so the bar changes only when the percentage changes.
            if (progress == lastProgress) {
                return;
            }

            lastProgress = progress;
            progressBar.setProgress(progress);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
