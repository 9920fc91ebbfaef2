package com.pelrinex.android.ipp.core.client.api.result;

import com.pelrinex.android.xml.tree.Group;

import java.util.List;

/**
 * The answer to an IPP request: the HTTP status, the IPP status as text and the attribute groups.
 */
public class IppResult {

    private final int httpStatus;
    private final String ippStatus;
    private final List<Group> groups;

    public IppResult(int httpStatus, String ippStatus, List<Group> groups) {
        this.httpStatus = httpStatus;
        this.ippStatus = ippStatus;
        this.groups = groups;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getIppStatus() {
        return ippStatus;
    }

    public List<Group> getGroups() {
        return groups;
    }
}
