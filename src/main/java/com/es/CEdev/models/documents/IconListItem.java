package com.es.CEdev.models.documents;

import com.es.Baker.R;
import com.es.CEdev.enums.ListHost;

public class IconListItem extends ListItem
{
    /**
     * Holds the same ListHost that is passed to the superclass as host.
     */
    public ListHost                    owner;
    public int                         position;        // Relative position of this item in the list
    public String                      label;           // Display text of the item
    public boolean                     expanded;        // Flag indicating the expanded state of the item
    public rx.subjects.BehaviorSubject<Integer>            chevronState;    // Chevron state events
    public int                         chevronIcon;     // Chevron icon resource ID for the item

    public IconListItem(ListHost listHost, int position, String label, boolean expanded)
    {
        super(listHost);
        this.owner = listHost;
        this.position = position;
        this.label = label;
        this.expanded = expanded;
        chevronState = rx.subjects.BehaviorSubject.create();
        // Chosen once from the constructor's expanded value; changing expanded later does not
        // update chevronIcon.
        chevronIcon = expanded ? R.drawable.chevron_up_2 : R.drawable.chevron_down_2;
    }
}
