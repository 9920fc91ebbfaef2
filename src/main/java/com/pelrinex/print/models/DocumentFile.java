package com.pelrinex.print.models;

import java.io.File;
import java.net.URI;

/**
 * A DocumentFile is a File with an embedded DocumentSource so as
 * to lend information about it's origin
 */
public class DocumentFile extends java.io.File implements PrintDocument {
    /**
     * Both constructors set JAVA_FILE, and nothing else changes it.
     */
    private DocumentSource documentType;

    public DocumentFile(File parent, String child) {
        super(parent, child);
        this.documentType = DocumentSource.JAVA_FILE;
    }

    /**
     * java.io.File rejects a URI that is not an absolute hierarchical file URI with
     * IllegalArgumentException.
     */
    public DocumentFile(URI uri) {
        super(uri);
        this.documentType = DocumentSource.JAVA_FILE;
    }

    /**
     * Only the last path segment; for example, "report.pdf" for "/docs/report.pdf".
     */
    @Override
    public String getDocumentName() {
        return getName();
    }

    @Override
    public DocumentSource getDocumentType() {
        return documentType;
    }
}
