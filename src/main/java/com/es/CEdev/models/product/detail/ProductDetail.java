/*
 * Holds one product's detail as Gson fills it from JSON and carries it between Android components
 * as a Parcelable. Keys the JSON omits keep empty, false or fresh-object defaults, while specs
 * stays null. Nested data travels through ProductDimensions and a list of ProductAttribute, each
 * parceled by its own writeToParcel and CREATOR, while specs is kept as Gson's raw untyped tree.
 * getSpecsMap flattens that tree for display, and getDisplayNumber picks which part number to show
 * from the app's region setting.
 */
package com.es.CEdev.models.product.detail;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.enums.Region;
import com.es.CEdev.utils.AppConfig;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProductDetail implements Parcelable {

    @SerializedName("product_num")
    @Expose
    public String productNum = "";

    @SerializedName("product_name")
    @Expose
    public String productName = "";

    @SerializedName("brand_name")
    @Expose
    public String brandName = "";

    @SerializedName("mpn")
    @Expose
    public String mpn = "";

    @SerializedName("item_id")
    @Expose
    public String itemId = "";

    @SerializedName("product_id")
    @Expose
    public String  productId = "";

    @SerializedName("long_description")
    @Expose
    public String longDescription = "";

    @SerializedName("short_description")
    @Expose
    public String shortDescription = "";

    @SerializedName("attributes")
    @Expose
    public ProductDimensions attributes = new ProductDimensions();

    /**
     * Left untyped so Gson keeps the JSON structure as parsed; getSpecsMap casts it to a list
     * whose elements are maps.
     */
    @SerializedName("specs")
    @Expose
    public Object specs = null;

    @SerializedName("image_url")
    @Expose
    public String imageUrl = "";

    @SerializedName("has_supersedes")
    @Expose
    public boolean hasSupersedes = false;

    @SerializedName("has_documents")
    @Expose
    public boolean hasDocuments = false;

    @SerializedName("has_specs")
    @Expose
    public boolean hasSpecs = false;

    @SerializedName("has_parts_list")
    @Expose
    public boolean hasPartsList = false;

    @SerializedName("has_ahri_certifications")
    @Expose
    public Boolean hasAhriCertifications = false;

    @SerializedName("prop_65")
    @Expose
    public String prop65 = "";


    /**
     * Starts as an empty list so that readFromParcel has a list for readList to fill; Gson
     * replaces it when the JSON has call_outs.
     */
    @SerializedName("call_outs")
    @Expose
    private List<ProductAttribute> callOuts = new ArrayList<ProductAttribute>();

    /**
     * Compares the configured region to Region.ECM ignoring case: a region of ECM in any case
     * shows mpn, and any other region shows productNum.
     */
    public String getDisplayNumber() {
        if (AppConfig.region.equalsIgnoreCase(Region.ECM.toString())) {
            return mpn;
        }
        return productNum;
    }

    public List<ProductAttribute> getCallOuts() {
        return callOuts;
    }

    /**
     * Returns the flattened specs, not the attributes field, which holds dimensions.
     */
    public LinkedHashMap<String, String> getAttributes() {
        return getSpecsMap();
    }

    // Flattens the list of spec maps into one ordered map of name to value.
    public LinkedHashMap<String, String> getSpecsMap() {
        // Keys from all elements share one map, so a repeated key keeps its first position but
        // takes its last value: [{A:1},{B:2,A:3}] gives A=3 then B=2. A null specs returns an
        // empty map.
        LinkedHashMap listMap = new LinkedHashMap<>();
        if (specs != null) {
            ArrayList specList = (ArrayList) specs;
            for (int i = 0; i < specList.size(); ++i) {
                for (Object entry : ((LinkedTreeMap) specList.get(i)).entrySet()) {
                    String sectionHeader = (String) ((Map.Entry) entry).getKey();
                    listMap.put(sectionHeader, ((LinkedTreeMap) specList.get(i)).get(sectionHeader));
                }
            }
        }
        return listMap;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order must match readFromParcel line for line. specs is written as JSON text, so a
        // rebuilt copy holds the same list of LinkedTreeMap shape that Gson built.
        parcel.writeValue(productNum);
        parcel.writeValue(productName);
        parcel.writeValue(brandName);
        parcel.writeValue(mpn);
        parcel.writeValue(itemId);
        parcel.writeValue(productId);
        parcel.writeValue(longDescription);
        parcel.writeValue(shortDescription);
        // Written as a nested Parcelable; readValue rebuilds it through ProductDimensions.CREATOR,
        // found via that class's loader.
        parcel.writeValue(attributes);
        parcel.writeValue(imageUrl);
        parcel.writeValue(hasSupersedes);
        parcel.writeValue(hasDocuments);
        parcel.writeValue(hasSpecs);
        parcel.writeValue(hasPartsList);
        // writeList pairs with readList in readFromParcel, which appends to the empty callOuts
        // list of the new instance.
        parcel.writeList(callOuts);
        parcel.writeValue(hasAhriCertifications);
        parcel.writeValue(prop65);
        // A null specs becomes the text null, which fromJson turns back into null, so an absent
        // specs stays absent after the round trip.
        parcel.writeValue(new Gson().toJson(specs));
    }


    public static final Creator<ProductDetail> CREATOR = new Creator() {


        public ProductDetail createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public ProductDetail readFromParcel(Parcel in) {
            ProductDetail response = new ProductDetail();
            response.productNum =  (String) in.readValue(String.class .getClassLoader());
            response.productName =  (String) in.readValue(String.class .getClassLoader());
            response.brandName =  (String) in.readValue(String.class .getClassLoader());
            response.mpn =  (String) in.readValue(String.class .getClassLoader());
            response.itemId =  (String) in.readValue(String.class .getClassLoader());
            response.productId =  (String) in.readValue(String.class .getClassLoader());
            response.longDescription =  (String) in.readValue(String.class .getClassLoader());
            response.shortDescription =  (String) in.readValue(String.class .getClassLoader());
            response.attributes =  (ProductDimensions ) in.readValue(ProductDimensions .class .getClassLoader());
            response.imageUrl =  (String) in.readValue(String.class .getClassLoader());
            // These flags were written from primitives, so their boxed values are never null here
            // and unbox without error.
            response.hasSupersedes =  (Boolean) in.readValue(Boolean.class .getClassLoader());
            response.hasDocuments =  (Boolean) in.readValue(Boolean.class .getClassLoader());
            response.hasSpecs =  (Boolean) in.readValue(Boolean.class .getClassLoader());
            response.hasPartsList =  (Boolean) in.readValue(Boolean.class .getClassLoader());
            // Appends to the list made by the field initializer; it sits between hasPartsList and
            // hasAhriCertifications in the parcel, so moving either call shifts every later read.
            in.readList(response.callOuts, (ProductAttribute.class .getClassLoader()));
            response.hasAhriCertifications =  (Boolean) in.readValue(Boolean.class .getClassLoader());
            response.prop65 =  (String) in.readValue(String.class .getClassLoader());
            response.specs = new Gson().fromJson((String) in.readValue(String.class .getClassLoader()), Object.class);

            return response;
        }


        public ProductDetail[] newArray(int size) {
            return (new ProductDetail[size]);
        }

    };


}
