package com.es.CEdev.models.documents;

import android.view.View;

import com.es.CEdev.enums.ListHost;

//  This class contains general elements of any type of list item; all specific list items
//      extend this type.

public class ListItem
{
    public View       view;                             // The view object associated with the item
    public boolean    visible;                          // Flag that indicates whether this item is visible or hidden
    public ListHost   host;                             // List that owns this item

    /**
     * New items start visible and with no view.
     */
    public ListItem(ListHost host)
    {
        view = null;
        visible = true;
        this.host = host;
    }
}
