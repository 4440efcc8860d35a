package com.es.CEdev.models.claims;

import com.es.CEdev.models.service.contract.Address;

import java.io.Serializable;

/**
 * Serializable as a whole only if Address is Serializable too.
 */
public class WarrantyData implements Serializable {
    public String modelNumber;
    public String serialNumber;
    public String firstName;
    public String lastName;
    public String installDate;
    public Address installAddress;
}
