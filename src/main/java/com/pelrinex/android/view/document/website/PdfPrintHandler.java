/*
 * Renders a PrintDocumentAdapter straight into a PDF file, without the system print dialog.
 * print() asks the adapter to lay out and hands it a layout callback. The adapter reports back to
 * invoke(). A finished layout opens the output file and starts the write with a write callback. A
 * finished, failed or cancelled write or layout closes the file descriptor and tells the listener.
 * Both callbacks are dexmaker proxies whose calls all arrive at invoke(), so the same instance
 * carries the listener and the open descriptor between the two phases.
 */
package com.pelrinex.android.view.document.website;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import com.pelrinex.print.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

@TargetApi(19)
public class PdfPrintHandler implements InvocationHandler {

    /**
     * Told how a print() run ended: onSuccess once the adapter has finished writing, onFailure
     * when layout or write fails or is cancelled. The output descriptor is already closed when
     * either one runs.
     */
    public interface PrintResultListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * US Letter, colour, 300 by 300 dpi and no margins; print() uses these for each attribute slot
     * whose field is still null.
     */
    private final PrintAttributes DEFAULT_ATTRIBUTES = new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .setResolution(new PrintAttributes.Resolution("1", "Foo", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
    private Context context;
    private PrintAttributes layoutAttributes;
    private PrintAttributes pageAttributes;
    private PrintResultListener listener;
    private File outputFile;
    private PrintDocumentAdapter adapter;
    /**
     * Opened in writeToFile() and kept here so that closeOutput() can release it from whichever
     * callback ends the run.
     */
    private ParcelFileDescriptor outputFd;

    public PdfPrintHandler(Context context, PrintDocumentAdapter adapter, File outputFile) {
        this.context = context;
        this.adapter = adapter;
        this.outputFile = outputFile;
    }

    /**
     * Only the layout step starts here. The write follows from invoke() once the adapter calls
     * onLayoutFinished. IOException comes from building the proxy callback, for example when the
     * dex cache directory cannot be used.
     */
    public void print(PrintResultListener listener) throws IOException {
        this.listener = listener;
        PrintDocumentAdapter.LayoutResultCallback callback = createLayoutCallback(this);
        adapter.onLayout(pageAttributes == null ? DEFAULT_ATTRIBUTES : pageAttributes,
                layoutAttributes == null ? DEFAULT_ATTRIBUTES : layoutAttributes,
                null,
                callback, null /* no extras */);
    }

    @Override
    public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
        // Dispatches on the callback method name: a finished layout starts the write, and a
        // finished write reaches the listener as a success, and a failed or cancelled layout or
        // write reaches it as a failure. Any other callback returns null and reaches no listener.
        if (method != null && "onLayoutFinished".equals(method.getName())) {
            writeToFile();
        } else if (method != null && "onWriteFinished".equals(method.getName())) {
            closeOutput();
            if (listener != null) {
                listener.onSuccess();
            }
        } else if (method != null && ("onWriteFailed".equals(method.getName())
                || "onWriteCancelled".equals(method.getName())
                || "onLayoutFailed".equals(method.getName())
                || "onLayoutCancelled".equals(method.getName()))) {
            closeOutput();
            if (listener != null) {
                listener.onFailure();
            }
        }
        return null;
    }

    /**
     * Runs on onLayoutFinished. Any IOException from opening the file passes up through invoke().
     */
    private void writeToFile() throws IOException {
        PrintDocumentAdapter.WriteResultCallback callback = createWriteCallback(this);
        // MODE_TRUNCATE drops the file's old contents, so a PDF shorter than a previous one leaves
        // no stale trailing bytes.
        int mode  = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                | ParcelFileDescriptor.MODE_TRUNCATE;
        final ParcelFileDescriptor fd = ParcelFileDescriptor.open(outputFile, mode);
        outputFd = fd;
        // ALL_PAGES asks the adapter for every page of the laid-out document.
        adapter.onWrite(new PageRange[]{
                PageRange.ALL_PAGES
        }, fd, null, callback);
    }

    /**
     * Errors on close are swallowed, and the field is cleared so that a second call does nothing.
     */
    private void closeOutput() {
        if (outputFd != null) {
            try {
                outputFd.close();
            } catch (IOException ignored) {
            }
            outputFd = null;
        }
    }

    /**
     * Builds a runtime subclass of the framework callback with dexmaker's ProxyBuilder, caches the
     * generated class in the app's dex cache directory, and routes the callback's methods to the
     * given handler's invoke().
     */
    private PrintDocumentAdapter.LayoutResultCallback createLayoutCallback(InvocationHandler dexClassLoader) throws IOException {
        return (PrintDocumentAdapter.LayoutResultCallback) com.google.dexmaker.stock.ProxyBuilder.forClass(PrintDocumentAdapter.LayoutResultCallback.class)
                .dexCache(FileUtils.getDexCacheDir(context))
                .handler(dexClassLoader).build();
    }

    /**
     * The same proxy construction as createLayoutCallback, this time for the write step's
     * callback.
     */
    private PrintDocumentAdapter.WriteResultCallback createWriteCallback(InvocationHandler dexClassLoader) throws IOException {
        return (PrintDocumentAdapter.WriteResultCallback) com.google.dexmaker.stock.ProxyBuilder.forClass(PrintDocumentAdapter.WriteResultCallback.class)
                .dexCache(FileUtils.getDexCacheDir(context))
                .handler(dexClassLoader).build();

    }
}
