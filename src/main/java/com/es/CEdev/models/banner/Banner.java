/*
 * Gson fills a Banner from JSON through the @SerializedName keys, and Android carries it between
 * components as a Parcelable. writeToParcel and the Parcel constructor move the same thirteen
 * fields in one fixed order, so the two must change together. getImage picks the image the card
 * shows, and getDisplaySeconds gives the pager its delay for this card.
 */
package com.es.CEdev.models.banner;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.models.promo.GameData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One card of a page's banner pager. cardType picks the card: the daily giveaway cards show
 * giveawayData, any other type shows the image at url (darkUrl in night mode) and opens uri when
 * tapped. An image url of "-1" is the offline placeholder.
 */
public class Banner implements Parcelable {
    @SerializedName("banner_id")
    @Expose
    private String bannerId;
    @SerializedName("card_type")
    @Expose
    public String cardType = "";
    @SerializedName("url")
    @Expose
    public String url = "";
    @SerializedName("dark_url")
    @Expose
    public String darkUrl = "";
    @SerializedName("uri")
    @Expose
    public String uri = "";
    @SerializedName("is_browser_targeted")
    @Expose
    public boolean isBrowserTargeted;
    @SerializedName("height")
    @Expose
    public int height;
    @SerializedName("aspect_width")
    @Expose
    public int aspectWidth;
    @SerializedName("aspect_height")
    @Expose
    public int aspectHeight;
    @SerializedName("fit_count")
    @Expose
    public int fitCount;
    @SerializedName("side_gap")
    @Expose
    public int sideGap;
    /**
     * How long the pager shows this card before it moves on.
     */
    @SerializedName("display_seconds")
    @Expose
    private int displaySeconds = 5;
    @SerializedName("data")
    @Expose
    public GameData giveawayData;

    /**
     * Gson builds through this no-argument constructor, so a key missing from the JSON keeps the
     * field's initial value: empty strings, 5 display seconds and zero for the layout numbers.
     */
    public Banner() {
    }

    public String getBannerId() {
        return bannerId;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public int getDisplaySeconds() {
        return displaySeconds;
    }

    /**
     * Falls back to url whenever the dark image can't be used: with useDarkImage true, a darkUrl
     * of null or "" still returns url, and with useDarkImage false darkUrl is never read.
     */
    public String getImage(boolean useDarkImage) {
        return useDarkImage && darkUrl != null && !darkUrl.isEmpty() ? darkUrl : url;
    }

    /**
     * Reads back in exactly writeToParcel's order, and a displaySeconds from the parcel replaces
     * the default of 5.
     */
    protected Banner(Parcel in) {
        bannerId = in.readString();
        cardType = in.readString();
        url = in.readString();
        darkUrl = in.readString();
        uri = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false.
        isBrowserTargeted = in.readByte() != 0;
        height = in.readInt();
        aspectWidth = in.readInt();
        aspectHeight = in.readInt();
        fitCount = in.readInt();
        sideGap = in.readInt();
        displaySeconds = in.readInt();
        giveawayData = in.readParcelable(GameData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bannerId);
        dest.writeString(cardType);
        dest.writeString(url);
        dest.writeString(darkUrl);
        dest.writeString(uri);
        dest.writeByte((byte) (isBrowserTargeted ? 1 : 0));
        dest.writeInt(height);
        dest.writeInt(aspectWidth);
        dest.writeInt(aspectHeight);
        dest.writeInt(fitCount);
        dest.writeInt(sideGap);
        dest.writeInt(displaySeconds);
        // writeParcelable records the class of giveawayData, or a null when it is unset, and the
        // constructor reads it back with GameData's class loader.
        dest.writeParcelable(giveawayData, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * BannerModel's readTypedList uses this creator to rebuild each banner in its list.
     */
    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };
}
