/*
 * Tests PixelEffectActivity, which takes a cropped image path, fits the image into its frame,
 * masks it with a chosen style, sets a background colour and opacity, re-crops, and leaves through
 * a two-step back. Its style and sticker lists combine bundled assets with JSON stored under the
 * "meta_data" preference, the latter only while a network is active. Because the picture shows up
 * only after a delay, shownAfter polls the ImageView for a new bitmap. The re-crop path reuses
 * PickTest.next to catch the crop intent.
 */
package com.vallenia.photomontage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.modelsclass.PixelEffectData;
import com.vallenia.photomontage.util.ExitGuard;
import com.vallenia.photomontage.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/** Job 6: the pixel-effect editor. */
@RunWith(RobolectricTestRunner.class)
public class PixelEffectTest {
    /**
     * One pixel_effects entry pointing at a bundled asset, which raises the style list from four
     * asset entries to five.
     */
    private static final String ONE_STYLE = "{\"pixel_effects\":[{\"frame_mode\":\"DST_OUT\",\"frame_name\":\"More\",\"image_url\":\"assets://effects/effect_4.png\"}]}";
    private final Application app = RuntimeEnvironment.getApplication();

    static File png(String name, int width, int height, int color) throws Exception {
        return TestSupport.writePng(new File(RuntimeEnvironment.getApplication().getFilesDir(), name), width, height, color);
    }

    /**
     * Both extras name the same file, so the editor starts with a source that has already been
     * cropped.
     */
    static PixelEffectActivity editor(File cropped) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PixelEffectActivity.class)
                .putExtra("image_path", cropped.getPath()).putExtra("cropp_path", cropped.getPath());
        return Robolectric.buildActivity(PixelEffectActivity.class, intent).setup().get();
    }

    /** The bitmap the editor shows once it changes from the given one (bounded wait). */
    static Bitmap shownAfter(Activity editor, Bitmap before) {
        ImageView image = (ImageView) editor.findViewById(R.id.img_pixel_effect);
        for (int i = 0; i < 60; i++) {
            // Compares bitmaps by identity, so passing null accepts the first bitmap shown.
            if (image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != before) {
                return ((BitmapDrawable) image.getDrawable()).getBitmap();
            }
            TestSupport.run(100);
        }
        throw new AssertionError("image not shown");
    }

    /**
     * Counts the adapter's items rather than the laid-out children, so off-screen entries count
     * too.
     */
    private static int count(Activity activity, int list) {
        return ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount();
    }

    /** Job 6: fit, styles, mask, colour, opacity, re-crop and the two-step back. */
    @Test
    public void pixelEffectEditor() throws Exception {
        TestSupport.grantStorage();
        Prefs.putString(app, "meta_data", ONE_STYLE);
        File cropped = png("cropped.png", 100, 200, Color.GREEN);
        PixelEffectActivity editor = editor(cropped);
        int frameHeight = editor.findViewById(R.id.frm_pixel_effect).getHeight();
        Bitmap base = shownAfter(editor, null);
        // A 100x200 source is height-bound in the frame, so the fitted height equals the frame's
        // and the width is half of it.
        assertEquals(frameHeight, base.getHeight());
        assertEquals(frameHeight / 2, base.getWidth());
        // The four asset styles plus the one from ONE_STYLE.
        assertEquals(5, count(editor, R.id.list_pixel_style));

        editor.findViewById(R.id.img_color_style).performClick();
        // Choosing a colour before any style only shows a toast.
        assertEquals(app.getString(R.string.please_applay_pixel_effect_style), ShadowToast.getTextOfLatestToast());

        editor.findViewById(R.id.img_pixel_style).performClick();
        // Lets the drawer lay out its list, so the first child exists to be clicked.
        TestSupport.run(100);
        ((RecyclerView) editor.findViewById(R.id.list_pixel_style)).getChildAt(0).performClick();
        Bitmap masked = shownAfter(editor, base);
        Bitmap mask;
        try (InputStream in = app.getAssets().open("effects/effect_1.png")) {
            // The same asset is scaled to the base size without filtering, so its pixel alphas
            // line up with the masked bitmap.
            mask = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in), base.getWidth(), base.getHeight(), false);
        }
        // Along row 0, clear ends as the last x with alpha 0 and solid as the last x with a
        // nonzero alpha; the asserts show the first style keeps the image only where its mask is
        // opaque.
        int clear = 0, solid = 0;
        for (int x = 0; x < mask.getWidth(); x++) {
            clear = Color.alpha(mask.getPixel(x, 0)) == 0 ? x : clear;
            solid = Color.alpha(mask.getPixel(x, 0)) == 0 ? solid : x;
        }
        assertEquals(Color.TRANSPARENT, masked.getPixel(clear, 0));
        assertEquals(Color.GREEN, masked.getPixel(solid, 0));

        ImageView image = (ImageView) editor.findViewById(R.id.img_pixel_effect);
        editor.findViewById(R.id.img_opacity).performClick();
        ((SeekBar) editor.findViewById(R.id.opacity_seekbar)).setProgress(100);
        // At progress 100 the background's alpha reads 175.
        assertEquals(175, image.getBackground().getAlpha());

        editor.findViewById(R.id.img_color_style).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof AlertDialog && picker.isShowing());
        TestSupport.run(100);
        View wheel = ((ViewGroup) picker.findViewById(R.id.custom)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Touches the wheel at its right edge, halfway down, just inside the padding; after
        // confirming, the background is red at alpha 175, so the earlier opacity carries over into
        // the picked colour.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth() - wheel.getPaddingRight(), wheel.getHeight() / 2f, 0));
        ((AlertDialog) picker).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.run(100);
        assertEquals(Color.argb(175, 255, 0, 0), ((ColorDrawable) image.getBackground()).getColor());

        editor.findViewById(R.id.img_crop_photo).performClick();
        Intent crop = PickTest.next(editor, CropImageActivity.class, 393);
        // The crop screen receives the current cropped file, not an unrelated path.
        assertEquals(cropped.getPath(), crop.getStringExtra("image_uri"));
        File recropped = png("recropped.png", 100, 100, Color.BLUE);
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("image_path", cropped.getPath()).putExtra("cropp_path", recropped.getPath()));
        // The editor then shows the re-cropped blue image returned under cropp_path.
        assertEquals(Color.BLUE, shownAfter(editor, masked).getPixel(5, 5));

        editor.findViewById(R.id.img_pixel_style).performClick();
        // With the style drawer open, the first back only hides the drawer.
        editor.onBackPressed();
        assertEquals(View.GONE, editor.findViewById(R.id.pixel_style_drawer).getVisibility());
        // After ExitGuard.arm(0), one back shows exit_msg without finishing, and the next one
        // finishes with RESULT_OK.
        ExitGuard.arm(0);
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        assertEquals(app.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    /** Rule: the fit keeps the aspect ratio inside the frame, portrait and landscape, either side bounding. */
    @Test
    public void fitArithmetic() throws Exception {
        TestSupport.grantStorage();
        // For example, 100x200 in a 400x300 frame is height-bound: 300/200 = 1.5, giving 150x300;
        // and 200x100 in 300x400 is width-bound: 300/200 = 1.5, giving 300x150.
        int[][] cases = {
                // source w, h, frame w, h, fitted w, h
                {100, 200, 400, 300, 150, 300},
                {100, 200, 100, 400, 100, 200},
                {200, 100, 300, 400, 300, 150},
                {200, 100, 300, 100, 200, 100}};
        PixelEffectActivity editor = null;
        int source = 0;
        for (int[] c : cases) {
            // A new editor is built only when the source width changes, so two editors cover the
            // four cases.
            if (c[0] != source) {
                source = c[0];
                editor = editor(png("fit" + c[0] + ".png", c[0], c[1], Color.GREEN));
                shownAfter(editor, null);
            }
            // Lays the frame out at the case's size directly, since fitToFrame reads the frame's
            // current dimensions.
            editor.findViewById(R.id.frm_pixel_effect).layout(0, 0, c[2], c[3]);
            Bitmap fitted = editor.fitToFrame();
            assertEquals(c[4], fitted.getWidth());
            assertEquals(c[5], fitted.getHeight());
        }
    }

    /** Rule: DST_IN keeps the image where the style is opaque; any other mode (or none) where it is clear; a style before the fit is dropped. */
    @Test
    public void dstInVersusOtherModes() throws Exception {
        TestSupport.grantStorage();
        PixelEffectActivity editor = editor(png("square.png", 100, 100, Color.GREEN));
        // A 2x1 mask with a clear left pixel and an opaque black right pixel; scaled over the
        // image, it splits it into left and right halves.
        Bitmap mask = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        mask.setPixel(1, 0, Color.BLACK);
        // A style applied before any fitted image exists is dropped, so the base below is still
        // green on the right.
        editor.applyPixelEffect(mask, new PixelEffectData());
        Bitmap base = shownAfter(editor, null);
        // Samples at a quarter and three quarters of the width, well inside each half of the
        // scaled mask.
        int left = base.getWidth() / 4, right = base.getWidth() * 3 / 4, y = base.getHeight() / 2;
        assertEquals(Color.GREEN, base.getPixel(right, y));
        // A null mode and SRC_OVER must both behave like DST_OUT.
        for (String mode : new String[]{"DST_IN", "DST_OUT", null, "SRC_OVER"}) {
            PixelEffectData style = new PixelEffectData();
            style.frame_mode = mode;
            editor.applyPixelEffect(mask, style);
            Bitmap shown = shownAfter(editor, null);
            boolean in = "DST_IN".equals(mode);
            assertEquals(in ? Color.TRANSPARENT : Color.GREEN, shown.getPixel(left, y));
            assertEquals(in ? Color.GREEN : Color.TRANSPARENT, shown.getPixel(right, y));
        }
    }

    /** Rule: styles and stickers are the assets' lists, plus meta_data's only when online, present and well-formed. */
    @Test
    public void metaDataMerges() throws Exception {
        File cropped = png("merge.png", 10, 10, Color.GREEN);
        String both = "{\"pixel_effects\":[{\"frame_mode\":\"DST_IN\",\"image_url\":\"assets://effects/effect_2.png\"}],"
                + "\"stickers\":[\"assets://stickers/sticker_2.png\",\"assets://stickers/sticker_3.png\"]}";
        // Each case gives the meta_data value, the expected style count and the expected sticker
        // count; the empty and truncated values both leave the four asset entries in each list.
        Object[][] cases = {
                {"", 4, 4},
                {ONE_STYLE, 5, 4},
                {"{\"stickers\":[\"assets://stickers/sticker_2.png\"]}", 4, 5},
                {both, 5, 6},
                {"{\"pixel_effects\":[", 4, 4}};
        for (Object[] c : cases) {
            Prefs.putString(app, "meta_data", (String) c[0]);
            PixelEffectActivity editor = editor(cropped);
            assertEquals(c[1], count(editor, R.id.list_pixel_style));
            assertEquals(c[2], count(editor, R.id.list_sticker));
        }
        Prefs.putString(app, "meta_data", both);
        // With no active network, even valid meta_data adds nothing to either list.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PixelEffectActivity offline = editor(cropped);
        assertEquals(4, count(offline, R.id.list_pixel_style));
        assertEquals(4, count(offline, R.id.list_sticker));
    }
}
