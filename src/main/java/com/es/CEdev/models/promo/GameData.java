/*
 * Gson and Parcelable model of one promo game card: JSON keys map onto public fields, and the
 * nested CREATOR rebuilds an instance from a Parcel. writeToParcel and CREATOR.fromParcel walk the
 * same fixed sequence of fields, so the read order must mirror the write order exactly; inserting,
 * dropping or reordering a line on one side misreads every later value. messaging, the aspect
 * sizes, the Android version strings and the two URLs are not in that sequence, so a copy rebuilt
 * from a Parcel holds their initializer values.
 */
package com.es.CEdev.models.promo;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.models.inventory.ListEntry;
import com.es.CEdev.models.giveaway.Winner;
import com.es.CEdev.utils.StringFallback;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GameData implements Parcelable {

    /**
     * Fields without an initializer, such as gameName, message, the Integer point counts, hidden
     * and the name and date strings below, stay null when the JSON omits them, because Gson only
     * assigns keys that are present; fields with initializers keep their defaults.
     */
    @SerializedName("game_name")
    @Expose
    public String gameName;
    @SerializedName("messaging")
    @Expose
    public MessagingInfo messaging;
    @SerializedName("message")
    @Expose
    public String message;
    /**
     * Primitive boolean: writeValue stores it as a boxed Boolean and it is unboxed again on read,
     * so it can never carry null.
     */
    @SerializedName("entry_bonus_earned")
    @Expose
    public boolean entryBonusEarned;
    /**
     * Integer wrappers rather than int, so a missing count stays null, and writeValue and
     * readValue carry that null through the Parcel.
     */
    @SerializedName("weeks_points")
    @Expose
    public Integer weeksPoints;
    @SerializedName("bonus_points")
    @Expose
    public Integer bonusPoints;
    @SerializedName("grand_prize_points")
    @Expose
    public Integer grandPrizePoints;
    @SerializedName("dockside_miles")
    @Expose
    public Integer docksideMiles;

    @SerializedName("bgcolor")
    @Expose
    public String bgColor = "";
    /**
     * Private and, within this class, read only through pickImage.
     */
    @SerializedName("dark_image")
    @Expose
    private String darkImage = "";
    @SerializedName("image")
    @Expose
    private String image = "";
    @SerializedName("image_small")
    @Expose
    public String imageSmall = "";
    @SerializedName("title")
    @Expose
    public String title = "";
    @SerializedName("titlecolor")
    @Expose
    public String titleColor = "";
    @SerializedName("text")
    @Expose
    public String text = "";
    @SerializedName("textcolor")
    @Expose
    public String textColor = "";
    @SerializedName("link")
    @Expose
    public String link = "";
    @SerializedName("aspect_width")
    @Expose
    public int aspectWidth = 0;
    @SerializedName("aspect_height")
    @Expose
    public int aspectHeight = 0;
    @SerializedName("android_required_version")
    @Expose
    public String androidRequiredVersion = "";
    @SerializedName("android_warning_version")
    @Expose
    public String androidWarningVersion = "";
    @SerializedName("android_target_url")
    @Expose
    public String androidTargetUrl = "";
    @SerializedName("commerce_url")
    @Expose
    public String commerceUrl = "";

    /**
     * Kept as a String rather than a boolean; it has no initializer, so it is null unless the JSON
     * supplies it.
     */
    @SerializedName("hidden")
    @Expose
    public String hidden;

    /**
     * Boolean wrappers that default to false; fromParcel restores them by casting readValue to
     * Boolean.
     */
    @SerializedName("sponsor_bonus_earned")
    @Expose
    public Boolean sponsorBonusEarned = false;
    @SerializedName("feature_bonus_earned")
    @Expose
    public Boolean featureBonusEarned = false;

    @SerializedName("feature_name")
    @Expose
    public String featureName;

    @SerializedName("sponsor_name")
    @Expose
    public String sponsorName;

    @SerializedName("game_id")
    @Expose
    public String gameId;

    @SerializedName("game_display_start")
    @Expose
    public String gameDisplayStart;

    @SerializedName("game_display_end")
    @Expose
    public String gameDisplayEnd;

    @SerializedName("game_start")
    @Expose
    public String gameStart;

    @SerializedName("game_end")
    @Expose
    public String gameEnd;


    @SerializedName("prize_date")
    @Expose
    public String prizeDate = "";

    @SerializedName("registered")
    @Expose
    public Boolean registered = false;

    /**
     * Starts as an empty list so that fromParcel's readList can append into it directly; the
     * Parcel only supplies entries, it does not create the list.
     */
    @SerializedName("winners")
    @Expose
    public List<Winner> winners = new ArrayList<>();

    @SerializedName("prize_name_1")
    @Expose
    public String prizeName1 = "";

    @SerializedName("prize_name_2")
    @Expose
    public String prizeName2 = "";

    @SerializedName("order_notifications")
    @Expose
    public Boolean orderNotifications = true;

    /**
     * Android looks up this public static CREATOR field to rebuild GameData from a Parcel; both
     * overrides delegate to the helper methods below.
     */
    public static final Parcelable.Creator<GameData> CREATOR = new Parcelable.Creator<GameData>() {
        @Override
        public GameData createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public GameData[] newArray(int size) {
            return newArrayOf(size);
        }

        // Reads values in exactly the order writeToParcel writes them, starting from a fresh
        // GameData so that unparcelled fields keep their initializers. readValue returns whatever
        // type its tag says was written, so each cast must match the field's declared type. The
        // String class loader passed here plays no part for String, Boolean and Integer values.
        public GameData fromParcel(Parcel proof) {
            GameData gameData = new GameData();
            gameData.bgColor = (String) proof.readValue(String.class.getClassLoader());
            gameData.darkImage = (String) proof.readValue(String.class.getClassLoader());
            gameData.image = (String) proof.readValue(String.class.getClassLoader());
            gameData.imageSmall = (String) proof.readValue(String.class.getClassLoader());
            gameData.title = (String) proof.readValue(String.class.getClassLoader());
            gameData.titleColor = (String) proof.readValue(String.class.getClassLoader());
            gameData.text = (String) proof.readValue(String.class.getClassLoader());
            gameData.textColor = (String) proof.readValue(String.class.getClassLoader());
            gameData.link = (String) proof.readValue(String.class.getClassLoader());
            gameData.hidden = (String) proof.readValue(String.class.getClassLoader());
            gameData.featureBonusEarned = (Boolean) proof.readValue(String.class.getClassLoader());
            gameData.sponsorBonusEarned = (Boolean) proof.readValue(String.class.getClassLoader());
            gameData.featureName = (String) proof.readValue(String.class.getClassLoader());
            gameData.sponsorName = (String) proof.readValue(String.class.getClassLoader());
            gameData.gameId = (String) proof.readValue(String.class.getClassLoader());
            gameData.gameDisplayStart = (String) proof.readValue(String.class.getClassLoader());
            gameData.gameDisplayEnd = (String) proof.readValue(String.class.getClassLoader());
            gameData.gameStart = (String) proof.readValue(String.class.getClassLoader());
            gameData.gameEnd = (String) proof.readValue(String.class.getClassLoader());
            gameData.registered = (Boolean) proof.readValue(String.class.getClassLoader());
            gameData.gameName = (String) proof.readValue(String.class.getClassLoader());
            // readList appends to the empty list made by the field initializer and resolves each
            // element through the given class loader.
            proof.readList(gameData.winners, ListEntry.class.getClassLoader());
            gameData.message = (String) proof.readValue(String.class.getClassLoader());
            gameData.prizeDate = (String) proof.readValue(String.class.getClassLoader());
            gameData.prizeName1 = (String) proof.readValue(String.class.getClassLoader());
            gameData.prizeName2 = (String) proof.readValue(String.class.getClassLoader());
            // Cast to Boolean and then auto-unboxed into the primitive field; writeToParcel never
            // writes null here, because the source field is primitive.
            gameData.entryBonusEarned = (Boolean) proof.readValue(String.class.getClassLoader());
            gameData.weeksPoints = (Integer) proof.readValue(String.class.getClassLoader());
            gameData.bonusPoints = (Integer) proof.readValue(String.class.getClassLoader());
            gameData.grandPrizePoints = (Integer) proof.readValue(String.class.getClassLoader());
            gameData.orderNotifications = (Boolean) proof.readValue(String.class.getClassLoader());
            gameData.docksideMiles = (Integer) proof.readValue(String.class.getClassLoader());
            return gameData;
        }

        // Backs newArray and returns an array of the requested size with every slot null.
        public GameData[] newArrayOf(int size) {
            return new GameData[size];
        }
    };

    /**
     * Determine whether to pick the light or dark image
     */
    public String pickImage(boolean useDarkImages) {
        // The choice between dark and light is made in StringFallback.pickText, which receives the
        // flag, then the dark image string, then the light one.
        return StringFallback.pickText(useDarkImages, darkImage, image);
    }

    @Override
    public int describeContents() {
        // Returns 0, the Parcelable value for contents with no special objects.
        return 0;
    }

    // Parcelling
    @Override
    public void writeToParcel(Parcel target, int flags) {
        target.writeValue(bgColor);
        target.writeValue(darkImage);
        target.writeValue(image);
        target.writeValue(imageSmall);
        target.writeValue(title);
        target.writeValue(titleColor);
        target.writeValue(text);
        target.writeValue(textColor);
        target.writeValue(link);
        target.writeValue(hidden);
        target.writeValue(featureBonusEarned);
        target.writeValue(sponsorBonusEarned);
        target.writeValue(featureName);
        target.writeValue(sponsorName);
        target.writeValue(gameId);
        target.writeValue(gameDisplayStart);
        target.writeValue(gameDisplayEnd);
        target.writeValue(gameStart);
        target.writeValue(gameEnd);
        target.writeValue(registered);
        target.writeValue(gameName);
        target.writeList(winners);
        target.writeValue(message);
        target.writeValue(prizeDate);
        target.writeValue(prizeName1);
        target.writeValue(prizeName2);
        target.writeValue(entryBonusEarned);
        target.writeValue(weeksPoints);
        target.writeValue(bonusPoints);
        target.writeValue(grandPrizePoints);
        target.writeValue(orderNotifications);
        target.writeValue(docksideMiles);
    }
}
