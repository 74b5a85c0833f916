/*
 * Fluent builder wrapping an AlertDialog.Builder whose content view is a ColorWheelView; each
 * setter changes the builder or the wheel and returns this, and build creates the dialog. The
 * wheel holds the picked colour: setOnColorSelectedListener hears every touch pick while the
 * dialog is open, and the positive button reads the wheel when pressed.
 */
package com.vallenia.photomontage.colorpickerdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.vallenia.photomontage.colorpicker.ColorChangeListener;
import com.vallenia.photomontage.colorpicker.ColorPickerStyle;
import com.vallenia.photomontage.colorpicker.ColorWheelView;

/**
 * Builds an AlertDialog holding a ColorWheelView. The wheel starts on the initial colour; the
 * positive button hands the picked colour to its listener.
 */
public class ColorPickerDialogBuilder {
    private AlertDialog.Builder builder;
    private ColorWheelView wheelView;

    /**
     * Private so that instances come only from with.
     */
    private ColorPickerDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
        wheelView = new ColorWheelView(context);
        builder.setView(wheelView);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int color) {
        wheelView.setSelectedColor(color);
        return this;
    }

    /**
     * FLOWER is the only style, and the one the wheel view draws.
     */
    public ColorPickerDialogBuilder wheelType(ColorPickerStyle.ColorPickerStyleType type) {
        return this;
    }

    /**
     * The number of rings of dots.
     */
    public ColorPickerDialogBuilder density(int density) {
        // The value is the ring count; setting it clears the wheel's dot layout so it is rebuilt
        // on the next draw.
        wheelView.setRings(density);
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(ColorChangeListener listener) {
        wheelView.setColorChangeListener(listener);
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(int textRes, final OnColorPickedListener listener) {
        builder.setPositiveButton(textRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read at click time, so this is the last touch pick, or the initial colour when
                // the wheel was not touched.
                int color = wheelView.getSelectedColor();
                // The third argument is a one-element array holding the same colour.
                listener.onClick(dialog, color, new Integer[]{color});
            }
        });
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textRes, listener);
        return this;
    }

    public AlertDialog build() {
        // create does not show the dialog; the caller must call show on the result.
        return builder.create();
    }
}
