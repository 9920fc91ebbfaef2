package com.pelrinex.print.models;

/**
 * Attributes for an uploaded document. Has no fields.
 */
public class UploadedDocument {
}
