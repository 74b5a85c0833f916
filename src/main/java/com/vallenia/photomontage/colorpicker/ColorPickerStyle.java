package com.vallenia.photomontage.colorpicker;

/**
 * Styles of the colour wheel.
 */
public class ColorPickerStyle {
    /**
     * FLOWER: rings of dots, hue by angle and saturation by ring, the dots growing toward the rim.
     */
    public enum ColorPickerStyleType {
        /**
         * The only style; ColorWheelView draws it whatever type is passed.
         */
        FLOWER
    }
}
