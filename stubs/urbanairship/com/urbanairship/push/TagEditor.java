/*
 * Stand-in for the Urban Airship tag editor (not served by any registry): collects tag changes and
 * hands them to its owner on apply.
 */
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public abstract class TagEditor {

    private final Set<String> added = new HashSet<>();
    private final Set<String> removed = new HashSet<>();

    public TagEditor addTag(String tag) {
        removed.remove(tag);
        added.add(tag);
        return this;
    }

    public TagEditor removeTag(String tag) {
        added.remove(tag);
        removed.add(tag);
        return this;
    }

    public void apply() {
        onApply(added, removed);
    }

    protected abstract void onApply(Set<String> added, Set<String> removed);
}
