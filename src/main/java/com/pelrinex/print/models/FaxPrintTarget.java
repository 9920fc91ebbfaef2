package com.pelrinex.print.models;

import java.io.Serializable;

/**
 * Fax recipient and cover details. Every field starts null and is filled through setters. Only
 * recipient name, fax number and display number have getters.
 */
public class FaxPrintTarget implements PrintTarget, Serializable {

    private String recipientName;
    private String senderName;
    private String company;
    private String displayNumber;
    private String contactName;
    private String faxNumber;
    private String subject;

    public FaxPrintTarget() {

    }

    @Override
    public ConnectionType getPrintTargetType() {
        // Always FAX, whichever fields are set.
        return ConnectionType.FAX;
    }

    //region Getters
    public String getRecipientName() {
        return recipientName;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }
    //endregion

    //region Setters
    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
    //endregion
}
