package com.es.CEdev.models.claims;

import android.content.Context;

import com.es.Baker.R;

import java.util.LinkedHashMap;

/**
 * Country of a claim address by its position in R.array.ClaimFormCountry: 0 is the United States,
 * any other position Canada. states maps each region name, in list order, to the code stored on
 * the claim; the first entry stands for no choice and maps to an empty code.
 */
public class Country {
    public LinkedHashMap<String, String> states = new LinkedHashMap<>();
    private String code;

    public Country(Context context, int index) {
        code = index == 0 ? "US" : "CA";
        String[] names = context.getResources().getStringArray(index == 0 ? R.array.ClaimFormUsStates : R.array.ClaimFormCaProvinces);
        String[] codes = context.getResources().getStringArray(index == 0 ? R.array.ClaimFormUsStateCodes : R.array.ClaimFormCaProvinceCodes);
        for (int i = 0; i < names.length; i++) {
            states.put(names[i], codes[i]);
        }
    }

    @Override
    public String toString() {
        return code;
    }
}
