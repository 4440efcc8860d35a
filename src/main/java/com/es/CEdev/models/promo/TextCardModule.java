/*
 * Gson and Parcelable model of one text-card module: a module name, a list of banners, the
 * GameData payload and a ModuleError. writeToParcel writes name, data, banners and error in that
 * order, and fromParcel reads them back in the same order. The nested GameData and ModuleError
 * travel through writeValue, which stores each one as a Parcelable that is rebuilt by its own
 * CREATOR.
 */
package com.es.CEdev.models.promo;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.models.banner.Banner;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TextCardModule implements Parcelable {

    /**
     * With these defaults, a new module is named TextCard and holds an empty GameData and a
     * ModuleError with code 0, so getData and getModuleError return objects even when the JSON
     * lacks those keys.
     */
    @SerializedName("module_name")
    @Expose
    private String moduleName = "TextCard";
    @SerializedName("banners")
    @Expose
    public List<Banner> banners = new ArrayList<>();
    @SerializedName("data")
    @Expose
    private GameData data = new GameData();
    @SerializedName("module_error")
    @Expose
    private ModuleError moduleError = new ModuleError();

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public GameData getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TextCardModule> CREATOR = new Parcelable.Creator<TextCardModule>() {
        @Override
        public TextCardModule createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public TextCardModule[] newArray(int size) {
            return newArrayOf(size);
        }

        public TextCardModule fromParcel(Parcel proof) {
            TextCardModule textCardModule = new TextCardModule();
            textCardModule.moduleName = (String) proof.readValue(String.class.getClassLoader());
            // readValue uses this class loader to find GameData.CREATOR; the cast holds because
            // writeToParcel wrote data with writeValue at this same position.
            textCardModule.data = (GameData) proof.readValue(GameData.class.getClassLoader());
            proof.readList(textCardModule.banners, Banner.class.getClassLoader());
            textCardModule.moduleError = (ModuleError) proof.readValue(ModuleError.class.getClassLoader());
            return textCardModule;
        }

        public TextCardModule[] newArrayOf(int size) {
            return new TextCardModule[size];
        }
    };

    @Override
    public void writeToParcel(Parcel target, int flags) {
        target.writeValue(moduleName);
        target.writeValue(data);
        target.writeList(banners);
        target.writeValue(moduleError);
    }

    public ModuleError getModuleError() {
        return moduleError;
    }
}
