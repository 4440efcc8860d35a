/*
 * Holds the equipment owner's name from JSON.
 */
package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Owner {

    @Expose
    @SerializedName("first_name")
    public String firstName;
    @Expose
    @SerializedName("last_name")
    public String lastName;
    /**
     * This is a boxed Boolean, so it is null rather than false when the key is missing.
     */
    @Expose
    @SerializedName("is_name_masked")
    public Boolean nameMasked;

    /**
     * Return an empty string instead of null.
     */
    public String getFirstName() { return firstName != null ? firstName : ""; }
    public String getLastName() { return lastName != null ? lastName : ""; }

}
