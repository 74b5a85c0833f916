/*
 * Tests the crop screen with a 60x40 image whose left half is red and right half blue, so rotation
 * and cropping can be read off single pixels. PickTest supplies the home screen, the pick request
 * that opens CropImageActivity, and lookups of started activities. The first test loads the image,
 * rotates it, presses Done and feeds the result back to home. The second sends home broken,
 * cancelled and unpermitted results.
 */
package com.vallenia.photomontage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.vallenia.photomontage.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/** Job 5: the crop screen loads, rotates and square-crops the picked image, and home opens the editor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.AnsweringScanner.class)
public class CropTest {

    /** A 60x40 PNG, red on the left half and blue on the right. */
    private static File halves() throws Exception {
        // Column is i % 60: columns 0–29 are red and 30–59 blue; for example, i = 95 is column 35,
        // which is blue.
        int[] pixels = new int[60 * 40];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 60 < 30 ? Color.RED : Color.BLUE;
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "halves.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Returns the bitmap shown after the click; assumes the view holds a BitmapDrawable.
     */
    private static Bitmap click(CropImageActivity crop, int id) {
        crop.findViewById(id).performClick();
        return ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.cropImageView)).getDrawable()).getBitmap();
    }

    /** Job 5: load, rotate both ways, Done returns both paths and home opens PixelEffectActivity (9824). */
    @Test
    public void cropRotatesAndReturnsBothPaths() throws Exception {
        TestSupport.grantStorage();
        File image = halves();
        SplashActivity home = PickTest.home();
        Intent request = PickTest.pickFromGallery(home, image);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        ImageView view = (ImageView) crop.findViewById(R.id.cropImageView);
        // The image loads asynchronously, so this polls up to 40 times until a drawable appears.
        for (int i = 0; i < 40 && view.getDrawable() == null; i++) {
            TestSupport.run(100);
        }
        // Clockwise turns 60x40 into 40x60 and moves the red left half to the top, so pixel (20,5)
        // is red.
        Bitmap clockwise = click(crop, R.id.img_rotate_clockwise);
        assertEquals(40, clockwise.getWidth());
        assertEquals(Color.RED, clockwise.getPixel(20, 5));
        // Counter-clockwise undoes it: the width is 60 again and (5,20), on the left, is red.
        Bitmap back = click(crop, R.id.img_rotate_counter_clockwise);
        assertEquals(60, back.getWidth());
        assertEquals(Color.RED, back.getPixel(5, 20));
        // A second counter-clockwise puts red at the bottom, so its top pixel is blue, the same as
        // the clockwise image's bottom pixel at (20,55).
        Bitmap counter = click(crop, R.id.img_rotate_counter_clockwise);
        assertEquals(40, counter.getWidth());
        assertNotEquals(clockwise.getPixel(20, 5), counter.getPixel(20, 5));
        assertEquals(clockwise.getPixel(20, 55), counter.getPixel(20, 5));
        // This restores the original 60x40 orientation before cropping.
        click(crop, R.id.img_rotate_clockwise);

        crop.findViewById(R.id.img_crop_done).performClick();
        for (int i = 0; i < 40 && !crop.isFinishing(); i++) {
            TestSupport.run(100);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        assertEquals(image.getPath(), result.getStringExtra("image_path"));
        File cropped = new File(result.getStringExtra("cropp_path"));
        assertEquals(crop.getFilesDir(), cropped.getParentFile());
        Bitmap square = BitmapFactory.decodeFile(cropped.getPath());
        // The square is 40x40, the shorter side of 60x40, and it still spans both halves: column 5
        // is red and column 35 is blue.
        assertEquals(40, square.getHeight());
        assertEquals(40, square.getWidth());
        assertEquals(Color.RED, square.getPixel(5, 20));
        assertEquals(Color.BLUE, square.getPixel(35, 20));

        // Feeding the result back to home must start PixelEffectActivity with request code 9824
        // and both paths.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, result);
        Intent editor = PickTest.next(home, PixelEffectActivity.class, 9824);
        assertEquals(image.getPath(), editor.getStringExtra("image_path"));
        assertEquals(cropped.getPath(), editor.getStringExtra("cropp_path"));
    }

    /** Rules: a crop result missing or emptying a path, or cancelled, opens nothing; lost permission asks again; no image closes. */
    @Test
    public void cropResultNeedsBothPaths() throws Exception {
        TestSupport.grantStorage();
        SplashActivity home = PickTest.home();
        Intent request = PickTest.pickFromGallery(home, halves());
        Intent both = new Intent().putExtra("image_path", "/a.png").putExtra("cropp_path", "/b.png");
        // The results in turn lack cropp_path, lack image_path, have an empty cropp_path, or have
        // no extras; each must start nothing.
        Intent[] results = {new Intent().putExtra("image_path", "/a.png"), new Intent().putExtra("cropp_path", "/b.png"),
                new Intent(both).putExtra("cropp_path", ""), new Intent()};
        for (Intent result : results) {
            shadowOf(home).receiveResult(request, Activity.RESULT_OK, result);
            assertNull(PickTest.next(home));
        }
        shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, both);
        assertNull(PickTest.next(home));

        // Once storage permission is denied, a valid result asks for permission with
        // REQUEST_PERMISSION_PIXEL_EFFECT instead of opening the editor.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, both);
        assertNull(PickTest.next(home));
        assertEquals(AppConstants.REQUEST_PERMISSION_PIXEL_EFFECT, shadowOf(home).getLastRequestedPermission().requestCode);
        // A crop screen started without an image finishes at once.
        assertTrue(Robolectric.buildActivity(CropImageActivity.class).setup().get().isFinishing());
    }
}
