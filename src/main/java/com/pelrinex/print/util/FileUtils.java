/*
 * Manages the app's private storage folders, copies streams and content URIs into files, and
 * answers MIME-type questions for files and URIs. Each directory getter builds a path under the
 * app's files or cache directory and creates it on demand, so callers can write into the result
 * right away. Content from a URI flows through cacheUriFile, which resolves a name and MIME type;
 * saveStreamToFile then picks the extension, checks that the path stays inside the target folder
 * and copies the bytes. The static list of supported MIME types is filled once when the class
 * loads and backs the support checks. getProvidedFilesDir needs setDirectoryProvider to have been
 * called first.
 */
package com.pelrinex.print.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.pelrinex.print.api.StatusListener;
import com.pelrinex.print.base.BaseApplication;
import com.pelrinex.print.config.DeviceIdProvider;
import com.pelrinex.print.error.NetworkException;
import com.pelrinex.print.models.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;

public class FileUtils {
  private static ArrayList<String> supportedMimeTypes;
  /**
   * Supplies the relative path used by getProvidedFilesDir; stays null until setDirectoryProvider
   * is called.
   */
  private static DeviceIdProvider directoryProvider;

  static {
    // The list must exist before the additions below, since addSupportedMimeType silently ignores
    // calls while it is null.
    supportedMimeTypes = new ArrayList<String>();

    // Wildcard entries such as this one match on the part before the slash, so "image/png" and
    // "image/jpeg" both pass the support checks.
    addSupportedMimeType("image/*"); // image types
    addSupportedMimeType("file/*"); // file types
    addSupportedMimeType("text/html"); // html files
    addSupportedMimeType("text/plain"); // plain text
    addSupportedMimeType("text/richtext"); // text richtext
    addSupportedMimeType("text/rtf");
    addSupportedMimeType("application/pdf"); // pdfs

    // microsoft office mimetypes
    addSupportedMimeType("application/msword"); // doc
    addSupportedMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"); // .docx
    addSupportedMimeType("application/vnd.ms-word.document.macroEnabled.12"); // .docm
    addSupportedMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.template"); // .dotx
    addSupportedMimeType("application/vnd.ms-word.template.macroEnabled.12"); // .dotm
    addSupportedMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"); // .xlsx
    addSupportedMimeType("application/vnd.ms-excel.sheet.macroEnabled.12"); // .xlsm
    addSupportedMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.template"); // .xltx
    addSupportedMimeType("application/vnd.ms-excel.template.macroEnabled.12"); // .xltm
    addSupportedMimeType("application/vnd.ms-excel.sheet.binary.macroEnabled.12"); // .xlsb
    addSupportedMimeType("application/vnd.ms-excel.addin.macroEnabled.12"); // .xlam
    addSupportedMimeType("application/vnd.openxmlformats-officedocument.presentationml.presentation"); // .pptx
    addSupportedMimeType("application/vnd.ms-powerpoint.presentation.macroEnabled.12"); // .pptm
    addSupportedMimeType("application/vnd.openxmlformats-officedocument.presentationml.slideshow"); // .ppsx
    addSupportedMimeType("application/vnd.ms-powerpoint.slideshow.macroEnabled.12"); // .ppsm
    addSupportedMimeType("application/vnd.openxmlformats-officedocument.presentationml.template"); // .potx
    addSupportedMimeType("application/vnd.ms-powerpoint.template.macroEnabled.12"); // .potm
    addSupportedMimeType("application/vnd.ms-powerpoint.addin.macroEnabled.12"); // .ppam
    addSupportedMimeType("application/vnd.openxmlformats-officedocument.presentationml.slide"); // .sldx
    addSupportedMimeType("application/vnd.ms-powerpoint.slide.macroEnabled.12"); // .sldm
    addSupportedMimeType("application/oda");
    addSupportedMimeType("application/vnd.ms-powerpoint");
    addSupportedMimeType("application/vnd.ms-project");
    addSupportedMimeType("application/vnd.ms-excel");
    addSupportedMimeType("application/vnd.ms-works");
    addSupportedMimeType("application/rtf");
  }

  public static void setDirectoryProvider(DeviceIdProvider directoryProvider) {
    FileUtils.directoryProvider = directoryProvider;
  }

  /**
   * Skips duplicates so each type appears once in the list that the support checks scan.
   */
  private static void addSupportedMimeType(String mimeType) {
    if (supportedMimeTypes == null) {
      return;
    }
    if (supportedMimeTypes.contains(mimeType)) {
      return;
    }
    supportedMimeTypes.add(mimeType);
  }

  /**
   * Top-level app folder, created with mkdir because its parent, the app files directory, already
   * exists; the getters below use mkdirs so they also create /breezy when needed.
   */
  public static File getBreezyDir() {
    File breezyDir = new File(BaseApplication.getInstance().getFilesDir(), "/breezy");
    if (!breezyDir.exists()) {
      breezyDir.mkdir();
    }
    return breezyDir;
  }

  /**
   * Each getter like this one only creates the folder when it is missing and ignores the result of
   * mkdirs, so the File is returned either way.
   */
  public static File getBreezyCacheDir() {
    File breezyPdfCacheDir = new File(BaseApplication.getInstance().getFilesDir(), "/breezy/cache");
    if (!breezyPdfCacheDir.exists()) {
      breezyPdfCacheDir.mkdirs();
    }
    return breezyPdfCacheDir;
  }

  public static File getBreezyClipboardDir() {
    File breezyPasteCacheDir =
        new File(BaseApplication.getInstance().getFilesDir(), "/breezy/clipboard");
    if (!breezyPasteCacheDir.exists()) {
      breezyPasteCacheDir.mkdirs();
    }
    return breezyPasteCacheDir;
  }

  public static File getBreezyEncryptedDir() {
    File breezyEncryptedDir =
        new File(BaseApplication.getInstance().getFilesDir(), "/breezy/encrypted");
    if (!breezyEncryptedDir.exists()) {
      breezyEncryptedDir.mkdirs();
    }
    return breezyEncryptedDir;
  }

  public static File getBreezyCompressDir() {
    File breezyCompressCacheDir =
        new File(BaseApplication.getInstance().getFilesDir(), "/breezy/compress");
    if (!breezyCompressCacheDir.exists()) {
      breezyCompressCacheDir.mkdirs();
    }
    return breezyCompressCacheDir;
  }

  public static File getBreezyPhotosDir() {
    File breezyPhotosCacheDir =
        new File(BaseApplication.getInstance().getFilesDir(), "/breezy/photos");
    if (!breezyPhotosCacheDir.exists()) {
      breezyPhotosCacheDir.mkdirs();
    }
    return breezyPhotosCacheDir;
  }

  /**
   * Lives under the Android cache directory rather than the files directory, so the system may
   * clear it under storage pressure.
   */
  public static File getAppCacheDir() {
    File appCacheDir = new File(BaseApplication.getInstance().getCacheDir(), "cache");
    if (!appCacheDir.exists()) {
      appCacheDir.mkdirs();
    }
    return appCacheDir;
  }

  /**
   * Hands out a content URI for a fixed-name file in the app cache folder; createNewFile leaves an
   * existing file in place, so repeated calls share one file. The authority must match a
   * FileProvider declared for the app whose paths include this folder, or getUriForFile throws
   * IllegalArgumentException.
   */
  public static Uri createSharedFileUri(Context context, String authority) throws IOException {
    DocumentFile tempFile = new DocumentFile(getAppCacheDir(), "shared_file_provider");
    tempFile.createNewFile();
    return FileProvider.getUriForFile(context, authority, tempFile);
  }

  /**
   * Throws IllegalArgumentException until setDirectoryProvider has supplied a provider; the
   * provider's path is resolved under the app files directory and created on first use.
   */
  public static File getProvidedFilesDir() {
    if (directoryProvider == null) {
      throw new IllegalArgumentException("File Utils has to implement IFileUtils");
    }

    File docsDirectory =
        new File(BaseApplication.getInstance().getFilesDir(), directoryProvider.getDirectoryPath());
    if (!docsDirectory.exists()) {
      docsDirectory.mkdirs();
    }
    return docsDirectory;
  }

  /**
   * Appends ".pdf" to the given base name, so "invoice" becomes cache/invoice.pdf; an existing
   * file of that name is kept as is, not truncated.
   */
  public static DocumentFile createPdfCacheFile(String fileName) throws IOException {
    fileName = fileName + ".pdf";
    File cacheDir = getBreezyCacheDir();
    DocumentFile pdfFile = new DocumentFile(cacheDir, fileName);
    pdfFile.createNewFile();

    return pdfFile;
  }

  public static File getDexCacheDir(Context context) {
    return context.getDir("dex-cache", Context.MODE_PRIVATE);
  }

  /**
   * Empties the /breezy tree and the whole Android cache directory, which includes the folder from
   * getAppCacheDir; the two top-level folders themselves stay.
   */
  public static void clearAppCaches() {
    deleteRecursively(getBreezyDir());
    deleteRecursively(BaseApplication.getInstance().getCacheDir());
  }

  /**
   * Calling the getters first means any missing folder is created before it is emptied.
   */
  public static void clearAllBreezyDirs() {
    deleteRecursively(getBreezyCacheDir());
    deleteRecursively(getBreezyClipboardDir());
    deleteRecursively(getBreezyEncryptedDir());
    deleteRecursively(getBreezyPhotosDir());
    deleteRecursively(getAppCacheDir());
  }

  /**
   * Deletes only the contents of the given folder, depth first, and leaves the folder itself. For
   * a plain file or an unreadable folder listFiles returns null, the loop throws, and the
   * exception is only logged.
   */
  public static void deleteRecursively(File file) {
    try {
      for (File child : file.listFiles()) {
        // Subfolders must be emptied first because File.delete fails on a non-empty directory.
        if (child.isDirectory()) {
          deleteRecursively(child);
        }
        child.delete();
      }
    } catch (Exception e) {
      LogUtils.log(
          Log.DEBUG,
          FileUtils.class.getSimpleName(),
          "Error Clearing Breezy Cache Directory" + e.getMessage());
    }
  }

  /**
   * Writes the stream into directory under a name built from fileName, and closes both streams
   * whether or not the copy succeeds, so the caller must not reuse input afterwards.
   */
  public static DocumentFile saveStreamToFile(
      InputStream input, File directory, String fileName, String mimeType) throws Exception {
    LogUtils.log(Log.DEBUG, AppUtils.class.getSimpleName(), "Writing file: " + fileName);

    String extension;
    // extract just the file extension
    extension = getExtensionPart(fileName, true);
    // remove the file extension, leaving off the .
    fileName = removeExtension(fileName);
    // When the name has no extension, one is derived from the MIME type through MimeTypeMap and
    // given a leading dot; a type MimeTypeMap does not know leaves the file with no extension.
    if (AppUtils.isBlank(extension)) {
      MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
      extension = "";
      String realExtension = mimeTypeMap.getExtensionFromMimeType(mimeType);
      if (realExtension != null) {
        extension = "." + realExtension;
      }
    }

    // Only the extension is lowercased, so "Report.PDF" is saved as "Report.pdf".
    extension = extension.toLowerCase();
    DocumentFile savedFile = new DocumentFile(directory, fileName + extension);

    // Rejects names that resolve outside directory, such as ones containing "../", before anything
    // is created; a null directory skips this check.
    if (directory != null && !isInsideDirectory(directory, savedFile)) {
      throw new IOException("Invalid file name: " + fileName + extension);
    }

    savedFile.createNewFile();

    // FileOutputStream truncates the file created above, so an older file of the same name is
    // overwritten.
    OutputStream output = new FileOutputStream(savedFile);
    try {
      copyStream(input, output);
    } finally {
      // The nested finally makes sure the input is closed even when closing the output throws.
      try {
        output.close();
      } finally {
        // Close stored input stream so the caller doesn't
        // have to worry about closing it.
        if (input != null) {
          input.close();
        }
      }
    }

    return savedFile;
  }

  /**
   * Compares canonical paths, which resolve ".." and symbolic links. A trailing separator is added
   * to the folder path so that a sibling such as /data/cache2/x does not count as inside
   * /data/cache.
   */
  private static boolean isInsideDirectory(File directory, File file) throws IOException {
    String dirPath = directory.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
  }

  /**
   * Copies until read returns -1 and returns the number of bytes copied; neither stream is closed
   * here.
   */
  public static long copyStream(InputStream input, OutputStream output) throws IOException {

    final int bufferSize = 262159;
    byte[] buffer = new byte[bufferSize];
    long bytesCopied = 0;
    while (true) {
      int numOfBytes;
      numOfBytes = input.read(buffer);
      if (numOfBytes == -1) {
        break;
      }
      output.write(buffer, 0, numOfBytes);
      bytesCopied += numOfBytes;
    }

    return bytesCopied;
  }

  /**
   * Writes content to a fixed name, clipboard_content plus the given extension such as ".txt", so
   * each call replaces the previous clipboard file; getBytes uses the platform default charset.
   */
  public static DocumentFile writeClipboardContent(
      String content, File directory, String extension) throws IOException {
    File tempFile = new File(directory, "clipboard_content" + extension);
    tempFile.createNewFile();
    DocumentFile clipboardContentFile = new DocumentFile(tempFile.toURI());

    FileOutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(clipboardContentFile);
      outputStream.write(content.getBytes());
      outputStream.flush();
    } finally {
      if (outputStream != null) {
        outputStream.close();
      }
    }

    return clipboardContentFile;
  }

  /**
   * Copies a content URI into the cache folder under its display name. FilenameUtils.getName drops
   * any path part of that name, and saveStreamToFile then adds an extension from the MIME type if
   * the name lacks one.
   */
  public static DocumentFile cacheUriFile(Activity activity, Uri uri) throws Exception {
    String filename = FilenameUtils.getName(getUriFileName(activity, uri));
    String mimeType = getUriMimeType(activity, uri);
    File outputDir = FileUtils.getBreezyCacheDir();
    LogUtils.log(Log.DEBUG, "Caching file", "Uri : " + uri);
    LogUtils.log(Log.DEBUG, "Caching file", "Cache filename: " + filename);
    LogUtils.log(Log.DEBUG, "Caching file", "MIME type: " + mimeType);

    AssetFileDescriptor pfd = activity.getContentResolver().openAssetFileDescriptor(uri, "r");
    DocumentFile savedFile;
    try {
      // saveStreamToFile closes this stream; the descriptor is closed separately in the finally
      // block.
      FileInputStream stream = new FileInputStream(pfd.getFileDescriptor());
      savedFile = FileUtils.saveStreamToFile(stream, outputDir, filename, mimeType);
    } finally {
      if (pfd != null) {
        pfd.close();
      }
    }

    if (savedFile == null) {
      throw new FileNotFoundException("Couldn't cache the file");
    }

    return savedFile;
  }

  /**
   * Looks up the text after the last dot through MimeTypeMap; a name with no dot is treated as
   * binary data, while an unknown extension yields null.
   */
  public static String getFileMimeType(File file) {
    String extension = getExtensionWithDot(file.getName());
    if (extension.length() > 0) {
      return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
    }
    return "application/octet-stream";
  }

  /**
   * Returns from the last dot on, so "a.tar.gz" gives ".gz"; no dot gives an empty string and null
   * gives null.
   */
  public static String getExtensionWithDot(String path) {
    if (path == null) {
      return null;
    }

    int dot = path.lastIndexOf(".");
    return ((dot >= 0) ? path.substring(dot) : "");
  }

  /**
   * A null file counts as zero bytes.
   */
  public static long getFileLength(DocumentFile documentFile) {
    if (documentFile == null) {
      return 0L;
    }
    return documentFile.length();
  }

  /**
   * Returns the size in bytes, or 0 when the provider gives no descriptor or when opening or
   * reading fails.
   */
  public static long getUriFileSize(Context context, Uri uri) {
    long fileSize = 0L;
    try {
      AssetFileDescriptor descriptor =
          context.getContentResolver().openAssetFileDescriptor(uri, "r");
      if (descriptor == null) {
        return 0L;
      }
      try {
        FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor());

        fileSize = descriptor.getLength();
        // A negative length means the provider does not know it, so the stream is read to its end
        // and the skipped bytes are counted.
        if (fileSize < 0) {
          fileSize = IOUtils.skip(stream, Long.MAX_VALUE);
        }
      } finally {
        descriptor.close();
      }
    } catch (FileNotFoundException e) {
      LogUtils.logWithException(Log.ERROR, FileUtils.class.getSimpleName(), "getFileSize(Uri uri) FileNotFoundException", e);
    } catch (IOException e) {
      LogUtils.logWithException(Log.ERROR, FileUtils.class.getSimpleName(), "getFileSize(Uri uri) IOException", e);
    }

    return fileSize;
  }

  /**
   * Uses the same matching as isSupportedMimeType on the type resolved by getUriMimeType; a URI
   * whose type cannot be resolved is unsupported.
   */
  public static boolean isSupportedUri(Activity activity, Uri uri) {
    String mimeType = getUriMimeType(activity, uri);
    if (AppUtils.isBlank(mimeType) || supportedMimeTypes == null) {
      return false;
    }
    for (String supportedMime : supportedMimeTypes) {
      if (supportedMime.equals(mimeType)) {
        return true;
      } else if (supportedMime.contains("/*")) {
        String[] parts = supportedMime.split("/\\*");
        if (parts[0].equals(mimeType.split("/")[0])) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Accepts an exact list entry or any subtype of a wildcard entry; "application/pdf" matches
   * exactly, while "application/zip" fails because it is not listed and there is no application
   * wildcard.
   */
  public static boolean isSupportedMimeType(String mimeType) {
    if (AppUtils.isBlank(mimeType) || supportedMimeTypes == null) {
      return false;
    }
    for (String supportedMime : supportedMimeTypes) {
      if (supportedMime.equals(mimeType)) {
        return true;
      } else if (supportedMime.contains("/*")) {
        String[] parts = supportedMime.split("/\\*");
        if (parts[0].equals(mimeType.split("/")[0])) { // only check first part for general type
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Trusts the resolver's type unless it is null or the generic binary type. Content URIs then try
   * the provider's MIME type column and then the extension of the display name, while other URIs
   * use the extension of the last path segment. The result may still be null.
   */
  public static String getUriMimeType(Activity activity, Uri uri) {
    String mimeType = activity.getContentResolver().getType(uri);
    if (mimeType == null || "application/octet-stream".equalsIgnoreCase(mimeType)) {
      // Try to find MIME Type from the content provider or the file name
      String type = null;
      if (uri.getScheme().equalsIgnoreCase("content")) {
        // queryColumn returns null when the provider does not expose this column, which moves the
        // lookup on to the file extension.
        type = queryColumn(activity, uri, MediaStore.Images.Media.MIME_TYPE);

        if (AppUtils.isBlank(type)) {
          String extension =
              FileUtils.getExtensionPart(FileUtils.getUriFileName(activity, uri), false)
                  .toLowerCase();
          if (!AppUtils.isBlank(extension)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
          }
        }
      } else {
        String lowercaseFileExtension = FileUtils.getUriExtension(uri).toLowerCase();
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowercaseFileExtension);
      }

      mimeType = type;
    }

    return mimeType;
  }

  /**
   * Drops everything from the last dot on, so "a.tar.gz" becomes "a.tar"; null or empty input
   * gives an empty string.
   */
  public static String removeExtension(String fileName) {
    if (fileName == null || fileName.equals("")) {
      return "";
    }
    int lastDot = fileName.lastIndexOf(".");
    if (lastDot != -1) {
      fileName = fileName.substring(0, lastDot);
    }
    return fileName;
  }

  /**
   * Prefers the provider's display name for content URIs and falls back to the last path segment,
   * which can itself be null.
   */
  public static String getUriFileName(Activity activity, Uri uri) {
    String fileName = null;
    if (uri.getScheme().equalsIgnoreCase("content")) {
      fileName = FileUtils.queryColumn(activity, uri, OpenableColumns.DISPLAY_NAME);
    }

    if (fileName == null) {
      fileName = uri.getLastPathSegment();
    }
    return fileName;
  }

  /**
   * Reads one column from the first row of a query on uri. Returns null when the query throws,
   * yields no rows or lacks the column, and closes the cursor whenever one was returned.
   */
  private static String queryColumn(Activity activity, Uri uri, String columnName) {
    Cursor cursor = null;
    String column = columnName;
    String[] projection = {column};

    try {
      ContentResolver contentProvider = activity.getContentResolver();
      cursor = contentProvider.query(uri, projection, null, null, null);
    } catch (Exception e) {
      e.printStackTrace();
      LogUtils.logWithException(Log.ERROR, FileUtils.class.getSimpleName(), "Exception while reading MIME Type from ContentResolver.Query", e);
      return null;
    }

    String value = null;
    try {
      if (cursor != null && cursor.moveToFirst()) {
        int index = cursor.getColumnIndex(column);
        if (index >= 0) {
          value = cursor.getString(index);
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return value;
  }

  /**
   * Like getExtensionWithDot, but the dot is optional and null gives an empty result, so
   * "photo.JPG" gives ".JPG" or "JPG" with case kept.
   */
  public static String getExtensionPart(String fileName, boolean includeDot) {
    if (fileName == null || fileName.equals("")) {
      return "";
    }
    String extension = "";
    int lastDot = fileName.lastIndexOf(".");
    if (lastDot != -1) {
      if (includeDot) {
        extension = fileName.substring(lastDot);
      } else {
        extension = fileName.substring(lastDot + 1);
      }
    }
    return extension;
  }

  /**
   * Delegates to commons-io, which returns the text after the last dot without the dot, or an
   * empty string when there is none.
   */
  public static String getUriExtension(Uri uri) {
    return getExtension(uri.getLastPathSegment());
  }

  public static String getExtension(String filename) {
    return FilenameUtils.getExtension(filename);
  }

  /**
   * These checks rely on getFileMimeType and so only on the extension, not the file contents; an
   * unknown extension gives null and fails each check.
   */
  public static boolean isImageFile(File file) {
    String mimeType = FileUtils.getFileMimeType(file);
    return mimeType != null && mimeType.startsWith("image/");
  }

  public static boolean isTextFile(File file) {
    String mimeType = FileUtils.getFileMimeType(file);
    return mimeType != null && mimeType.startsWith("text/");
  }

  public static boolean isPdfFile(File file) {
    String mimeType = FileUtils.getFileMimeType(file);
    return mimeType != null && mimeType.startsWith("application/pdf");
  }

  public static boolean fileExists(File parentDir, String child) {
    File file = new File(parentDir, child);
    return file.exists();
  }

  /**
   * Decodes as UTF-8 and leaves the stream open for the caller.
   */
  public static String readStreamAsString(InputStream input) throws IOException {
    return IOUtils.toString(input, "UTF-8");
  }

  /**
   * Streams an OkHttp body into outputFile in 4 KB chunks, reporting percentage progress and
   * checking for cancellation after each chunk. Both streams are closed in the finally block, but
   * a partly written file is not deleted here.
   */
  public static void downloadResponseBody(
      ResponseBody responseBody, File outputFile, StatusListener statusListener)
      throws Exception {
    InputStream inputStream = null;
    OutputStream outputStream = null;

    try {
      byte[] fileReader = new byte[4096];

      long fileSize = responseBody.contentLength();
      long fileSizeDownloaded = 0;

      inputStream = responseBody.byteStream();
      outputStream = new FileOutputStream(outputFile);

      while (true) {
        int read = inputStream.read(fileReader);

        if (read == -1) {
          break;
        }

        outputStream.write(fileReader, 0, read);

        fileSizeDownloaded += read;
        if (statusListener != null) {
          // Cancellation surfaces as NetworkException, thrown only after the current chunk has
          // been written.
          if (statusListener.isCancelled()) {
            throw new NetworkException();
          }
          // contentLength is -1 when unknown, so no progress is reported then. With 2,000 bytes in
          // total and 500 received, it reports 100 * 500 / 2000 = 25. Multiplying first keeps
          // integer division from giving 0 until the end.
          if (fileSize > 0) {
            statusListener.onProgress((int) (100 * fileSizeDownloaded / fileSize));
          }
        }
      }

      outputStream.flush();
    } finally {
      if (inputStream != null) {
        inputStream.close();
      }

      if (outputStream != null) {
        outputStream.close();
      }
    }
  }

  /**
   * Uses the same loop as downloadResponseBody for an Apache HttpClient response; the entity's
   * content length is negative when unknown, which likewise suppresses progress.
   */
  public static void downloadHttpResponse(
      HttpResponse response, File outputFile, StatusListener statusListener)
      throws Exception {
    InputStream inputStream = null;
    OutputStream outputStream = null;

    try {
      byte[] fileReader = new byte[4096];

      long fileSize = response.getEntity().getContentLength();
      long fileSizeDownloaded = 0;

      inputStream = response.getEntity().getContent();
      outputStream = new FileOutputStream(outputFile);

      while (true) {
        int read = inputStream.read(fileReader);

        if (read == -1) {
          break;
        }

        outputStream.write(fileReader, 0, read);

        fileSizeDownloaded += read;

        if (statusListener != null) {
          if (statusListener.isCancelled()) {
            throw new NetworkException();
          }
          if (fileSize > 0) {
            statusListener.onProgress((int) (100 * fileSizeDownloaded / fileSize));
          }
        }
      }

      outputStream.flush();
    } finally {
      if (inputStream != null) {
        inputStream.close();
      }

      if (outputStream != null) {
        outputStream.close();
      }
    }
  }
}
