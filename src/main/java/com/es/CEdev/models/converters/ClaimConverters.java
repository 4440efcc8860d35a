/*
 * Lets Room store the nested detail objects of a Claim as JSON text columns. The service, parts
 * list, details, customer, general, unit and furnace types each have a pair of TypeConverter
 * methods. One method turns the object into a JSON string with Gson, and the other parses the
 * string back using a TypeToken for the exact target type. Room matches converters by parameter
 * and return type, so a new Claim detail type needs its own pair here. Every call builds a fresh
 * Gson, so no state is shared between conversions.
 */
package com.es.CEdev.models.converters;

import androidx.room.TypeConverter;

import com.es.CEdev.models.claims.Claim;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class ClaimConverters
{

    @TypeConverter
    public static String toServiceDetailsJson(Claim.ClaimServiceDetails details)
    {
        // Gson's toJson turns a null object into the text "null", and fromJson returns null for
        // null input, so a null value survives the round trip as null.
        return new Gson().toJson(details);
    }

    @TypeConverter
    public static Claim.ClaimServiceDetails fromServiceDetailsJson(String json)
    {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass captures the target type at runtime; for a non-generic
        // class it is the same as ClaimServiceDetails.class.
        Type type = new TypeToken<Claim.ClaimServiceDetails>(){}.getType();
        return gson.fromJson(json, type);
    }



    @TypeConverter
    public static String partsListToJson(List<Claim.ClaimPartsDetails> list)
    {
        return new Gson().toJson(list);
    }

    @TypeConverter
    public static List<Claim.ClaimPartsDetails> fromPartsListJson(String json)
    {
        Gson gson = new Gson();
        // The TypeToken is needed here because the List element type is erased at runtime; with a
        // raw List, Gson would fill the list with generic maps instead of ClaimPartsDetails
        // objects.
        Type type = new TypeToken<List<Claim.ClaimPartsDetails>>(){}.getType();
        return gson.fromJson(json, type);
    }



    @TypeConverter
    public static String toDetailsJson(Claim.ClaimDetails details)
    {
        return new Gson().toJson(details);
    }

    @TypeConverter
    public static Claim.ClaimDetails fromDetailsJson(String json)
    {
        Gson gson = new Gson();
        Type type = new TypeToken<Claim.ClaimDetails>(){}.getType();
        return gson.fromJson(json, type);
    }



    @TypeConverter
    public static String toCustomerDetailsJson(Claim.ClaimCustomerDetails details)
    {
        return new Gson().toJson(details);
    }

    @TypeConverter
    public static Claim.ClaimCustomerDetails fromCustomerDetailsJson(String json)
    {
        Gson gson = new Gson();
        Type type = new TypeToken<Claim.ClaimCustomerDetails>(){}.getType();
        return gson.fromJson(json, type);
    }



    @TypeConverter
    public static String toGeneralDetailsJson(Claim.ClaimGeneralDetails details)
    {
        return new Gson().toJson(details);
    }

    @TypeConverter
    public static Claim.ClaimGeneralDetails fromGeneralDetailsJson(String json)
    {
        Gson gson = new Gson();
        Type type = new TypeToken<Claim.ClaimGeneralDetails>(){}.getType();
        return gson.fromJson(json, type);
    }



    @TypeConverter
    public static String toUnitDetailsJson(Claim.ClaimUnitDetails details)
    {
        return new Gson().toJson(details);
    }

    @TypeConverter
    public static Claim.ClaimUnitDetails fromUnitDetailsJson(String json)
    {
        Gson gson = new Gson();
        Type type = new TypeToken<Claim.ClaimUnitDetails>(){}.getType();
        return gson.fromJson(json, type);
    }



    @TypeConverter
    public static String toFurnaceDetailsJson(Claim.ClaimFurnaceDetails details)
    {
        return new Gson().toJson(details);
    }

    @TypeConverter
    public static Claim.ClaimFurnaceDetails fromFurnaceDetailsJson(String json)
    {
        Gson gson = new Gson();
        Type type = new TypeToken<Claim.ClaimFurnaceDetails>(){}.getType();
        return gson.fromJson(json, type);
    }

}
