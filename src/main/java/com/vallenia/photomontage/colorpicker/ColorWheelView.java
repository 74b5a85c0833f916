/*
 * Draws a colour wheel of dots and reports picks. The dot list is built lazily by dots() from the
 * current size and ring count and cached; setRings and onSizeChanged empty it, so the next draw or
 * touch rebuilds it. onDraw paints every dot and rings the one whose colour equals selectedColor,
 * and onTouchEvent picks the closest dot, stores its colour, redraws and notifies the listener.
 */
package com.vallenia.photomontage.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A square colour wheel drawn as rings of dots (the FLOWER style): the hue follows the angle, the
 * saturation grows from white at the centre to full at the rim. A touch picks the nearest dot.
 */
public class ColorWheelView extends View {
    /**
     * Ring count including the centre dot; with 0 or fewer no dots are laid out and touches pick
     * nothing.
     */
    private int rings = 10;
    private int selectedColor = Color.WHITE;
    private ColorChangeListener colorChangeListener;
    /**
     * Cache of laid-out dots; an empty list means it must be rebuilt for the current size.
     */
    private final List<Dot> dots = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static class Dot {
        float x, y, radius;
        int color;
    }

    public ColorWheelView(Context context) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        // The padding leaves room outside the content box for the selection ring drawn around the
        // rim dots.
        int padding = (int) (16 * dp);
        setPadding(padding, padding, padding, padding);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(2 * dp);
        selectionPaint.setColor(Color.DKGRAY);
    }

    /**
     * Clearing the cache makes the next draw lay the dots out again with the new count.
     */
    public void setRings(int rings) {
        this.rings = rings;
        dots.clear();
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setColorChangeListener(ColorChangeListener colorChangeListener) {
        this.colorChangeListener = colorChangeListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Always square: the side is the width, capped by the height unless the height is
        // unspecified, as inside a scroll view.
        int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Positions depend on the size, so they are recomputed on the next draw.
        dots.clear();
    }

    /**
     * Lays the dots out for the current size on first use. Ring 0 is a single white dot; ring i
     * has as many dots as fit around its circle.
     */
    private List<Dot> dots() {
        if (dots.isEmpty()) {
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            float height = getHeight() - getPaddingTop() - getPaddingBottom();
            float cx = getPaddingLeft() + width / 2f;
            float cy = getPaddingTop() + height / 2f;
            // The rim ring sits at (rings-1)*step and its dots reach 0.45*step further, a total of
            // (rings-0.55)*step, just inside the half content size. Example: 10 rings in 300 px
            // gives step 150/9.5, about 15.8 px.
            float step = Math.min(width, height) / 2f / (rings - 0.5f);
            for (int ring = 0; ring < rings; ring++) {
                float radius = ring * step;
                // Saturation runs from 0 at the centre to 1 at the rim; the max avoids dividing by
                // zero when there is one ring.
                float saturation = (float) ring / Math.max(1, rings - 1);
                float dotRadius = step * (0.25f + 0.2f * saturation);
                // Circumference over step spaces dots about one step apart: ring 1 gets 6 dots (2π
                // rounded down), ring 9 gets 56.
                int count = ring == 0 ? 1 : (int) (2 * Math.PI * radius / step);
                for (int i = 0; i < count; i++) {
                    double angle = 2 * Math.PI * i / count;
                    Dot dot = new Dot();
                    dot.x = cx + (float) (radius * Math.cos(angle));
                    // Screen y grows downward, so subtracting makes the angle, and so the hue,
                    // increase counter-clockwise from red at the right.
                    dot.y = cy - (float) (radius * Math.sin(angle));
                    dot.radius = dotRadius;
                    dot.color = Color.HSVToColor(new float[]{(float) Math.toDegrees(angle), saturation, 1f});
                    dots.add(dot);
                }
            }
        }
        return dots;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Dot dot : dots()) {
            paint.setColor(dot.color);
            canvas.drawCircle(dot.x, dot.y, dot.radius, paint);
            // Exact int comparison: an initial colour that is not on the grid gets no selection
            // ring.
            if (dot.color == selectedColor) {
                canvas.drawCircle(dot.x, dot.y, dot.radius + selectionPaint.getStrokeWidth() * 2, selectionPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Dot nearest = null;
        double best = Double.MAX_VALUE;
        for (Dot dot : dots()) {
            double distance = Math.hypot(event.getX() - dot.x, event.getY() - dot.y);
            // Strict less-than keeps the first of two equally close dots.
            if (distance < best) {
                best = distance;
                nearest = dot;
            }
        }
        // Picking the colour that is already selected neither redraws nor notifies.
        if (nearest != null && nearest.color != selectedColor) {
            selectedColor = nearest.color;
            invalidate();
            if (colorChangeListener != null) {
                colorChangeListener.onColorSelected(selectedColor);
            }
        }
        // Taking every event, including the down, keeps the moves coming, so dragging keeps
        // updating the pick.
        return true;
    }
}
