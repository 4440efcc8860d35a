/*
 * Lookup list entry carrying display and selection flags, with a Boolean subject that pushes state
 * changes to observers.
 */
package com.es.CEdev.models.common;

public class LookupEntry {

    public String name;
    public int rank;
    public int count;
    public String key;
    public String group;
    public boolean enabled;
    public boolean selected;
    public boolean visible = false;
    public boolean expanded = false;

    /**
     * Starts with no value, so subscribers receive nothing until publish is first called.
     */
    private rx.subjects.BehaviorSubject<Boolean> subject = rx.subjects.BehaviorSubject.create();


    public rx.subjects.BehaviorSubject<Boolean> getSubject() {
        return subject;
    }

    /**
     * Subscribers of the replaced subject get no later publish calls.
     */
    public void setSubject(rx.subjects.BehaviorSubject<Boolean> subject) {
        this.subject = subject;
    }

    public void publish(boolean value) {
        subject.onNext(value);
    }

    @Override
    public boolean equals(Object o) {
        LookupEntry other = (LookupEntry)o;
        return key.equals(other.key);
    }

    // Constant hash; equality is decided by key alone.
    @Override
    public int hashCode() {
        return 1;
    }
}
