/*
 * Describes one product entry as Gson reads it from a list response; being Serializable, it can be
 * put in an Intent or Bundle.
 */
package com.es.CEdev.models.product2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProductItem implements Serializable {

    @SerializedName("product_id")
    public String productId;

    @SerializedName("item_id")
    public String itemId;

    @SerializedName("product_number")
    public String productNumber;

    @SerializedName("title")
    public String title;

    @SerializedName("percentage")
    public String percentage;

    @SerializedName("inventory")
    public Integer inventory;


    @SerializedName("image_url")
    public String imageUrl;

    /**
     * Has no SerializedName and starts empty rather than null.
     */
    public String notes = "";

}
