/*
 * Gson reads the banner array under the banners key into one list. The model parcels that list as
 * a whole and hands each element to Banner's own parcel code.
 */
package com.es.CEdev.models.banner;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The banners of a page, kept together so they can be saved with the page's state.
 */
public class BannerModel implements Parcelable {
    @SerializedName("banners")
    @Expose
    private List<Banner> banners = new ArrayList<>();

    public BannerModel() {
    }

    public List<Banner> getBanners() {
        return banners;
    }

    public void setBanners(List<Banner> banners) {
        this.banners = banners;
    }

    /**
     * readTypedList fills the list created at the field declaration and builds each element with
     * Banner.CREATOR, after reading the count that writeTypedList wrote first.
     */
    protected BannerModel(Parcel in) {
        in.readTypedList(banners, Banner.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(banners);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BannerModel> CREATOR = new Creator<BannerModel>() {
        @Override
        public BannerModel createFromParcel(Parcel in) {
            return new BannerModel(in);
        }

        @Override
        public BannerModel[] newArray(int size) {
            return new BannerModel[size];
        }
    };
}
