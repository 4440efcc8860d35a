package com.es.CEdev.models.parts;

import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.enums.ProductItemType;

public class PartSelection extends PartBase {

    public ProductItemType owner;
    public PartItem item;
    public ItemAvailability model;
    public PriceInfo selection;
    public f.h.a_2<Object> selectionSubject;
    public f.h.a_2<Object> modelSubject;


    /**
     * Starts with empty availability and price; the subjects are created per instance in init.
     */
    public PartSelection(ProductItemType owner, PartItem partItem) {
        super(owner);
        init(owner, partItem, new ItemAvailability(), new PriceInfo());
    }


    private void init(ProductItemType owner, PartItem partItem, ItemAvailability status, PriceInfo selection) {
        this.owner = owner;
        item = partItem;
        model = status;
        this.selection = selection;
        selectionSubject = f.h.a_2.f();
        modelSubject = f.h.a_2.f();
    }



    public void setModel(ItemAvailability value) {
        model = value;
        selectionSubject.onNext(model);
    }

    public void setSelection(PriceInfo value) {
        selection = value;
        modelSubject.onNext(selection);
    }



    /**
     * Flips the visible flag inherited from PartBase; the argument is ignored.
     */
    public f.c.b_2 onToggle = new f.c.b_2() {

        @Override
        public void call(Object o) {
            visible = !visible;
        }
    };
}
