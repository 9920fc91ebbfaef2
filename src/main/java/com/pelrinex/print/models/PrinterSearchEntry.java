package com.pelrinex.print.models;

/**
 * The PrinterSearchEntry class represents a printer name that can be
 * matched against a search query
 */
public class PrinterSearchEntry {

    /**
     * Printer locations: non-located, default
     */
    public enum LocationType {
        NON_LOCATED, // will be 0
        DEFAULT      // will be 1
    }

    private String name;
    private LocationType locationType;
    private int printerId;

    /**
     * The name must be non-null, because matchesQuery calls toLowerCase on it.
     */
    public PrinterSearchEntry(String name, int printerId, LocationType locationType) {
        this.name = name;
        this.printerId = printerId;
        this.locationType = locationType;
    }

    public String getName() {
        return name;
    }

    public int getPrinterId() {
        return printerId;
    }

    public LocationType getLocationType() {
        return this.locationType;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof String ? matchesQuery((String) object) : this == object;
    }

    /**
     * Determine if this printer name matches the query
     *
     * @param searchQuery query string
     * @return true if this printer matches
     */
    public boolean matchesQuery(String searchQuery) {
        // Case-insensitive substring match using the default locale. For example, "Lab Printer"
        // matches "lab" and "PRINT". An empty query matches every name, and a null query throws.
        return name.toLowerCase().contains(searchQuery.toLowerCase());
    }
}
