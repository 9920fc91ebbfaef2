/*
 * Wraps one page of recent documents parsed from JSON: the list under recent_documents, the page
 * number, the page size limit and a flag for whether more pages follow. It declares no primary
 * key, so Realm stores each saved copy as a new row instead of merging by key.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

public class RecentlyPrintedDocuments extends RealmObject {

    /**
     * On an unmanaged instance this list stays null until the setter or the parser assigns it.
     */
    @Expose
    @SerializedName("recent_documents")
    private RealmList<RecentDocument> recentDocuments;

    @Expose
    @SerializedName("page_number")
    private int pageNumber;

    @Expose
    @SerializedName("max_results_per_page")
    private int maxResultsPerPage;

    @Expose
    @SerializedName("has_more_documents")
    private boolean hasMoreDocuments;

    public RealmList<RecentDocument> getRecentDocuments() {
        return recentDocuments;
    }

    public void setRecentDocuments(RealmList<RecentDocument> recentDocuments) {
        this.recentDocuments = recentDocuments;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getMaxResultsPerPage() {
        return maxResultsPerPage;
    }

    public void setMaxResultsPerPage(int maxResultsPerPage) {
        this.maxResultsPerPage = maxResultsPerPage;
    }

    public boolean isHasMoreDocuments() {
        return hasMoreDocuments;
    }

    public void setHasMoreDocuments(boolean hasMoreDocuments) {
        this.hasMoreDocuments = hasMoreDocuments;
    }

}
