/*
 * Stand-in for the Urban Airship named user (not served by any registry): the id is kept on this
 * device only.
 */
package com.urbanairship.push;

public class NamedUser {

    private String id;

    public synchronized String getId() {
        return id;
    }

    public synchronized void setId(String id) {
        this.id = id;
    }
}
