/*
 * Wraps the product detail that Gson reads from the data key of a response, and passes it between
 * Android components as a Parcelable. The detail starts as a blank ProductDetail, so a response
 * without data still yields an object with default fields rather than null. getDetail and getData
 * return the same instance.
 */
package com.es.CEdev.models.product.detail;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProductDetailResponse implements Parcelable {

    @SerializedName("data")
    @Expose
    private ProductDetail detail = new ProductDetail();

    public ProductDetail getDetail() {
        return detail;
    }

    public ProductDetail getData() {
        return detail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The whole ProductDetail is nested through its own writeToParcel.
        parcel.writeValue(detail);
    }

    public static final Creator<ProductDetailResponse> CREATOR = new Creator() {


        public ProductDetailResponse createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public ProductDetailResponse readFromParcel(Parcel in) {
            ProductDetailResponse response = new ProductDetailResponse();
            // Reads back the nested detail through ProductDetail.CREATOR, located via that class's
            // loader.
            response.detail =  (ProductDetail ) in.readValue(ProductDetail .class .getClassLoader());
            return response;
        }


        public ProductDetailResponse[] newArray(int size) {
            return (new ProductDetailResponse[size]);
        }

    };
}
