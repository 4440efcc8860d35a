/*
 * Holds one product record from a product listing: ids, title, image URL, product and manufacturer
 * part numbers, brand, an inventory figure, a supersedes flag and a list of call-out attributes.
 * Gson fills the private fields from JSON, and they are parcelled in declaration order.
 * getDisplayNumber picks which identifier to show from the app-wide region setting, and toString
 * returns the product number.
 */
package com.es.CEdev.models.product3;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.enums.Region;
import com.es.CEdev.models.product.detail.ProductAttribute;
import com.es.CEdev.utils.AppConfig;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Product implements Parcelable {

    @Expose
    @SerializedName("inventory")
    private Integer inventory = 0;
    @Expose
    @SerializedName("item_id")
    private String itemId = "";
    @Expose
    @SerializedName("product_id")
    private String productId = "";
    @Expose
    @SerializedName("title")
    private String title = "";
    @Expose
    @SerializedName("has_supersedes")
    private Boolean hasSupersedes = false;
    @Expose
    @SerializedName("image_url")
    private String imageUrl = "";
    @Expose
    @SerializedName("product_num")
    private String productNum = "";
    @Expose
    @SerializedName("mpn")
    private String mpn = "";
    /**
     * Unlike the other strings, brandName has no default and is null when the JSON omits it.
     */
    @Expose
    @SerializedName("brand_name")
    private String brandName;

    @Expose
    @SerializedName("call_outs")
    private List<ProductAttribute> callOuts = new ArrayList<>();

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Reads the ten fields in the exact order writeToParcel writes them. Inserting a field in one
     * method but not the other would shift every later value.
     */
    private Product(Parcel in) {
        inventory = (Integer) in.readValue(Integer.class.getClassLoader());
        itemId = (String) in.readValue(String.class.getClassLoader());
        productId = (String) in.readValue(String.class.getClassLoader());
        title = (String) in.readValue(String.class.getClassLoader());
        hasSupersedes = (Boolean) in.readValue(Boolean.class.getClassLoader());
        imageUrl = (String) in.readValue(String.class.getClassLoader());
        productNum = (String) in.readValue(String.class.getClassLoader());
        mpn = (String) in.readValue(String.class.getClassLoader());
        brandName = (String) in.readValue(String.class.getClassLoader());
        // Fills the already-created callOuts list, using ProductAttribute's class loader to find
        // its CREATOR.
        in.readList(callOuts, ProductAttribute.class.getClassLoader());
    }

    public Product() {
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getHasSupersedes() {
        return hasSupersedes;
    }


    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getProductNum() {
        return productNum;
    }

    public String getMpn() {
        return mpn;
    }

    public void setMpn(String mpn) {
        this.mpn = mpn;
    }

    /**
     * Returns the field's own list, so changes the caller makes to it change this product.
     */
    public List<ProductAttribute> getCallOuts() {
        return callOuts;
    }

    public String getBrandName() {
        return brandName;
    }

    // ECM shows the manufacturer part number, other regions the product number or item id
    public String getDisplayNumber() {
        // AppConfig.regionName must be non-null here, since equalsIgnoreCase is called on it. The
        // comparison ignores case, so "ecm" matches Region.ECM's string form.
        if (AppConfig.regionName.equalsIgnoreCase(Region.ECM.toString())) {
            // In the ECM region the mpn is returned as is, even when it is empty.
            return mpn;
        } else {
            // Falls back to itemId only when productNum is empty. For example, productNum "" and
            // itemId "12345" give "12345". A null productNum would throw here.
            return productNum.isEmpty() ? itemId : productNum;
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(inventory);
        dest.writeValue(itemId);
        dest.writeValue(productId);
        dest.writeValue(title);
        dest.writeValue(hasSupersedes);
        dest.writeValue(imageUrl);
        dest.writeValue(productNum);
        dest.writeValue(mpn);
        dest.writeValue(brandName);
        // Writes callOuts last, matching the readList call at the end of the Parcel constructor.
        dest.writeList(callOuts);

    }

    @Override
    public String toString() {
        // Returns productNum, which is an empty string for records whose JSON lacked
        // "product_num".
        return productNum;
    }

}
