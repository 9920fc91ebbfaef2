/*
 * An HTTP entity over an in-memory byte array that writes in 4096-byte chunks. After each chunk it
 * reports percent complete to a StatusListener, and it aborts with NetworkException when the
 * listener reports cancellation.
 */
package com.pelrinex.print.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ByteArrayEntity;

import com.pelrinex.print.error.NetworkException;

/**
 * Byte array entity that reports write progress and can be cancelled
 */
public class ProgressByteArrayEntity extends ByteArrayEntity {

  private final StatusListener progressListener;
  private long bytesWritten;

  protected final byte[] content;

  public ProgressByteArrayEntity(byte[] content, StatusListener progressListener) {
    super(content);
    // Empty arrays are rejected as well as null ones.
    if (content == null || content.length < 1) {
      throw new IllegalArgumentException("File may not be null");
    }
    this.content = content;
    this.progressListener = progressListener;
    this.bytesWritten = 0;
  }

  @Override
  public void writeTo(final OutputStream outstream) throws IOException {

    if (outstream == null) {
      throw new IllegalArgumentException("Output stream may not be null");
    }

    InputStream instream = new ByteArrayInputStream(content);
    // Reset here so that each repeated write reports progress from 0 percent.
    bytesWritten = 0;

    try {
      final byte[] buffer = new byte[4096];
      int l;
      while ((l = instream.read(buffer)) != -1) {
        outstream.write(buffer, 0, l);

        bytesWritten += l;

        //notify progress listener
        if (progressListener != null) {
          // Cancellation is checked after the chunk has been written, so it stops the next chunk,
          // not the current one.
          if (progressListener.isCancelled()) {
            throw new NetworkException();
          }
          // bytesWritten is a long, so the multiplication by 100 cannot overflow int before the
          // division by the array length. Example: 10000 bytes report 40, 81 and then 100 after
          // chunks of 4096, 4096 and 1808.
          progressListener.onProgress((int) (bytesWritten * 100 / getContentLength()));
        }
      }
      outstream.flush();
    } finally {
      instream.close();
    }
  }

  @Override
  public boolean isRepeatable() {
    // True because the content stays in memory and writeTo opens a fresh stream on each call.
    return true;
  }

  @Override
  public boolean isStreaming() {
    return false;
  }
}
