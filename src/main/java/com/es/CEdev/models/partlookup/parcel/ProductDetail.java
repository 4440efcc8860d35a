/*
 * Energy-rating and model record for an equipment system, read by Gson from JSON and carried
 * across Android components as a Parcelable. Alongside scalar ratings, costs and model names it
 * holds three nested lists of outdoor, indoor and furnace unit models. The furnace list holds
 * ItemSpecs, which are parceled by ItemSpecs' own writer and CREATOR. writeToParcel emits 53
 * entries: seven values, the three lists, then 43 values, and readFromParcel must read them back
 * in exactly that sequence.
 */
package com.es.CEdev.models.partlookup.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.es.CEdev.models.product2.ProductItem;

import java.util.ArrayList;
import java.util.List;

public class ProductDetail implements Parcelable {

    /**
     * Integer here, while ItemSpecs keeps its "EAE" value as a String; a fractional or non-numeric
     * "eae" in the JSON makes Gson fail the whole parse instead of storing it.
     */
    @SerializedName("eae")
    @Expose
    public Integer eaeRating;

    @SerializedName("pe")
    @Expose
    public Integer peRating;

    @SerializedName("basic_model")
    @Expose
    public String basicModel;

    /**
     * Like every Integer field in this class, it accepts only whole JSON numbers; a value such as
     * 40.5 aborts the parse, and an absent key leaves it null.
     */
    @SerializedName("low_heating_capacity")
    @Expose
    public Integer lowHeatingCapacity;

    @SerializedName("heating_cost")
    @Expose
    public Integer heatingCost;

    /**
     * The JSON "id" is held under a different Java name; renaming the field is harmless for Gson,
     * but changing the key string breaks the mapping.
     */
    @SerializedName("id")
    @Expose
    public Integer recordId;

    @SerializedName("est_national_cooling_cost")
    @Expose
    public Integer estNationalCoolingCost;

    /**
     * Initialized so that readList, which adds into the list it is given, has a target; Gson keeps
     * this empty list when the key is missing, but an explicit JSON null replaces it with null.
     */
    @SerializedName("outdoor_unit_models_pim")
    @Expose
    public List<ProductDetails> outdoorUnitModelsPim = new ArrayList<>();

    /**
     * The element type differs from the outdoor list, so readFromParcel passes each list its own
     * element class loader, which is used to find the right CREATOR by class name.
     */
    @SerializedName("indoor_unit_models_pim")
    @Expose
    public List<ProductDetailsAirflow> indoorUnitModelsPim = new ArrayList<>();

    /**
     * Holds ItemSpecs, so each parceled furnace entry loses the ItemSelection fields that
     * ItemSpecs does not write.
     */
    @SerializedName("furnace_unit_models_pim")
    @Expose
    public List<ItemSpecs> furnaceUnitModelsPim = new ArrayList<>();

    @SerializedName("manufactured_housing")
    @Expose
    public String manufacturedHousing;

    @SerializedName("fuel_type")
    @Expose
    public String fuelType;

    @SerializedName("indoor_air_quantity2")
    @Expose
    public Integer indoorAirQuantity2;

    @SerializedName("refrigerant")
    @Expose
    public String refrigerant;

    @SerializedName("total_inventory")
    @Expose
    public Integer totalInventory;

    /**
     * Double fields such as this accept fractional ratings like 8.5, which the Integer fields
     * beside them would reject.
     */
    @SerializedName("hspf")
    @Expose
    public Double hspf;

    @SerializedName("indoor_unit_manufactured")
    @Expose
    public String indoorUnitManufactured;

    @SerializedName("capacity")
    @Expose
    public Integer capacity;

    @SerializedName("manufactured_type")
    @Expose
    public String manufacturedType;

    @SerializedName("indoor_air_quantity")
    @Expose
    public Integer indoorAirQuantity;

    @SerializedName("high_heating_capacity")
    @Expose
    public Integer highHeatingCapacity;

    @SerializedName("low_heating_capacity_cop")
    @Expose
    public Integer lowHeatingCapacityCop;

    @SerializedName("afue")
    @Expose
    public Double afue;

    @SerializedName("seer")
    @Expose
    public Double seer;

    @SerializedName("outdoor_unit_model")
    @Expose
    public String outdoorUnitModel;

    @SerializedName("hsvtc")
    @Expose
    public String hsvtc;

    /**
     * Plain string with no processing; a null brand survives parceling as null.
     */
    @SerializedName("brand_name")
    @Expose
    public String brandName;

    @SerializedName("indoor_type")
    @Expose
    public String indoorType;

    @SerializedName("exclusive_for_export")
    @Expose
    public String exclusiveForExport;

    @SerializedName("furnace_model")
    @Expose
    public String furnaceModel;

    @SerializedName("furnace_manufactured")
    @Expose
    public String furnaceManufactured;

    @SerializedName("phase")
    @Expose
    public Integer phase;

    @SerializedName("electrically_commutated_motor")
    @Expose
    public String electricallyCommutatedMotor;

    @SerializedName("cooling_cost")
    @Expose
    public Integer coolingCost;

    @SerializedName("high_heating_capacity_cop")
    @Expose
    public Integer highHeatingCapacityCop;

    @SerializedName("indoor_unit_model")
    @Expose
    public String indoorUnitModel;

    @SerializedName("ieer")
    @Expose
    public Double ieer;

    /**
     * The key string must match the server's spelling exactly; it is the same key ItemSpecs maps
     * to its own field.
     */
    @SerializedName("elegible_for_federal_tax_credit")
    @Expose
    public String eligibleForFederalTaxCredit;

    @SerializedName("series_name")
    @Expose
    public String seriesName;

    @SerializedName("ef")
    @Expose
    public Double ef;

    @SerializedName("system_type")
    @Expose
    public Integer systemType;

    @SerializedName("model_status")
    @Expose
    public Integer modelStatus;

    @SerializedName("configuration")
    @Expose
    public String configuration;

    @SerializedName("indoor_air_quantity3")
    @Expose
    public Integer indoorAirQuantity3;

    @SerializedName("furnace_type")
    @Expose
    public String furnaceType;

    @SerializedName("ahri_certified_ref")
    @Expose
    public Integer ahriCertifiedRef;

    @SerializedName("input_rating")
    @Expose
    public Integer inputRating;

    @SerializedName("outdoor_unit_manufactured")
    @Expose
    public String outdoorUnitManufactured;

    @SerializedName("eer")
    @Expose
    public Double eer;

    @SerializedName("output_heating_capacity")
    @Expose
    public Integer outputHeatingCapacity;

    @SerializedName("model_number")
    @Expose
    public String modelNumber;

    /**
     * Filled from JSON; ahriSubtype below has no JSON key of its own.
     */
    @SerializedName("ahri_type")
    @Expose
    public String ahriType;

    public String ahriSubtype;

    @Expose
    public List<ProductItem> relatedItems = new ArrayList<>();

    /**
     * Android finds this through the public static CREATOR field when a ProductDetail comes out of
     * a Parcel, for example when ProductBundle reads its list.
     */
    public static final Creator<ProductDetail> CREATOR = new Creator<ProductDetail>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * {@link Parcelable#writeToParcel Parcelable.writeToParcel()}.
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public ProductDetail createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry
         * initialized to null.
         */
        @Override
        public ProductDetail[] newArray(int size) {
            return createArray(size);
        }

        public ProductDetail readFromParcel(Parcel in) {
            // Starting from a new instance gives the three lists empty ArrayLists to fill and
            // leaves relatedItems empty.
            ProductDetail instance = new ProductDetail();
            // Reads mirror writeToParcel entry for entry. If peRating and basicModel were swapped
            // in only one method, the String would be cast to Integer and throw a
            // ClassCastException.
            instance.eaeRating = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.peRating = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.basicModel = (String) in.readValue((String.class.getClassLoader()));
            instance.lowHeatingCapacity = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.heatingCost = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.recordId = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.estNationalCoolingCost = (Integer) in.readValue((Integer.class.getClassLoader()));
            // readList appends to the existing list and locates each element's class through the
            // given loader; the three calls must keep the same list order as the writes.
            in.readList(instance.outdoorUnitModelsPim, ProductDetails.class.getClassLoader());
            in.readList(instance.indoorUnitModelsPim, ProductDetailsAirflow.class.getClassLoader());
            in.readList(instance.furnaceUnitModelsPim, ItemSpecs.class.getClassLoader());
            // Scalars resume after the three lists; moving one list's write without its read would
            // shift every later field by one entry.
            instance.manufacturedHousing = (String) in.readValue((String.class.getClassLoader()));
            instance.fuelType = (String) in.readValue((String.class.getClassLoader()));
            instance.indoorAirQuantity2 = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.refrigerant = (String) in.readValue((String.class.getClassLoader()));
            instance.totalInventory = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.hspf = (Double) in.readValue((Double.class.getClassLoader()));
            instance.indoorUnitManufactured = (String) in.readValue((String.class.getClassLoader()));
            instance.capacity = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.manufacturedType = (String) in.readValue((String.class.getClassLoader()));
            instance.indoorAirQuantity = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.highHeatingCapacity = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.lowHeatingCapacityCop = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.afue = (Double) in.readValue((Double.class.getClassLoader()));
            instance.seer = (Double) in.readValue((Double.class.getClassLoader()));
            instance.outdoorUnitModel = (String) in.readValue((String.class.getClassLoader()));
            instance.hsvtc = (String) in.readValue((String.class.getClassLoader()));
            instance.brandName = (String) in.readValue((String.class.getClassLoader()));
            instance.indoorType = (String) in.readValue((String.class.getClassLoader()));
            instance.exclusiveForExport = (String) in.readValue((String.class.getClassLoader()));
            instance.furnaceModel = (String) in.readValue((String.class.getClassLoader()));
            instance.furnaceManufactured = (String) in.readValue((String.class.getClassLoader()));
            instance.phase = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.electricallyCommutatedMotor = (String) in.readValue((String.class.getClassLoader()));
            instance.coolingCost = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.highHeatingCapacityCop = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.indoorUnitModel = (String) in.readValue((String.class.getClassLoader()));
            instance.ieer = (Double) in.readValue((Double.class.getClassLoader()));
            instance.eligibleForFederalTaxCredit = (String) in.readValue((String.class.getClassLoader()));
            instance.seriesName = (String) in.readValue((String.class.getClassLoader()));
            instance.ef = (Double) in.readValue((Double.class.getClassLoader()));
            instance.systemType = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.modelStatus = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.configuration = (String) in.readValue((String.class.getClassLoader()));
            instance.indoorAirQuantity3 = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.furnaceType = (String) in.readValue((String.class.getClassLoader()));
            instance.ahriCertifiedRef = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.inputRating = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.outdoorUnitManufactured = (String) in.readValue((String.class.getClassLoader()));
            instance.eer = (Double) in.readValue((Double.class.getClassLoader()));
            instance.outputHeatingCapacity = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.modelNumber = (String) in.readValue((String.class.getClassLoader()));
            instance.ahriType = (String) in.readValue((String.class.getClassLoader()));
            // Final entry; a new field must be added at the same position in both this method and
            // writeToParcel.
            instance.ahriSubtype = (String) in.readValue((String.class.getClassLoader()));
            return instance;
        }

        public ProductDetail[] createArray(int size) {
            return (new ProductDetail[size]);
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
        // Returns 0, declaring no special contents such as file descriptors for this object.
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
        // This order is the format readFromParcel depends on; nothing in the stream names the
        // fields, so only position ties each value to its field.
        dest.writeValue(eaeRating);
        dest.writeValue(peRating);
        dest.writeValue(basicModel);
        dest.writeValue(lowHeatingCapacity);
        dest.writeValue(heatingCost);
        dest.writeValue(recordId);
        dest.writeValue(estNationalCoolingCost);
        // writeList writes the size and then each element through writeValue; ItemSpecs elements
        // go through ItemSpecs.writeToParcel, so they carry only the 25 ItemSpecs values.
        dest.writeList(outdoorUnitModelsPim);
        dest.writeList(indoorUnitModelsPim);
        dest.writeList(furnaceUnitModelsPim);
        dest.writeValue(manufacturedHousing);
        dest.writeValue(fuelType);
        dest.writeValue(indoorAirQuantity2);
        dest.writeValue(refrigerant);
        dest.writeValue(totalInventory);
        dest.writeValue(hspf);
        dest.writeValue(indoorUnitManufactured);
        dest.writeValue(capacity);
        dest.writeValue(manufacturedType);
        dest.writeValue(indoorAirQuantity);
        dest.writeValue(highHeatingCapacity);
        dest.writeValue(lowHeatingCapacityCop);
        dest.writeValue(afue);
        dest.writeValue(seer);
        dest.writeValue(outdoorUnitModel);
        dest.writeValue(hsvtc);
        dest.writeValue(brandName);
        dest.writeValue(indoorType);
        dest.writeValue(exclusiveForExport);
        dest.writeValue(furnaceModel);
        dest.writeValue(furnaceManufactured);
        dest.writeValue(phase);
        dest.writeValue(electricallyCommutatedMotor);
        dest.writeValue(coolingCost);
        dest.writeValue(highHeatingCapacityCop);
        dest.writeValue(indoorUnitModel);
        dest.writeValue(ieer);
        dest.writeValue(eligibleForFederalTaxCredit);
        dest.writeValue(seriesName);
        dest.writeValue(ef);
        dest.writeValue(systemType);
        dest.writeValue(modelStatus);
        dest.writeValue(configuration);
        dest.writeValue(indoorAirQuantity3);
        dest.writeValue(furnaceType);
        dest.writeValue(ahriCertifiedRef);
        dest.writeValue(inputRating);
        dest.writeValue(outdoorUnitManufactured);
        dest.writeValue(eer);
        dest.writeValue(outputHeatingCapacity);
        dest.writeValue(modelNumber);
        dest.writeValue(ahriType);
        // ahriSubtype is written even when Gson never filled it, and then round-trips as null;
        // relatedItems has no entry here.
        dest.writeValue(ahriSubtype);
    }
}
