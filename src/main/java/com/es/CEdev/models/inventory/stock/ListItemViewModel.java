/*
 * Pairs a ListItem with its availability and pricing data for display. Each setter stores the new
 * model and then emits it on its own BehaviorSubject, so subscribers see the latest value.
 */
package com.es.CEdev.models.inventory.stock;

import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.pricing.PriceInfo;

import rx.subjects.BehaviorSubject;

public class ListItemViewModel {
    private ListItem item;
    private ItemAvailability dataModel;
    private PriceInfo extraModel;
    public BehaviorSubject<Object> dataSubject;
    public BehaviorSubject<Object> metaSubject;

    /**
     * Starts with empty ItemAvailability and PriceInfo objects. Nothing is emitted until a setter
     * runs, so subscribers receive nothing before the first update.
     */
    public ListItemViewModel(ListItem item) {
        initialize(item, new ItemAvailability(), new PriceInfo());
    }

    private void initialize(ListItem item, ItemAvailability dataModel, PriceInfo extraModel) {
        this.item = item;
        this.dataModel = dataModel;
        this.extraModel = extraModel;
        this.dataSubject = BehaviorSubject.create();
        this.metaSubject = BehaviorSubject.create();
    }

    public ListItem getItem() {
        return item;
    }

    public void setDataModel(ItemAvailability dataModel) {
        this.dataModel = dataModel;
        dataSubject.onNext(this.dataModel);
    }

    public PriceInfo getExtraModel() {
        return extraModel;
    }

    /**
     * Storing before emitting means getExtraModel already returns the value that subscribers are
     * receiving.
     */
    public void setExtraModel(PriceInfo extraModel) {
        this.extraModel = extraModel;
        metaSubject.onNext(this.extraModel);
    }
}
