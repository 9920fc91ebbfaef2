package com.pelrinex.print.models;

import java.io.Serializable;

/**
 * Interface implemented by documents that can be printed
 */
public interface PrintDocument extends Serializable {

    /**
     * Gets the name of the document
     *
     * @return Document name
     */
    String getDocumentName();

    /**
     * Gets the type/source of the print document
     *
     * @return Document source (file, fax, uq)
     */
    DocumentSource getDocumentType();
}
