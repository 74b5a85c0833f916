package com.vallenia.photomontage.colorpicker;

/**
 * Told each time a touch on the colour wheel picks a colour.
 */
public interface ColorChangeListener {
    /**
     * Called only when the touched dot's colour differs from the current one.
     */
    void onColorSelected(int color);
}
