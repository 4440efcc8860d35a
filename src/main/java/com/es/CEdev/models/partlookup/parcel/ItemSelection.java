package com.es.CEdev.models.partlookup.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.pricing.PriceInfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import rx.subjects.BehaviorSubject;

/**
 * Holds a chosen part, a chosen model and a label. Only those three are parceled. readFromParcel
 * builds through the constructor, so partSubject and modelSubject are new objects from BehaviorSubject.create() and
 * are never the ones on the written instance.
 */
public class ItemSelection implements Parcelable {

    public PriceInfo part;
    public ItemAvailability model;
    public String label = "";

    @SerializedName("image_url")
    @Expose
    public String imageUrl;

    public transient BehaviorSubject<Object> partSubject;
    public transient BehaviorSubject<Object> modelSubject;

    public static final Parcelable.Creator<ItemSelection> CREATOR = new Parcelable.Creator<ItemSelection>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * {@link Parcelable#writeToParcel Parcelable.writeToParcel()}.
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public ItemSelection createFromParcel(Parcel source) {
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
        public ItemSelection[] newArray(int size) {
            return createArray(size);
        }

        // Reads part, model and label in the order writeToParcel writes them. Each class loader
        // lets Parcel find the type that writeValue tagged. A label written as null comes back
        // null and replaces the "" default.
        public ItemSelection readFromParcel(Parcel in) {
            ItemSelection instance = new ItemSelection();
            instance.part = (PriceInfo) in.readValue((PriceInfo.class.getClassLoader()));
            instance.model = (ItemAvailability) in.readValue((ItemAvailability.class.getClassLoader()));
            instance.label = (String) in.readValue((String.class.getClassLoader()));
            return instance;
        }

        public ItemSelection[] createArray(int size) {
            return (new ItemSelection[size]);
        }
    };

    public ItemSelection() {
        BehaviorSubject.create();
        this.partSubject = BehaviorSubject.create();
        BehaviorSubject.create();
        this.modelSubject = BehaviorSubject.create();
    }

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
        dest.writeValue(part);
        dest.writeValue(model);
        dest.writeValue(label);
    }

    /**
     * The field is assigned before onNext. Anything that reads this object during the call
     * therefore sees the new model.
     */
    public void setModel(ItemAvailability model) {
        this.model = model;
        this.partSubject.onNext(model);
    }

    /**
     * The field is assigned before onNext. Anything that reads this object during the call
     * therefore sees the new part.
     */
    public void setPart(PriceInfo part) {
        this.part = part;
        this.modelSubject.onNext(part);
    }
}
