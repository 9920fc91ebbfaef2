/*
 * Decides whether a print document can be shown in the in-app preview and, when it cannot, shows a
 * localized reason in an optional error view. UQ-source documents are refused, image and text
 * files pass, PDFs pass only on Lollipop or later, and any other type is refused.
 */
package com.pelrinex.print.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelrinex.print.R;
import com.pelrinex.print.models.DocumentFile;
import com.pelrinex.print.models.DocumentSource;
import com.pelrinex.print.models.PrintDocument;
import com.pelrinex.print.models.UqDocument;

public class PreviewValidator {
  public static boolean canPreviewDocument(
      final Context context, PrintDocument document, TextView errorView) {

    // The refusal needs both the source type and the runtime class to be UQ.
    if (document != null
        && document.getDocumentType() == DocumentSource.UQ
        && document instanceof UqDocument) {
      showPreviewError(
          context,
          errorView,
          context.getString(
              R.string.fragment_print_preview_error_message_cannot_render_uq));
      return false;
    }

    // Every other document is cast to DocumentFile, so callers must pass only file-backed
    // documents here.
    DocumentFile file = (DocumentFile) document;

    // These type checks go by file extension through FileUtils.
    if (FileUtils.isImageFile(file)) {
      return true;
    }

    if (FileUtils.isTextFile(file)) {
      return true;
    }

    if (FileUtils.isPdfFile(file)) {
      if (SdkUtils.isLollipopOrLater()) { // API version constraint for pdf support
        return true;
      } else {
        showPreviewError(
            context,
            errorView,
            context.getString(
                R.string.fragment_print_preview_error_message_only_available_for_lollipop));
      }
    } else {
      showPreviewError(
          context,
          errorView,
          context.getString(
              R.string.fragment_print_preview_error_message_file_not_supported));
    }

    return false;
  }

  private static void showPreviewError(
      final Context context, TextView errorView, String errorMessage) {
    // With a null view the caller still gets the false result, but no message is shown.
    if (errorView == null) {
      return;
    }

    UiHelper.fadeView(context, errorView, View.VISIBLE);

    errorView.setText(errorMessage);
  }
}
