/*
 * Groups a product with the products it was preceded by and superseded by, as found under "data"
 * in ProductResponse. writeToParcel writes a list, an object, then a list, and readFromParcel
 * reads them back in that same order.
 */
package com.es.CEdev.models.supersession;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SupersessionDetails implements Parcelable {

    @SerializedName("preceded_by")
    @Expose
    public List<PrecededProduct> precededBy = new ArrayList<>();

    @SerializedName("product")
    @Expose
    public ProductInfo product = new ProductInfo();

    @SerializedName("superseded_by")
    @Expose
    public List<SupersededByProduct> supersededBy = new ArrayList<>();

    public static final Parcelable.Creator<SupersessionDetails> CREATOR = new Parcelable.Creator<SupersessionDetails>() {

        @SuppressWarnings({
                "unchecked"
        })
        public SupersessionDetails createFromParcel(Parcel in) {
            return new SupersessionDetails().readFromParcel(in);
        }

        @SuppressWarnings({
                "unchecked"
        })
        public SupersessionDetails[] newArray(int size) {
            return (new SupersessionDetails[size]);
        }

    };

    private SupersessionDetails readFromParcel(Parcel in) {
        in.readList(precededBy, (PrecededProduct.class.getClassLoader()));
        // Replaces the default ProductInfo with the parceled one, or with null if null was
        // written.
        product = ((ProductInfo) in.readValue((ProductInfo.class.getClassLoader())));
        // readList adds to the existing list, so on a fresh instance the list ends up with exactly
        // the parceled items.
        in.readList(supersededBy, (SupersededByProduct.class.getClassLoader()));

        return this;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int arg1) {
        out.writeList(precededBy);
        out.writeValue(product);
        out.writeList(supersededBy);
    }
}
