/*
 * Stand-in for the Urban Airship attribute editor (not served by any registry): collects attribute
 * values and hands them to its owner on apply.
 */
package com.urbanairship.channel;

import java.util.HashMap;
import java.util.Map;

public abstract class AttributeEditor {

    private final Map<String, String> values = new HashMap<>();

    public AttributeEditor setAttribute(String key, String value) {
        values.put(key, value);
        return this;
    }

    public void apply() {
        onApply(values);
    }

    protected abstract void onApply(Map<String, String> values);
}
