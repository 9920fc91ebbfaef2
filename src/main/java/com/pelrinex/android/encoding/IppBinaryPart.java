package com.pelrinex.android.encoding;

import java.io.InputStream;

/**
 * The document of a Print-Job: its name, its MIME type (the document-format) and its data.
 */
public class IppBinaryPart {

    private final String name;
    private final String mimeType;
    private final InputStream inputStream;

    public IppBinaryPart(String name, String mimeType, InputStream inputStream) {
        this.name = name;
        this.mimeType = mimeType;
        this.inputStream = inputStream;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
