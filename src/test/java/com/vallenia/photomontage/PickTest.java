/*
 * Exercises the home screen's camera, gallery and My Work buttons through permission prompts and
 * picker results, up to the launch of the crop screen. It asserts on the intents SplashActivity
 * starts for a result. The next helpers skip the permission-request activity that Robolectric
 * records, so each assertion sees only the app's own intents; PixelEffectTest reuses them. Storage
 * is granted with TestSupport.grantStorage before the call whose outcome depends on it, and
 * FileProvider's static root cache is emptied before every test.
 */
package com.vallenia.photomontage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import com.vallenia.photomontage.util.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/** Jobs 3 and 4: camera and gallery picks from the home screen up to the crop screen. */
@RunWith(RobolectricTestRunner.class)
public class PickTest {
    /**
     * The order WRITE then READ matters, since the first-time request is asserted as this exact
     * array.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE, READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    /** FileProvider caches its roots statically, and each test has its own temporary folders. */
    @Before
    public void freshProviderRoots() {
        // Emptying the map through reflection makes FileProvider rebuild its roots from the
        // current test's directories on the next lookup.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Runs the home screen through create, start and resume, and returns the live activity.
     */
    static SplashActivity home() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** The next activity started for a result, past the system's permission screen. */
    static IntentForResult next(Activity activity) {
        // Drains the recorded results until a non-permission intent appears; it returns null when
        // nothing else was started, which tests use to prove nothing opened.
        IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction()));
        return started;
    }

    /**
     * Checks both the target screen and the request code, then hands back the intent for further
     * checks or for delivering a result.
     */
    static Intent next(Activity activity, Class<?> screen, int requestCode) {
        IntentForResult started = next(activity);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** Picks the file from the gallery (storage granted) and returns the crop intent. */
    static Intent pickFromGallery(SplashActivity home, File image) {
        home.findViewById(R.id.img_gallery).performClick();
        IntentForResult pick = next(home);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(292, pick.requestCode);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        return next(home, CropImageActivity.class, 393);
    }

    private static Intent capture(SplashActivity home) {
        IntentForResult capture = next(home);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(191, capture.requestCode);
        return capture.intent;
    }

    /** Job 3: permission asked, then capture into a FileProvider Uri, then the crop screen. */
    @Test
    public void cameraPickOpensCrop() throws Exception {
        SplashActivity home = home();
        home.findViewById(R.id.img_camera).performClick();
        // Without storage permission the click only requests it, so next(home) finds no camera
        // intent yet.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(AppConstants.REQUEST_PERMISSION_CAMERA, asked.requestCode);
        assertNull(next(home));

        TestSupport.grantStorage();
        // 0 is PERMISSION_GRANTED for both entries, so the app continues straight to the capture.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        Intent capture = capture(home);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri must come from the app's own FileProvider authority, packageName +
        // ".provider".
        assertEquals(app.getPackageName() + ".provider", output.getAuthority());
        // A 30x20 red PNG is written through the content resolver into the Uri, playing the
        // camera's part.
        Bitmap photo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result data is null, so the app has to find the photo at the Uri it handed to the
        // camera.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        // image_uri holds a file path that decodes directly; a width of 30 and a red pixel prove
        // it is the file just written.
        Bitmap taken = BitmapFactory.decodeFile(next(home, CropImageActivity.class, 393).getStringExtra("image_uri"));
        assertEquals(30, taken.getWidth());
        assertEquals(Color.RED, taken.getPixel(5, 5));
    }

    /** Job 4: ACTION_GET_CONTENT, the picked file Uri resolved to its path, then the crop screen. */
    @Test
    public void galleryPickOpensCrop() throws Exception {
        TestSupport.grantStorage();
        File image = TestSupport.writePng(new File(app.getFilesDir(), "picked.png"), 20, 20, Color.BLUE);
        // The crop intent's path must equal the picked file's own path, proving the file Uri was
        // resolved.
        assertEquals(image.getPath(), pickFromGallery(home(), image).getStringExtra("image_uri"));
    }

    /** Rules: permission branches (first time, rationale, the app's own dialog), denial, cancel, a missing photo and an unresolved pick. */
    @Test
    public void permissionBranchesAndMissingPicture() throws Exception {
        SplashActivity home = home();
        home.findViewById(R.id.img_gallery).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(AppConstants.REQUEST_PERMISSION_GALLERY, asked.requestCode);
        assertArrayEquals(new String[]{WRITE, READ}, asked.requestedPermissions);
        // -1 is PERMISSION_DENIED for both, and a denial must open nothing.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        assertNull(next(home));

        // With a rationale pending for READ only, the camera click asks again for READ alone.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        home.findViewById(R.id.img_camera).performClick();
        assertArrayEquals(new String[]{READ}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        // With WRITE now also flagged, My Work asks for WRITE alone under its own request code.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        home.findViewById(R.id.img_my_work).performClick();
        asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(AppConstants.REQUEST_PERMISSION_MY_WORK, asked.requestCode);
        assertArrayEquals(new String[]{WRITE}, asked.requestedPermissions);

        // With no rationale left after earlier asks, the camera click makes no new request (the
        // same object is still the last one) and shows the app's own dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, false);
        home.findViewById(R.id.img_camera).performClick();
        assertSame(asked, shadowOf(home).getLastRequestedPermission());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.run(50);
        IntentForResult settings = next(home);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertEquals(AppConstants.REQUEST_APP_SETTINGS, settings.requestCode);

        TestSupport.grantStorage();
        home.findViewById(R.id.img_camera).performClick();
        Intent capture = capture(home);
        // A cancelled capture opens no crop screen.
        shadowOf(home).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertNull(next(home));
        // Deleting the capture file before an OK result makes the app show the missing-picture
        // toast instead of opening the crop screen.
        app.getContentResolver().delete((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null);
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        assertNull(next(home));
        assertEquals(app.getString(R.string.Picture_not_exist_in_memory_card), ShadowToast.getTextOfLatestToast());

        // a gallery pick whose Uri resolves to no path opens nothing, not the picture picked before
        pickFromGallery(home, TestSupport.writePng(new File(app.getFilesDir(), "picked.png"), 20, 20, Color.BLUE));
        // Reset so that the toast checked below can only come from the unresolved pick.
        ShadowToast.reset();
        home.findViewById(R.id.img_gallery).performClick();
        // A content Uri from another authority resolves to no file path here.
        shadowOf(home).receiveResult(next(home).intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.documents/document/1")));
        assertNull(next(home));
        assertEquals(app.getString(R.string.Picture_not_exist_in_memory_card), ShadowToast.getTextOfLatestToast());
    }
}
