package com.vallenia.photomontage.colorpickerdialog;

import android.content.DialogInterface;

/**
 * Told when the positive button closes the colour picker, with the picked colour.
 */
public interface OnColorPickedListener {
    /**
     * As ColorPickerDialogBuilder builds it, allColors holds only the picked colour.
     */
    void onClick(DialogInterface dialog, int color, Integer[] allColors);
}
