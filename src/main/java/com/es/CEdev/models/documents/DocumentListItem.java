package com.es.CEdev.models.documents;

import com.es.Baker.R;
import com.es.CEdev.enums.ListHost;

//  This class defines a DocumentListItem consisting of a document data object and a
//      document icon, as a specific kind of ListItem.

public class DocumentListItem extends ListItem
{
    /**
     * Same ListHost as the inherited host field.
     */
    public ListHost host2;
    public DocumentInfo document;
    public int icon;

    // Public constructor

    public DocumentListItem(ListHost host, DocumentInfo doc)
    {
        super(host);
        this.host2 = host;
        document = doc;
        icon = R.drawable.docs;
    }

    // Toggles the visibility of the item

    public rx.functions.Action1 toggleAction = new rx.functions.Action1()
    {
        @Override public void call(Object o)
        {
            // Flips the inherited visible flag; the argument is ignored.
            visible = !visible;
        }
    };
}
