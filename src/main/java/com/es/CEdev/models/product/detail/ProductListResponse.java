package com.es.CEdev.models.product.detail;

import com.es.CEdev.models.product2.ProductItem;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ProductListResponse implements Serializable {

    /**
     * Elements are com.es.CEdev.models.product2.ProductItem, not the product2 class of the same
     * name.
     */
    @SerializedName("data")
    public List<ProductItem> products;

}
