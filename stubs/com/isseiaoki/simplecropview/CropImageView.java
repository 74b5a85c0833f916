// Stand-in for the simplecropview CropImageView (not served on Maven Central): loads an image from
// a Uri, rotates it and cuts the largest centred square.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.vallenia.photomontage.callback.LoadCallback;

import java.io.InputStream;

/**
 * Shows the loaded bitmap with a square crop frame over it: the largest centred square of the
 * current (rotated) bitmap. Handles and the guide grid follow their ShowMode; SHOW_ON_TOUCH draws
 * them only while the view is touched.
 */
public class CropImageView extends ImageView {
    public enum CropMode {
        SQUARE
    }

    public enum ShowMode {
        SHOW_ALWAYS, SHOW_ON_TOUCH
    }

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(-90);

        final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile Bitmap bitmap;
    private CropMode cropMode = CropMode.SQUARE;
    private ShowMode handleShowMode = ShowMode.SHOW_ALWAYS, guideShowMode = ShowMode.SHOW_ALWAYS;
    private boolean touching;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setCropMode(CropMode cropMode) {
        this.cropMode = cropMode;
    }

    public void setHandleShowMode(ShowMode mode) {
        handleShowMode = mode;
        invalidate();
    }

    public void setGuideShowMode(ShowMode mode) {
        guideShowMode = mode;
        invalidate();
    }

    /**
     * Decodes the Uri through the ContentResolver off the main thread, then on the main thread
     * shows it and calls onSuccess, or calls onError when it could not be decoded.
     */
    public void startLoad(final Uri uri, final LoadCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap decoded = null;
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    decoded = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e("CropImageView", "load " + uri, e);
                }
                final Bitmap loaded = decoded;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded == null) {
                            callback.onError();
                        } else {
                            setBitmap(loaded);
                            callback.onSuccess();
                        }
                    }
                });
            }
        }).start();
    }

    /** ROTATE_90D turns the image 90 degrees clockwise, ROTATE_M90D counter-clockwise. */
    public void rotateImage(RotateDegrees degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.degrees);
        setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /** The crop square cut from the full-resolution bitmap, or null when nothing is loaded. */
    public Bitmap getCroppedBitmap() {
        Bitmap source = bitmap;
        if (source == null) {
            return null;
        }
        // Always the largest centred square, e.g. 4000x3000 gives a 3000 square from x=500; the
        // library crops wherever the user moved or resized the frame.
        int side = Math.min(source.getWidth(), source.getHeight());
        return Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getDrawable() == null) {
            return;
        }
        // The drawable's bounds mapped to the screen give the shown image; the frame is its
        // centred square.
        RectF image = new RectF(getDrawable().getBounds());
        getImageMatrix().mapRect(image);
        image.offset(getPaddingLeft(), getPaddingTop());
        float half = Math.min(image.width(), image.height()) / 2;
        RectF frame = new RectF(image.centerX() - half, image.centerY() - half, image.centerX() + half, image.centerY() + half);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(frame, paint);
        if (visible(guideShowMode)) {
            for (int i = 1; i < 3; i++) {
                float x = frame.left + frame.width() * i / 3;
                float y = frame.top + frame.height() * i / 3;
                canvas.drawLine(x, frame.top, x, frame.bottom, paint);
                canvas.drawLine(frame.left, y, frame.right, y, paint);
            }
        }
        if (visible(handleShowMode)) {
            paint.setStyle(Paint.Style.FILL);
            float radius = 4 * paint.getStrokeWidth();
            canvas.drawCircle(frame.left, frame.top, radius, paint);
            canvas.drawCircle(frame.right, frame.top, radius, paint);
            canvas.drawCircle(frame.left, frame.bottom, radius, paint);
            canvas.drawCircle(frame.right, frame.bottom, radius, paint);
        }
    }

    private boolean visible(ShowMode mode) {
        return mode == ShowMode.SHOW_ALWAYS || touching;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Touches only toggle handle and guide visibility; the frame cannot be moved or resized as
        // in the library.
        touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        invalidate();
        return true;
    }
}
