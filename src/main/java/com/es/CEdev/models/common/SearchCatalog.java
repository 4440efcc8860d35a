/*
 * Models a catalog list parsed by Gson from its "data" array and answers lookups by code.
 * findByCode walks the items in order and relies on CatalogItem.equals accepting a plain String;
 * isVisible reads the visible flag of that match.
 */
package com.es.CEdev.models.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SearchCatalog {

    public static class CatalogItem {

        @Expose
        @SerializedName("title")
        public String title;

        @Expose
        @SerializedName("unlock_code")
        public String unlockCode;

        @Expose
        @SerializedName("card_name")
        public String cardName;

        @Expose
        @SerializedName("tool_name")
        public String toolName;

        @Expose
        @SerializedName("is_active")
        public boolean active;

        @Expose
        @SerializedName("is_visible")
        public boolean visible;


        @Override
        public boolean equals(Object o) {
            // A String matches, ignoring case, if it equals the unlock code, card name, tool name
            // or title, and null fields never match; for example "abc" matches an item whose
            // cardName is "ABC".
            if (o instanceof String) {
                String text = (String) o;
                boolean result = text.equalsIgnoreCase(unlockCode);
                result = result || text.equalsIgnoreCase(cardName);
                result = result || text.equalsIgnoreCase(toolName);
                result = result || text.equalsIgnoreCase(title);
                return result;
            }
            return super.equals(o);
        }
    }

    @Expose
    @SerializedName("data")
    public List<CatalogItem> items = new ArrayList<>();


    public boolean isVisible(String searchCode) {
        boolean result = false;
        // No match, including a null code, yields false.
        CatalogItem item = findByCode(searchCode);
        if (item != null) {
            result = item.visible;
        }
        return result;
    }

    public CatalogItem findByCode(String searchCode) {
        CatalogItem result = null;
        // The first matching item in list order wins.
        for (CatalogItem item : items) {
            if (item.equals(searchCode)) {
                result = item;
                break;
            }
        }
        return result;
    }

}
