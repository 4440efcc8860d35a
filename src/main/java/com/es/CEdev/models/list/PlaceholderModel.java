package com.es.CEdev.models.list;

/**
 * 
 * Empty model class
 * 
 */
public class PlaceholderModel {
}
