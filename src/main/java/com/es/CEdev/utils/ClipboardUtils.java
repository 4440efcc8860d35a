/*
 * Copies a string to the system clipboard as plain text under the label "Clip", replacing the
 * current primary clip.
 */
package com.es.CEdev.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {

    /**
     * Utility method to copy text to the clipboard
     */
    
    public static void copyToClipboard(Context context, String text){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Clip", text);
        clipboard.setPrimaryClip(clip);
    }
}
