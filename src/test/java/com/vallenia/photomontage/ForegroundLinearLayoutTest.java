/*
 * Draws ForegroundLinearLayout into a 100x100 bitmap and checks single pixels. Every layout has
 * 10px padding and one blue child filling the padded box, 10–89 on each axis, so the border stays
 * transparent unless the foreground covers it. foregroundInsidePadding decides the foreground's
 * bounds: "false" keeps it to the padded box, "true" uses the whole view.
 */
package com.vallenia.photomontage;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.design.internal.ForegroundLinearLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

@RunWith(RobolectricTestRunner.class)
public class ForegroundLinearLayoutTest {

    /** Job 16: a foreground from the attributes is drawn over the child, kept inside the padding. */
    @Test
    public void foregroundIsDrawnOverTheChild() {
        // The layout is a solid red foreground with insidePadding "false".
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.foreground, "#ffff0000");
        Bitmap bitmap = draw(layout(attrs, "false"));
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        // (12,88) lies just inside the padded box near its bottom-left corner, while (5,5) and
        // (95,50) lie in the padding.
        assertEquals(Color.RED, bitmap.getPixel(12, 88));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(95, 50));
    }

    /** Job 16: gravity places the foreground in the whole view or inside the padding; it follows the state. */
    @Test
    public void gravityPaddingAndState() {
        // A 20x20 square at bottom-right of the whole view covers 80–99, so (95,95) is green and
        // (75,75) shows the blue child. Inside the padding it covers 70–89 instead.
        Bitmap whole = draw(square("true", Gravity.BOTTOM | Gravity.RIGHT));
        assertEquals(Color.GREEN, whole.getPixel(95, 95));
        assertEquals(Color.BLUE, whole.getPixel(75, 75));
        Bitmap inside = draw(square("false", Gravity.BOTTOM | Gravity.RIGHT));
        assertEquals(Color.GREEN, inside.getPixel(75, 75));
        assertEquals(Color.TRANSPARENT, inside.getPixel(95, 95));
        ForegroundLinearLayout top = square("true", Gravity.CENTER_HORIZONTAL);
        // CENTER_HORIZONTAL alone comes back with TOP added, so the square spans x 40–59 and y
        // 0–19.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, top.getForegroundGravity());
        assertEquals(Color.GREEN, draw(top).getPixel(50, 5));

        // The state list is red when pressed and transparent otherwise. Unpressed, the child shows
        // through; once pressed, red reaches into the padding because "true" is used.
        StateListDrawable pressed = new StateListDrawable();
        pressed.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.RED));
        pressed.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        ForegroundLinearLayout stateful = layout(Robolectric.buildAttributeSet(), "true");
        stateful.setForeground(pressed);
        assertEquals(Color.BLUE, draw(stateful).getPixel(50, 50));
        stateful.setPressed(true);
        assertEquals(Color.RED, draw(stateful).getPixel(5, 5));
    }

    private static ForegroundLinearLayout layout(AttributeSetBuilder attrs, String insidePadding) {
        // The padding is given in px so that pixel positions do not depend on screen density.
        attrs.addAttribute(android.R.attr.padding, "10px").addAttribute(R.attr.foregroundInsidePadding, insidePadding);
        ForegroundLinearLayout layout = new ForegroundLinearLayout(RuntimeEnvironment.getApplication(), attrs.build());
        View child = new View(RuntimeEnvironment.getApplication());
        child.setBackgroundColor(Color.BLUE);
        // -1 is MATCH_PARENT, so the child fills the padded box.
        layout.addView(child, new ViewGroup.LayoutParams(-1, -1));
        return layout;
    }

    private static ForegroundLinearLayout square(String insidePadding, int gravity) {
        GradientDrawable square = new GradientDrawable();
        square.setColor(Color.GREEN);
        // setSize gives the drawable a 20x20 intrinsic size, which the gravity then places.
        square.setSize(20, 20);
        ForegroundLinearLayout layout = layout(Robolectric.buildAttributeSet(), insidePadding);
        layout.setForeground(square);
        layout.setForegroundGravity(gravity);
        return layout;
    }

    private static Bitmap draw(View view) {
        // The view is measured and laid out at exactly 100x100 before drawing, so the child and
        // the foreground bounds are set.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
