/*
 * Base for part rows: source item type plus a visibility flag, initially true.
 */
package com.es.CEdev.models.parts;

import com.es.CEdev.enums.ProductItemType;

public class PartBase {

    public boolean visible = true;
    public ProductItemType source;

    public PartBase(ProductItemType productItem) {
        source = productItem;
    }
}
