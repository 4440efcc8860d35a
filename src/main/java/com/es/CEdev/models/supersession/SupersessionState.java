package com.es.CEdev.models.supersession;

import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.pricing.PriceInfo;
import rx.subjects.BehaviorSubject;

/**
 * class to manage state of supersession section
 */
public class SupersessionState {

    public boolean ready;

    public boolean enabled = true;

    public boolean loading = false;

    public Object source;

    //product detail reference
    public ItemAvailability productDetail;

    //product detail subject
    public BehaviorSubject<Object> productDetailSubject;

    //supersession detail reference
    public PriceInfo supersessionDetail;

    //supersession subject
    public BehaviorSubject<Object> supersessionSubject;

    /**
     * Supersession State Constructor
     */
    public SupersessionState(Object source){
        // Both subjects are created here, so the setters can push at any point after construction.
        this.source = source;
        productDetailSubject = BehaviorSubject.create();
        supersessionSubject = BehaviorSubject.create();
    }

    /**
     * set product detail and push to subject
     */
    public void setProductDetail(ItemAvailability productDetail){
        // The field is set before the push, so anything reading productDetail during the
        // notification already sees the new value.
        this.productDetail = productDetail;
        this.productDetailSubject.onNext(this.productDetail);
    }

    /**
     * set supersession detail and push to subject
     */
    public void setSupersessionDetail(PriceInfo priceInfo){
        // Same order as setProductDetail: store the value first, then push it.
        this.supersessionDetail = priceInfo;
        this.supersessionSubject.onNext(this.supersessionDetail);
    }
}
