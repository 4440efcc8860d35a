/*
 * Row model for a claims list, holding display strings, a header flag and the backing Claim.
 */
package com.es.CEdev.models.claims;

public class ClaimsItem {
    public String owner;
    public String number;
    public String address;
    public String date;
    public boolean showHeader;
    public String status;

    public Claim claim;

    public ClaimsItem() { }

    /**
     * Takes status first, unlike the field order; showHeader starts false and claim stays null.
     */
    public ClaimsItem(String status, String owner, String number, String address, String date) {
        this.owner = owner;
        this.number = number;
        this.address = address;
        this.date = date;
        this.showHeader = false;
        this.status = status;
    }
}
