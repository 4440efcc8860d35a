/*
 * Specification record for one piece of equipment, filled by Gson from JSON keys and passed
 * between Android components as a Parcelable. It extends ItemSelection, so every instance gets the
 * new partSubject and modelSubject that the parent constructor creates. writeToParcel and the
 * CREATOR here handle only this class's own fields, so part, model, label and imageUrl are not
 * carried. The parcel format is positional: writeToParcel emits 25 values in a fixed order and
 * readFromParcel consumes them in that same order, so the two lists must change together.
 */
package com.es.CEdev.models.partlookup.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ItemSpecs extends ItemSelection implements Parcelable {

    @SerializedName("configuration")
    @Expose
    public String configuration;
    /**
     * Boxed Integer: an absent or null key leaves it null, and a non-integral JSON number such as
     * 2.5 makes Gson fail the whole parse rather than round it.
     */
    @SerializedName("model_status")
    @Expose
    public Integer modelStatus;
    @SerializedName("inventory")
    @Expose
    public Integer inventory;
    @SerializedName("mpn")
    @Expose
    public String mpn;
    @SerializedName("brand")
    @Expose
    public String brand;
    /**
     * Gson matches keys case-sensitively, so this field fills only from an uppercase "PE" key,
     * unlike the lowercase keys around it.
     */
    @SerializedName("PE")
    @Expose
    public String pe;
    @SerializedName("EAE")
    @Expose
    public String eae;
    @SerializedName("product_name")
    @Expose
    public String productName;
    /**
     * Double accepts both whole and fractional JSON numbers, and a null here stays null through
     * the parcel.
     */
    @SerializedName("item_length")
    @Expose
    public Double itemLength;
    @SerializedName("ahri_usage")
    @Expose
    public String ahriUsage;
    @SerializedName("output_heating_capacity")
    @Expose
    public Integer outputHeatingCapacity;
    @SerializedName("input_rating")
    @Expose
    public Integer inputRating;
    @SerializedName("AFUE")
    @Expose
    public String afue;
    @SerializedName("EF")
    @Expose
    public String ef;
    /**
     * The key string must match the server's spelling exactly; the Java name can change freely but
     * the key cannot.
     */
    @SerializedName("elegible_for_federal_tax_credit")
    @Expose
    public String eligibleForFederalTaxCredit;
    @SerializedName("fuel_type")
    @Expose
    public String fuelType;
    @SerializedName("item_width")
    @Expose
    public Double itemWidth;
    @SerializedName("equipment_type")
    @Expose
    public String equipmentType;
    @SerializedName("pim")
    @Expose
    public String pim;
    @SerializedName("item_weight")
    @Expose
    public Double itemWeight;
    @SerializedName("furnace_model")
    @Expose
    public String furnaceModel;
    @SerializedName("furnace_type")
    @Expose
    public String furnaceType;
    @SerializedName("item_num")
    @Expose
    public String itemNum;
    @SerializedName("item_height")
    @Expose
    public Double itemHeight;
    // Not written to or read from the parcel.
    @SerializedName("Airflow")
    @Expose
    public String airflow;
    @SerializedName("MotorType")
    @Expose
    public String motorType;


    /**
     * Declared again here so that unparceling an ItemSpecs finds this creator and builds an
     * ItemSpecs; ItemSelection's creator reads a different, three-value layout.
     */
    public static final Parcelable.Creator<ItemSpecs> CREATOR = new Parcelable.Creator<ItemSpecs>() {
        @Override
        public ItemSpecs createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public ItemSpecs[] newArray(int size) {
            return createArray(size);
        }

        public ItemSpecs readFromParcel(Parcel in) {
            // The no-arg constructor runs ItemSelection's, so the result has new subjects and the
            // default empty label, not those of the instance that was written.
            ItemSpecs instance = new ItemSpecs();
            // Reads must follow writeToParcel one for one; each readValue consumes a type tag and
            // then the value, so a null that was written comes back as null.
            instance.configuration = (String) in.readValue((String.class.getClassLoader()));
            instance.modelStatus = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.inventory = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.mpn = (String) in.readValue((String.class.getClassLoader()));
            instance.brand = (String) in.readValue((String.class.getClassLoader()));
            instance.pe = (String) in.readValue((String.class.getClassLoader()));
            instance.eae = (String) in.readValue((String.class.getClassLoader()));
            instance.productName = (String) in.readValue((String.class.getClassLoader()));
            instance.itemLength = (Double) in.readValue((Double.class.getClassLoader()));
            instance.ahriUsage = (String) in.readValue((String.class.getClassLoader()));
            instance.outputHeatingCapacity = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.inputRating = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.afue = (String) in.readValue((String.class.getClassLoader()));
            instance.ef = (String) in.readValue((String.class.getClassLoader()));
            instance.eligibleForFederalTaxCredit = (String) in.readValue((String.class.getClassLoader()));
            instance.fuelType = (String) in.readValue((String.class.getClassLoader()));
            instance.itemWidth = (Double) in.readValue((Double.class.getClassLoader()));
            instance.equipmentType = (String) in.readValue((String.class.getClassLoader()));
            instance.pim = (String) in.readValue((String.class.getClassLoader()));
            instance.itemWeight = (Double) in.readValue((Double.class.getClassLoader()));
            instance.furnaceModel = (String) in.readValue((String.class.getClassLoader()));
            instance.furnaceType = (String) in.readValue((String.class.getClassLoader()));
            instance.itemNum = (String) in.readValue((String.class.getClassLoader()));
            instance.itemHeight = (Double) in.readValue((Double.class.getClassLoader()));
            // Must stay the final read to match the final write; if a write for airflow were added
            // before motorType without a matching read, motorType would receive the airflow
            // string.
            instance.motorType = (String) in.readValue((Double.class.getClassLoader()));
            return instance;
        }

        public ItemSpecs[] createArray(int size) {
            return (new ItemSpecs[size]);
        }
    };

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of {@link #writeToParcel(android.os.Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by this Parcelable object instance.
     */
    @Override
    public int describeContents() {
        // Returns 0 because the 25 written values are all strings, integers or doubles, none of
        // them a file descriptor.
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the fields declared in this class, in the order readFromParcel expects; the
        // inherited part, model and label are not written, so a round trip yields null part and
        // model and an empty label.
        dest.writeValue(configuration);
        dest.writeValue(modelStatus);
        dest.writeValue(inventory);
        dest.writeValue(mpn);
        dest.writeValue(brand);
        dest.writeValue(pe);
        dest.writeValue(eae);
        dest.writeValue(productName);
        dest.writeValue(itemLength);
        dest.writeValue(ahriUsage);
        dest.writeValue(outputHeatingCapacity);
        dest.writeValue(inputRating);
        dest.writeValue(afue);
        dest.writeValue(ef);
        dest.writeValue(eligibleForFederalTaxCredit);
        dest.writeValue(fuelType);
        dest.writeValue(itemWidth);
        dest.writeValue(equipmentType);
        dest.writeValue(pim);
        dest.writeValue(itemWeight);
        dest.writeValue(furnaceModel);
        dest.writeValue(furnaceType);
        dest.writeValue(itemNum);
        dest.writeValue(itemHeight);
        dest.writeValue(motorType);
    }
}
