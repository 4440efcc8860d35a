/*
 * Stand-in for PlugPDF (com.epapyrus.plugpdf), a commercial PDF viewer that no registry serves:
 * how opening a document ended.
 */
package com.epapyrus.plugpdf.core.viewer;

public class DocumentState {

    public enum OPEN {
        SUCCESS, WRONG_PASSWD, FAIL
    }
}
