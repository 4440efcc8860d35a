/*
 * Part-list row that can be expanded or collapsed, carrying a label, position, chevron icon and
 * subjects for open and close events.
 */
package com.es.CEdev.models.parts;

import com.es.Baker.R;
import com.es.CEdev.enums.ProductItemType;

public class ExpandablePart extends PartBase {

    public ProductItemType owner;
    public boolean expanded;
    public int iconRes;
    public int position;
    public String label;

    public rx.subjects.BehaviorSubject<Integer> openSubject;
    public rx.subjects.BehaviorSubject<Integer> closeSubject;


    public ExpandablePart(ProductItemType owner, int position, String label, boolean expanded) {
        super(owner);
        this.owner = owner;
        this.position = position;
        this.label = label;
        this.expanded = expanded;
        openSubject = rx.subjects.BehaviorSubject.create();
        closeSubject = rx.subjects.BehaviorSubject.create();
        // The icon is picked once here from the initial expanded state; later changes to expanded
        // do not update it.
        iconRes = expanded ? R.drawable.chevron_up_2 : R.drawable.chevron_down_2;
    }

}
