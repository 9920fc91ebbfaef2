package com.pelrinex.print.models;

import java.io.Serializable;

/**
 * Fax recipient and cover details. Every field starts null and is filled through setters. Only
 * recipient name, fax number and department have getters.
 */
public class FaxPrintTarget implements PrintTarget, Serializable {

    private String recipientName;
    private String senderName;
    private String company;
    private String department;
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

    public String getDepartment() {
        return department;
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

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
    //endregion
}
