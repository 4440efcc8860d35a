/*
 * Stand-in for PlugPDF (not served by any registry): the page display modes.
 */
package com.epapyrus.plugpdf.core.viewer;

public class BasePlugPDFDisplay {

    public enum PageDisplayMode {
        HORIZONTAL, VERTICAL, CONTINUOS, BILATERAL_VERTICAL, BILATERAL_HORIZONTAL, BILATERAL_REALISTIC, THUMBNAIL
    }
}
