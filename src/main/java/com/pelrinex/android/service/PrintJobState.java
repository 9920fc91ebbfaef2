/*
 * Lists the stages and final outcomes a print job can be in, plus NONE.
 */
package com.pelrinex.android.service;

public enum PrintJobState
{
    SUCCESS,
    FAILURE,
    UPLOADING,
    DOWNLOADING,
    RENDERING,
    IPP_REQUEST,
    NONE
}
