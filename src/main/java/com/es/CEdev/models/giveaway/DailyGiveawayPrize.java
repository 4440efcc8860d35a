/*
 * Gson maps one prize and its nested shop links from JSON. Both classes are Serializable so a
 * prize can be stored or passed whole, and the nested ShopLinks has to be Serializable too or Java
 * serialization fails on it.
 */
package com.es.CEdev.models.giveaway;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One day's prize. date is the draw date as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"; image is a full URL
 * or a path under the image server.
 */
public class DailyGiveawayPrize implements Serializable {
    /**
     * The String fields start empty, so a key the JSON leaves out reads as "" and not null.
     */
    @SerializedName("title")
    @Expose
    public String title = "";
    @SerializedName("subtitle")
    @Expose
    public String subtitle = "";
    @SerializedName("date")
    @Expose
    public String date = "";
    @SerializedName("winner")
    @Expose
    public String winner = "";
    @SerializedName("sponsor_name")
    @Expose
    public String sponsorName = "";
    @SerializedName("sponsor_description")
    @Expose
    public String sponsorDescription = "";
    @SerializedName("image")
    @Expose
    public String image = "";
    /**
     * Starts as an empty ShopLinks, so a reply without shop_links still gives an object, with
     * every link null.
     */
    @SerializedName("shop_links")
    @Expose
    public ShopLinks shopLinks = new ShopLinks();

    /**
     * The sponsor's shop page for each region.
     */
    public static class ShopLinks implements Serializable {
        @SerializedName("ce")
        @Expose
        public String ceUrl;
        @SerializedName("bk")
        @Expose
        public String bkUrl;
        @SerializedName("gm")
        @Expose
        public String gmUrl;
        @SerializedName("ecm")
        @Expose
        public String ecmUrl;
        @SerializedName("fcs")
        @Expose
        public String fcsUrl;
        @SerializedName("hc")
        @Expose
        public String hcUrl;
        @SerializedName("hm")
        @Expose
        public String hmUrl;
    }
}
