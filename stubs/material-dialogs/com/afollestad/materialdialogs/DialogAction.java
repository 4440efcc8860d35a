/*
 * Stand-in for MaterialDialogs 0.9 (com.afollestad.material-dialogs:core): the button a dialog
 * callback was fired for. The real release needs the old Android support library, which cannot be
 * used beside AndroidX.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
