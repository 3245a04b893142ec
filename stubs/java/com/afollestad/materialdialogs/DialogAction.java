// Stand-in for the material-dialogs library (com.afollestad.materialdialogs): the dialog buttons.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
