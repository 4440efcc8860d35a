package com.es.CEdev.models.list;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Class to store list of order objects
 * 
 */
public class OrderResponse {
	
	/**
	 * Maps the JSON key "data". It stays an empty list when the response omits that key.
	 */
	@SerializedName("data")
    @Expose
    public List<Order> orders = new ArrayList<>();

}
