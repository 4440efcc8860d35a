/*
 * Ties one Product to its current availability selection and price info, and announces changes
 * through RxJava BehaviorSubjects. The constructor fills both with fresh defaults without
 * emitting. setSelection and setStock replace a value, then push it, so subscribers, late ones
 * included, get the latest value set.
 */
package com.es.CEdev.models.product2;

import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.models.product3.Product;
import rx.subjects.BehaviorSubject;

public class ProductModel  {

    public Product query;
    public ItemAvailability selection;
    public PriceInfo stock;

    public BehaviorSubject<Object> selectionSubject, stockSubject;

    public ProductModel(Product query) {
        initialize(query, new ItemAvailability(), new PriceInfo());
    }

    private void initialize(Product query, ItemAvailability selection, PriceInfo stock) {
        this.query = query;
        this.selection = selection;
        this.stock = stock;
        // Created without a seed value, so subscribers receive nothing until the first setter
        // call.
        selectionSubject = BehaviorSubject.create();
        stockSubject = BehaviorSubject.create();
    }

    public Product getQuery() {
        return query;
    }

    public ItemAvailability getSelection() {
        return selection;
    }

    public void setSelection(ItemAvailability item) {
        this.selection = item;
        selectionSubject.onNext(selection);
    }

    public void setStock(PriceInfo response) {
        this.stock = response;
        stockSubject.onNext(this.stock);
    }

}
