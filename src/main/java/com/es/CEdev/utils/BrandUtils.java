/*
 * Resolves a product's brand, preferring a non-empty "Brand" spec entry over the detail's
 * brandName field. getBrand reads the detail's prepared specs map. getBrandFromAttributes scans
 * the raw spec list as Gson deserialized it. getProductName simply returns the product's brand
 * name.
 */
package com.es.CEdev.utils;

import com.google.gson.internal.LinkedTreeMap;

import com.es.CEdev.models.product3.Product;
import com.es.CEdev.models.product.detail.ProductDetail;
import com.es.CEdev.models.product.detail.ProductDetailResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class BrandUtils {
    public static String getBrand(ProductDetailResponse productDetail) {
        String brand, brandFromAttr = productDetail.getDetail().brandName;
        LinkedHashMap<String, String> data = productDetail.getDetail().getSpecsMap();
        // An empty "Brand" value keeps brandName as the result.
        if (data.containsKey("Brand")) {
            brand = data.get("Brand");
            if (!brand.isEmpty())
                brandFromAttr = brand;
        }
        return brandFromAttr;
    }

    public static String getProductName(Product product) {

        return product.getBrandName();
    }

    public static String getBrandFromAttributes(ProductDetail productDetail) {
        String brandNamefromAPI = productDetail.brandName, brandFromAttr = brandNamefromAPI;

        // specs is cast to a list of Gson LinkedTreeMaps. The loop stops at the first map with a
        // non-empty "Brand" entry, so [{Size:..}, {Brand:""}, {Brand:"X"}] gives "X". If no map
        // has one, brandName is returned.
        ArrayList<LinkedTreeMap<String, String>> specsList = (ArrayList<LinkedTreeMap<String, String>>) productDetail.specs;
        for (int i = 0; i < specsList.size(); i++) {
            LinkedTreeMap elm = specsList.get(i);
            Set entries = elm.entrySet();
            Iterator entryIterator = entries.iterator();
            boolean isBrandFound = false;
            while (entryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) entryIterator.next();
                if (entry.getKey().equals("Brand")) {
                    String val = (String) entry.getValue();
                    if (val != null && !val.isEmpty()) {
                        brandFromAttr = val;
                        isBrandFound = true;
                        break;
                    }
                }
            }
            if (isBrandFound) {
                break;
            } else {
                brandFromAttr = brandNamefromAPI;
            }
        }
        return brandFromAttr;
    }
}
