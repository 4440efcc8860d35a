/*
 * Builds the parameter map for a cart product request from the product id and quantity, and adds
 * region_code from UserController only when the configured region code equals Region.CE's string
 * form.
 */
package com.es.CEdev.utils;

import com.es.CEdev.enums.Region;
import com.es.CEdev.controller.UserController;

import java.util.HashMap;

public class RequestParamsBuilder {
    public static HashMap<String, String> buildRequestParams(UserController userController, String productId, String quantityInCart) {
        HashMap<String, String> map = new HashMap<>();
        map.put("product_id", productId);
        map.put("qty", quantityInCart);
        if (AppConfig.regionCode.equals(Region.CE.toString())) {
            map.put("region_code", userController.getRegionCode(true));
        }
        return map;
    }
}
