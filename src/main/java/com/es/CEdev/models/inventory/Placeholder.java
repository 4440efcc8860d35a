package com.es.CEdev.models.inventory;

/**
 * Empty placeholder object.
 */
public class Placeholder {

}
