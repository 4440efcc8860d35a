/*
 * Holds two untyped values as a pair; callers must cast each one.
 */
package com.es.CEdev.models.product;

import java.io.Serializable;

public class ValuePair implements Serializable {

    public Object first;
    public Object second;

}
