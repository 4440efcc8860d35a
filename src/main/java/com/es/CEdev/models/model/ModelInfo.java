/*
 * Describes one equipment model by number, description and brand, as Gson reads it from JSON and
 * as Android passes it between components in a Parcel. writeToParcel writes the three strings in a
 * fixed order, and the CREATOR builds a new instance by reading them back in that same order.
 */
package com.es.CEdev.models.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ModelInfo implements Parcelable {

    public ModelInfo(){

    }
    /**
     * The fields have no defaults, so a key the JSON omits stays null, and writeValue and
     * readValue carry that null through a parcel unchanged.
     */
    @SerializedName("model_num")
    @Expose
    public String modelNum;
    @SerializedName("model_description")
    @Expose
    public String modelDescription;
    @SerializedName("brand")
    @Expose
    public String brand;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(modelNum);
        parcel.writeValue(modelDescription);
        parcel.writeValue(brand);
    }

    public static final Creator<ModelInfo> CREATOR = new Creator() {


        public ModelInfo createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public ModelInfo readFromParcel(Parcel in) {
            ModelInfo response = new ModelInfo();
            response.modelNum =  (String) in.readValue(String.class .getClassLoader());
            response.modelDescription =  (String) in.readValue(String.class .getClassLoader());
            response.brand =  (String) in.readValue(String.class .getClassLoader());
            return response;
        }


        public ModelInfo[] newArray(int size) {
            return (new ModelInfo[size]);
        }

    };
}
