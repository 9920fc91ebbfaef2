/*
 * Represents one inbound fax as a PrintDocument that Gson can fill from the
 * inbound_fax_document_id, fax_date_time, fax_page_count, fax_recipient and fax_sender keys, and
 * that Realm can store. It always reports DocumentSource.FAX as its type and builds its display
 * name from the page count. Identity rests only on the document id: equals and hashCode both
 * ignore date, recipient, sender and page count. Every getter, setter and constructor goes through
 * the realmGet$ and realmSet$ accessors, so a subclass that overrides them replaces field access
 * throughout.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_pelrinex_print_models_FaxInboxDocumentRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class FaxInboxDocument extends RealmObject implements PrintDocument,
        com_pelrinex_print_models_FaxInboxDocumentRealmProxyInterface {
    @SerializedName("inbound_fax_document_id")
    @Expose
    private int documentId;

    @SerializedName("fax_date_time")
    @Expose
    private String dateTime;

    @SerializedName("fax_page_count")
    @Expose
    private int pageCount;

    @SerializedName("fax_recipient")
    @Expose
    private String recipient;

    @SerializedName("fax_sender")
    @Expose
    private String sender;

    public FaxInboxDocument() {
        if( this instanceof RealmObjectProxy ) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Injects the context first, then writes each value through realmSet$, so a subclass that
     * overrides those setters receives the values instead of the plain fields.
     */
    public FaxInboxDocument(int documentId, String dateTime, int pageCount, String recipient, String sender) {
        if( this instanceof RealmObjectProxy ) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$documentId( documentId );
        realmSet$dateTime( dateTime );
        realmSet$pageCount( pageCount );
        realmSet$recipient( recipient );
        realmSet$sender( sender );
    }

    @Override
    public DocumentSource getDocumentType() {
        return DocumentSource.FAX;
    }

    @Override
    public String getDocumentName() {
        // The singular "Page" is used whenever the count is 1 or less: 3 gives "3 Pages Fax Inbox
        // Document", 1 gives "1 Page Fax Inbox Document" and 0 gives "0 Page Fax Inbox Document".
        return realmGet$pageCount() + ( realmGet$pageCount() > 1 ? " Pages" : " Page" ) + " Fax Inbox Document";
    }

    public boolean equals(Object o) {
        if( !(o instanceof FaxInboxDocument) ) return false;

        FaxInboxDocument fxid = (FaxInboxDocument)o;

        // Two faxes with the same id are equal even if every other field differs; any object that
        // is not a FaxInboxDocument, including null, is unequal.
        if( fxid.realmGet$documentId() != realmGet$documentId() ) return false;

        return true;
    }

    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, which compares only that id.
        return this.realmGet$documentId();
    }

    public int getDocumentId() {
        return realmGet$documentId();
    }

    public void setDocumentId(int documentId) {
        realmSet$documentId( documentId );
    }

    public String getDateTime() {
        return realmGet$dateTime();
    }

    public void setDateTime(String dateTime) {
        realmSet$dateTime( dateTime );
    }

    public int getPageCount() {
        return realmGet$pageCount();
    }

    public void setPageCount(int pageCount) {
        realmSet$pageCount( pageCount );
    }

    public String getRecipient() {
        return realmGet$recipient();
    }

    public void setRecipient(String recipient) {
        realmSet$recipient( recipient );
    }

    public String getSender() {
        return realmGet$sender();
    }

    public void setSender(String sender) {
        realmSet$sender( sender );
    }

    @Override
    public String realmGet$dateTime() {
        return dateTime;
    }

    @Override
    public int realmGet$documentId() {
        return documentId;
    }

    @Override
    public int realmGet$pageCount() {
        return pageCount;
    }

    @Override
    public String realmGet$recipient() {
        return recipient;
    }

    @Override
    public String realmGet$sender() {
        return sender;
    }

    @Override
    public void realmSet$dateTime(String value) {
        dateTime = value;
    }

    @Override
    public void realmSet$documentId(int value) {
        documentId = value;
    }

    @Override
    public void realmSet$pageCount(int value) {
        pageCount = value;
    }

    @Override
    public void realmSet$recipient(String value) {
        recipient = value;
    }

    @Override
    public void realmSet$sender(String value) {
        sender = value;
    }
}
