package com.es.CEdev.enums;

public enum ItemType2 {
    SCANLISTITEM, SUPPLIERITEM, FILTERITEM
}
