/*
 * Selectable part row extending PartBase with the chosen part, its availability and price, and two
 * subjects that broadcast changes when the setters run. onToggle flips the inherited visible flag.
 */
package com.es.CEdev.models.parts;

import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.enums.ProductItemType;

public class PartSelection extends PartBase {

    public ProductItemType owner;
    public PartItem item;
    public ItemAvailability model;
    public PriceInfo selection;
    public rx.subjects.BehaviorSubject<Object> selectionSubject;
    public rx.subjects.BehaviorSubject<Object> modelSubject;


    public PartSelection(ProductItemType owner, PartItem partItem) {
        super(owner);
        // init fills availability and price with fresh empty objects so neither starts null.
        init(owner, partItem, new ItemAvailability(), new PriceInfo());
    }


    private void init(ProductItemType owner, PartItem partItem, ItemAvailability status, PriceInfo selection) {
        this.owner = owner;
        item = partItem;
        model = status;
        this.selection = selection;
        // Subjects start with no value; subscribers see only values pushed by the setters.
        selectionSubject = rx.subjects.BehaviorSubject.create();
        modelSubject = rx.subjects.BehaviorSubject.create();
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
     * A raw Action1 that can be subscribed to any observable; each call inverts visible whatever
     * the argument.
     */
    public rx.functions.Action1 onToggle = new rx.functions.Action1() {

        @Override
        public void call(Object o) {
            visible = !visible;
        }
    };
}
