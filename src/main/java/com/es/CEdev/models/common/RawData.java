/*
 * Holds a byte payload together with its content type and a separate checksum byte array.
 */
package com.es.CEdev.models.common;

public class RawData {

    public String contentType;

    public byte[] content;

    public byte[] checksum;
}
