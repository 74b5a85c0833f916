/*
 * Exercises stickers in the pixel-effect editor only through touches and through what is drawn.
 * handle finds the selection handles by their exact colours, red and blue, on a rendered copy of
 * the sticker layer, and drag sends down, move and up events to the editor frame. The first test
 * adds a sticker from the drawer. The second adds two bitmaps through addStickerView and checks
 * selection, deletion and the size floor from where the handles sit.
 */
package com.vallenia.photomontage;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vallenia.photomontage.sticker.StickerView;
import com.vallenia.photomontage.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/** Job 7: stickers in the pixel-effect editor. */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants storage, opens the editor on a 300×300 green PNG and waits through
     * PixelEffectTest.shownAfter before any touch.
     */
    private PixelEffectActivity editor() throws Exception {
        TestSupport.grantStorage();
        PixelEffectActivity editor = PixelEffectTest.editor(PixelEffectTest.png("base.png", 300, 300, Color.GREEN));
        PixelEffectTest.shownAfter(editor, null);
        return editor;
    }

    /** The centre of the layer's pixels of exactly this colour (a handle), or null when none is drawn. */
    private static float[] handle(View layer, int color) {
        // The layer is drawn into a fresh ARGB_8888 bitmap of its own size, and exact equality
        // skips blended edge pixels. Red pixels at (10,20), (11,20), (10,21) and (11,21) give
        // (10.5, 20.5).
        Bitmap bitmap = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(bitmap));
        float x = 0, y = 0, n = 0;
        for (int i = 0; i < bitmap.getWidth(); i++) {
            for (int j = 0; j < bitmap.getHeight(); j++) {
                if (bitmap.getPixel(i, j) == color) {
                    x += i;
                    y += j;
                    n++;
                }
            }
        }
        return n == 0 ? null : new float[]{x / n, y / n};
    }

    private static void touch(View frame, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and meta state is 0; dispatchTouchEvent lets the
        // frame's own touch routing decide which view gets the event.
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * When the start and end points are equal, this is a tap.
     */
    private static void drag(View frame, float x, float y, float toX, float toY) {
        touch(frame, MotionEvent.ACTION_DOWN, x, y);
        touch(frame, MotionEvent.ACTION_MOVE, toX, toY);
        touch(frame, MotionEvent.ACTION_UP, toX, toY);
    }

    /** Job 7: the drawer lists the stickers; a tap adds one selected; frame touch deselects; move, scale, delete. */
    @Test
    public void stickerAddedMovedScaledDeleted() throws Exception {
        // Seeds meta_data with one sticker asset before the editor opens; the drawer is then
        // expected to hold 5 entries.
        Prefs.putString(app, "meta_data", "{\"stickers\":[\"assets://stickers/sticker_2.png\"]}");
        PixelEffectActivity editor = editor();
        editor.findViewById(R.id.img_sticker).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.sticker_drawer).getVisibility());
        TestSupport.run(100);
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.list_sticker);
        assertEquals(5, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        ViewGroup layer = (ViewGroup) editor.findViewById(R.id.frm_sticker);
        // The sticker view appears only after its image loads, so this waits up to 40 rounds of
        // 100 ms, then one more round so that it draws.
        for (int i = 0; i < 40 && layer.getChildCount() == 0; i++) {
            TestSupport.run(100);
        }
        TestSupport.run(100);
        assertTrue(layer.getChildAt(0) instanceof StickerView);
        float[] selected = handle(layer, Color.RED);
        assertNotNull(selected);

        View frame = editor.findViewById(R.id.frm_pixel_effect);
        // A tap at (2, 2), far from the centred sticker, must clear the selection and its red
        // handle.
        drag(frame, 2, 2, 2, 2);
        assertNull(handle(layer, Color.RED));

        float cx = layer.getWidth() / 2f, cy = layer.getHeight() / 2f;
        // Dragging from the centre by (20, 10) must shift the red handle's centroid by the same
        // amount, within 1 px.
        drag(frame, cx, cy, cx + 20, cy + 10);
        float[] moved = handle(layer, Color.RED);
        assertEquals(selected[0] + 20, moved[0], 1);
        assertEquals(selected[1] + 10, moved[1], 1);

        float[] grip = handle(layer, Color.BLUE);
        drag(frame, grip[0], grip[1], grip[0] + 30, grip[1] + 30);
        float[] scaled = handle(layer, Color.RED);
        // Dragging the blue grip 30 px each way must widen the horizontal gap between the blue and
        // red handles by more than 40 px.
        assertTrue(handle(layer, Color.BLUE)[0] - scaled[0] > grip[0] - moved[0] + 40);

        // A tap on the selected sticker's red handle deletes it.
        drag(frame, scaled[0], scaled[1], scaled[0], scaled[1]);
        assertEquals(0, layer.getChildCount());
    }

    /** Rules: one sticker in edit at a time, a tap selects before it deletes, delete removes only its own, the scale floor, tools deselect. */
    @Test
    public void stickerOperations() throws Exception {
        PixelEffectActivity editor = editor();
        ViewGroup layer = (ViewGroup) editor.findViewById(R.id.frm_sticker);
        View frame = editor.findViewById(R.id.frm_pixel_effect);
        Bitmap big = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.CYAN);
        Bitmap small = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        small.eraseColor(Color.MAGENTA);
        // Both are added centred and the last one added is selected, so the red handle belongs to
        // the 40 px small one, at cx - 20.
        editor.addStickerView(big);
        editor.addStickerView(small);
        TestSupport.run(100);
        View second = layer.getChildAt(1);
        float cx = layer.getWidth() / 2f, cy = layer.getHeight() / 2f;
        assertEquals(cx - 20, handle(layer, Color.RED)[0], 1);

        // cx - 40 lies inside the 100 px big sticker (cx - 50 to cx + 50) but outside the small
        // one, so the tap selects the big one and its handle sits at cx - 50. The next tap, on
        // that handle, deletes only the big sticker.
        drag(frame, cx - 40, cy, cx - 40, cy);
        assertEquals(cx - 50, handle(layer, Color.RED)[0], 1);
        drag(frame, cx - 50, cy - 50, cx - 50, cy - 50);
        assertEquals(1, layer.getChildCount());
        assertSame(second, layer.getChildAt(0));
        assertNull(handle(layer, Color.RED));

        // A tap on the unselected small sticker's corner only selects it, and nothing is deleted.
        drag(frame, cx - 20, cy - 20, cx - 20, cy - 20);
        assertEquals(1, layer.getChildCount());
        assertEquals(cx - 20, handle(layer, Color.RED)[0], 1);

        // Dragging the small sticker's bottom-right corner almost to the centre would shrink it
        // below the floor. The side is held at 4 × 12 × density px, which is 48 px at density 1
        // and 96 px at density 2, within 2 px.
        drag(frame, cx + 20, cy + 20, cx + 1, cy + 1);
        float side = 4 * 12 * app.getResources().getDisplayMetrics().density;
        assertEquals(side, handle(layer, Color.BLUE)[0] - handle(layer, Color.RED)[0], 2);

        // Choosing the pixel-style tool clears the sticker selection.
        editor.findViewById(R.id.img_pixel_style).performClick();
        assertNull(handle(layer, Color.RED));
    }
}
