/*
 * Groups a part's info with its availability and price, plus subjects for pushing info and
 * availability updates; both constructors route through init.
 */
package com.es.CEdev.models.parts;

import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.pricing.PriceInfo;

public class PartDetails {

    public PartInfo info;
    public ItemAvailability model;
    public PriceInfo selection;
    public rx.subjects.BehaviorSubject<Object> infoSubject;
    public rx.subjects.BehaviorSubject<Object> modelSubject;


    public PartDetails() {
        // The default constructor fills every slot with a fresh empty object, so none starts null.
        init(new PartInfo(), new ItemAvailability(), new PriceInfo());
    }


    public PartDetails(PartInfo partInfo) {
        init(partInfo, new ItemAvailability(), new PriceInfo());
    }


    private void init(PartInfo partInfo, ItemAvailability status, PriceInfo selection) {
        info = partInfo;
        model = status;
        this.selection = selection;
        // Subjects start empty, so subscribers get nothing until a value is pushed.
        infoSubject = rx.subjects.BehaviorSubject.create();
        modelSubject = rx.subjects.BehaviorSubject.create();
    }


    public PartInfo getInfo() {
        return info;
    }
}
