package com.vallenia.photomontage.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A full-size layer showing one bitmap that can be moved, scaled and deleted. The bitmap is kept
 * as a centre point and a scale. In edit mode a border, a delete handle (top-left) and a scale
 * handle (bottom-right) are drawn. Touches outside the bitmap and its handles are not taken, so
 * they reach the layers below.
 */
public class StickerView extends View {
    /**
     * The mode of the current gesture, fixed on ACTION_DOWN and reset on up or cancel.
     */
    private static final int NONE = 0, MOVE = 1, SCALE = 2, DELETE = 3;

    public interface StickerOperationListener {
        void onDelete();

        void onEdit(StickerView stickerView);
    }

    private Bitmap bitmap;
    /**
     * False until the bitmap is centred and scaled for a non-zero view size; drawing and touches
     * wait for it.
     */
    private boolean placed;
    private float centerX, centerY, scale = 1f;
    private boolean inEdit;
    private int mode = NONE;
    private float lastX, lastY;
    private StickerOperationListener operationListener;
    private final float handleRadius;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StickerView(Context context) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        handleRadius = 12 * dp;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * dp);
        borderPaint.setColor(Color.WHITE);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(2 * dp);
        markPaint.setColor(Color.WHITE);
    }

    /**
     * The bitmap is centred in the view once the view has a size, at most half the view's size.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        placed = false;
        // Before the first layout the width is 0, so placing waits for onSizeChanged.
        if (getWidth() > 0) {
            place();
        }
        invalidate();
    }

    public void setOperationListener(StickerOperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Once placed, later size changes keep the user's position and scale.
        if (!placed && bitmap != null) {
            place();
        }
    }

    private void place() {
        centerX = getWidth() / 2f;
        centerY = getHeight() / 2f;
        // Fits within half the view and never enlarges. A 2000x1000 bitmap in a 1080x1920 view
        // gets min(1, 540/2000, 960/1000) = 0.27.
        scale = Math.min(1f, Math.min(getWidth() / 2f / bitmap.getWidth(), getHeight() / 2f / bitmap.getHeight()));
        placed = true;
    }

    private RectF bounds() {
        // The rect is rebuilt from the centre and scale, so scaling grows and shrinks around the
        // centre.
        float halfW = bitmap.getWidth() * scale / 2f;
        float halfH = bitmap.getHeight() * scale / 2f;
        return new RectF(centerX - halfW, centerY - halfH, centerX + halfW, centerY + halfH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || !placed) {
            return;
        }
        RectF rect = bounds();
        canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
        if (inEdit) {
            canvas.drawRect(rect, borderPaint);
            // Each mark spans half a handle radius either side of the handle's centre.
            float r = handleRadius / 2f;
            // Delete: a red disc with a cross.
            handlePaint.setColor(Color.RED);
            canvas.drawCircle(rect.left, rect.top, handleRadius, handlePaint);
            canvas.drawLine(rect.left - r, rect.top - r, rect.left + r, rect.top + r, markPaint);
            canvas.drawLine(rect.left - r, rect.top + r, rect.left + r, rect.top - r, markPaint);
            // Scale: a blue disc with a diagonal arrow.
            handlePaint.setColor(Color.BLUE);
            canvas.drawCircle(rect.right, rect.bottom, handleRadius, handlePaint);
            canvas.drawLine(rect.right - r, rect.bottom - r, rect.right + r, rect.bottom + r, markPaint);
            canvas.drawLine(rect.right + r, rect.bottom + r, rect.right, rect.bottom + r, markPaint);
            canvas.drawLine(rect.right + r, rect.bottom + r, rect.right + r, rect.bottom, markPaint);
        }
    }

    private boolean onHandle(float x, float y, float hx, float hy) {
        // Touches count up to 1.5 handle radii away, a wider area than the drawn disc.
        return Math.hypot(x - hx, y - hy) <= handleRadius * 1.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !placed) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        RectF rect = bounds();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Handles are tested before the body because they overlap the bitmap's corners.
                if (inEdit && onHandle(x, y, rect.left, rect.top)) {
                    mode = DELETE;
                } else if (inEdit && onHandle(x, y, rect.right, rect.bottom)) {
                    mode = SCALE;
                } else if (rect.contains(x, y)) {
                    mode = MOVE;
                    // A touch on a sticker not in edit mode asks the listener to make it the
                    // edited one, and the same touch still moves it.
                    if (!inEdit && operationListener != null) {
                        operationListener.onEdit(this);
                    }
                } else {
                    mode = NONE;
                    // Returning false leaves this gesture to the views below; no further events of
                    // it arrive here.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) {
                    centerX += x - lastX;
                    centerY += y - lastY;
                } else if (mode == SCALE) {
                    // Scales by how far the handle moved from the centre; the longer side stays at
                    // least four handle radii.
                    double from = Math.hypot(lastX - centerX, lastY - centerY);
                    // Guards the division when the previous point was exactly on the centre.
                    if (from > 0) {
                        // For example, handleRadius 36 px (12dp at density 3) and a 600 px wide
                        // bitmap give minScale 0.24, so the longer side stays at least 144 px.
                        float minScale = 4 * handleRadius / Math.max(bitmap.getWidth(), bitmap.getHeight());
                        scale = Math.max(minScale, (float) (scale * Math.hypot(x - centerX, y - centerY) / from));
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A tap that starts and ends on the delete handle removes the sticker.
                if (mode == DELETE && onHandle(x, y, rect.left, rect.top) && operationListener != null) {
                    operationListener.onDelete();
                }
                mode = NONE;
                break;
            // A cancel ends the gesture without deleting.
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
        }
        // Stored for every event, so each move is a delta from the previous point; ACTION_DOWN
        // sets the starting point.
        lastX = x;
        lastY = y;
        return true;
    }
}
