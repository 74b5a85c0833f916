/*
 * Drives the editor, the share screen and the saved-images gallery end to end under Robolectric,
 * checking the saved PNG on disk, the share chooser intent and the grid contents. Robolectric
 * never launches a started activity, so each step captures the pending intent through save, tap or
 * next. It then builds the next activity from that intent with share or Robolectric.buildActivity,
 * and hands results back with receiveResult. The folder savedDir names is the one the tests expect
 * the editor to write into and the gallery to list, and setUp pins it under external storage
 * before every test. TestSupport.run lets queued main-looper work and background loads finish
 * between steps.
 */
package com.vallenia.photomontage;

import static com.vallenia.photomontage.AddTextTest.idle;
import static com.vallenia.photomontage.AddTextTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.vallenia.photomontage.util.AppConstants;
import com.vallenia.photomontage.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/** Jobs 9 and 10: Save, the share screen and my work. */
@RunWith(RobolectricTestRunner.class)
public class SaveShareTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** As on a device, Pictures lies in external storage (the FileProvider's external-path root, cached per process). */
    @Before
    public void setUp() {
        // Granted first, so the editor's save and the gallery's listing can reach storage in every
        // test.
        TestSupport.grantStorage();
        // savedDir is resolved against the current external root, and its grandparent is that
        // root, so this fixes the root at the place where Pictures/app_name already resolves
        // before any file is written.
        ShadowEnvironment.setExternalStorageDirectory(savedDir().getParentFile().getParentFile().toPath());
        // The cache lives as long as the process, not one test, so emptying it makes FileProvider
        // build its paths again from the root set above.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
        // Seeds a loopback server URL in prefs before any activity of the test starts.
        Prefs.putString(app, "config_server_url", "http://127.0.0.1:9/");
    }

    /**
     * Pictures/<app_name string>; this only names the folder and does not create it.
     */
    private File savedDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.app_name));
    }

    /**
     * Polls up to 100 rounds of TestSupport.run(50), each one 50 ms of main-looper time plus a 10
     * ms real pause, until a start-for-result is pending. That allows about 5 s of looper time
     * before next checks it against ShareImageActivity and request code 666.
     */
    private static ShadowActivity.IntentForResult save(PixelEffectActivity editor) {
        editor.findViewById(R.id.img_save).performClick();
        for (int i = 0; i < 100 && shadowOf(editor).peekNextStartedActivityForResult() == null; i++) {
            TestSupport.run(50);
        }
        return next(editor, 666, ShareImageActivity.class);
    }

    /**
     * Clicks the cell with a null view, and position also serves as the item id; the gallery must
     * answer by starting ShareImageActivity for request code 666.
     */
    private static Intent tap(MyGallaryActivity gallery, int position) {
        ((GridView) gallery.findViewById(R.id.gridview)).performItemClick(null, position, position);
        return next(gallery, 666, ShareImageActivity.class).intent;
    }

    private ShareImageActivity share(Intent intent) {
        // setup() runs create, start and resume, so the screen has read its extras by the time it
        // is returned.
        return Robolectric.buildActivity(ShareImageActivity.class, intent).setup().get();
    }

    private MyGallaryActivity gallery() {
        MyGallaryActivity gallery = Robolectric.buildActivity(MyGallaryActivity.class).setup().get();
        // Lets the gallery's listing settle before items reads the adapter.
        idle();
        return gallery;
    }

    private static List<Object> items(Activity gallery) {
        // Copies the adapter's items in order; the tests compare them with file paths as strings.
        ListAdapter adapter = ((GridView) gallery.findViewById(R.id.gridview)).getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    /** Job 9 and 10: Save writes the frame with its stickers, the share screen shows and shares it, my work lists it. */
    @Test
    public void savedImageIsSharedAndListedInMyWork() throws Exception {
        PixelEffectActivity editor = AddTextTest.editor(app);
        ImageView image = (ImageView) editor.findViewById(R.id.img_pixel_effect);
        // The editor's photo arrives asynchronously, so up to 100 rounds of 50 ms are allowed for
        // the drawable to appear before text is added.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            TestSupport.run(50);
        }
        // A 40×40 solid red PNG is returned as the text result, so its pixels can be found again
        // in the saved image.
        File text = TestSupport.writePng(new File(app.getFilesDir(), "Text_1.png"), 40, 40, Color.RED);
        editor.findViewById(R.id.img_add_text).performClick();
        Intent toText = next(editor, 444, AddTextActivity.class).intent;
        // Delivers RESULT_OK with text_path for the AddTextActivity start; the 800 ms that follow
        // let the text bitmap load and attach.
        shadowOf(editor).receiveResult(toText, Activity.RESULT_OK, new Intent().putExtra("text_path", text.getPath()));
        TestSupport.run(800);
        ShadowActivity.IntentForResult toShare = save(editor);
        assertTrue(toShare.intent.getBooleanExtra("from_main", false));
        File saved = new File(toShare.intent.getStringExtra("image_uri"));
        // The expected name comes from the editor's private saveFileName field, read by
        // reflection.
        assertEquals(new File(savedDir(), ReflectionHelpers.getField(editor, "saveFileName") + ".png"), saved);
        // Robolectric's scanner shadow records every scanned path, and the saved file must be
        // among them.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        Bitmap png = BitmapFactory.decodeFile(saved.getPath());
        // The PNG keeps the frame's on-screen width. The corner pixel (2, 2) must be blue while
        // the centre carries the red text bitmap, so the overlay is drawn into the file and not
        // kept only on screen.
        assertEquals(editor.findViewById(R.id.frm_pixel_effect).getWidth(), png.getWidth());
        assertEquals(Color.BLUE, png.getPixel(2, 2));
        assertEquals(Color.RED, png.getPixel(png.getWidth() / 2, png.getHeight() / 2));

        ShareImageActivity screen = share(toShare.intent);
        // sameAs compares size, config and every pixel, so the share screen shows exactly the
        // decoded file.
        assertTrue(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_share)).getDrawable()).getBitmap().sameAs(png));
        screen.findViewById(R.id.btn_share).performClick();
        // Pops the chooser the share button started; the SEND intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Without this read grant the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // A content URI under the package name plus ".provider", not a file path; reading it back
        // through the resolver proves it maps to the same file.
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertTrue(BitmapFactory.decodeStream(in).sameAs(png));
        }

        // My work is reached from the home screen, and the gallery is built from the intent it
        // started with AppConstants.REQUEST_MY_GALLERY.
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        home.findViewById(R.id.img_my_work).performClick();
        MyGallaryActivity gallery = Robolectric.buildActivity(MyGallaryActivity.class,
                next(home, AppConstants.REQUEST_MY_GALLERY, MyGallaryActivity.class).intent).setup().get();
        idle();
        // Exactly one item: the saved file's path.
        assertEquals(Arrays.<Object>asList(saved.getPath()), items(gallery));
        GridView grid = (GridView) gallery.findViewById(R.id.gridview);
        ImageView cell = null;
        // Grid children exist only after layout and the thumbnail arrives later, so the first cell
        // is looked up again in each of up to 100 rounds of 50 ms.
        for (int i = 0; i < 100 && (cell == null || cell.getDrawable() == null); i++) {
            TestSupport.run(50);
            cell = grid.getChildCount() == 0 ? null : (ImageView) grid.getChildAt(0).findViewById(R.id.imageview);
        }
        assertTrue(cell.getDrawable() != null);
    }

    /** Job 10: a tap opens the share screen; Delete removes the file and the grid reloads without it. */
    @Test
    public void deletedImageLeavesTheGrid() throws Exception {
        // Both 20×20 PNGs are written before the gallery is built, so its first listing already
        // holds them.
        File gone = TestSupport.writePng(new File(savedDir(), "a.png"), 20, 20, Color.RED);
        File kept = TestSupport.writePng(new File(savedDir(), "b.png"), 20, 20, Color.GREEN);
        MyGallaryActivity gallery = gallery();
        // The position is looked up, not assumed, because the test does not fix the listing order.
        int position = items(gallery).indexOf(gone.getPath());
        assertEquals(2, items(gallery).size());
        Intent toShare = tap(gallery, position);
        // The default of true makes this fail unless the gallery sends from_main as false.
        assertFalse(toShare.getBooleanExtra("from_main", true));
        assertEquals(gone.getPath(), toShare.getStringExtra("image_uri"));

        ShareImageActivity screen = share(toShare);
        screen.findViewById(R.id.btn_delete).performClick();
        assertFalse(gone.exists());
        // Deleting also hands the removed path to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(gone.getPath()));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("is_delete", false));
        // The result is routed back by hand. With is_delete true the gallery reloads without the
        // file and stays open, unlike the is_delete false case in shareResultsInBothCallers.
        shadowOf(gallery).receiveResult(toShare, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        idle();
        assertEquals(Arrays.<Object>asList(kept.getPath()), items(gallery));
        assertFalse(gallery.isFinishing());
    }

    /** Jobs 9 and 10 rule: Home (OK) closes the editor and the gallery, back (cancel) keeps them, is_delete false closes the gallery. */
    @Test
    public void shareResultsInBothCallers() throws Exception {
        PixelEffectActivity editor = AddTextTest.editor(app);
        // One saved image serves both share screens, which are built from the same intent.
        Intent intent = save(editor).intent;
        ShareImageActivity homed = share(intent);
        homed.findViewById(R.id.btn_home).performClick();
        assertTrue(homed.isFinishing());
        ShareImageActivity backed = share(intent);
        // Back gives RESULT_CANCELED and must leave the saved file in place.
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backed).getResultCode());
        assertTrue(new File(intent.getStringExtra("image_uri")).exists());

        // Each recorded result is replayed into the editor: the cancel first leaves it open, then
        // the Home result finishes it.
        shadowOf(editor).receiveResult(intent, shadowOf(backed).getResultCode(), shadowOf(backed).getResultIntent());
        assertFalse(editor.isFinishing());
        shadowOf(editor).receiveResult(intent, shadowOf(homed).getResultCode(), shadowOf(homed).getResultIntent());
        assertTrue(editor.isFinishing());

        // The gallery lists the image saved above, so position 0 exists.
        MyGallaryActivity gallery = gallery();
        intent = tap(gallery, 0);
        shadowOf(gallery).receiveResult(intent, shadowOf(backed).getResultCode(), shadowOf(backed).getResultIntent());
        assertFalse(gallery.isFinishing());
        shadowOf(gallery).receiveResult(intent, shadowOf(homed).getResultCode(), shadowOf(homed).getResultIntent());
        assertTrue(gallery.isFinishing());
        // A fresh gallery is needed because the previous one is finishing; a hand-made OK with
        // is_delete false closes it just as Home does.
        MyGallaryActivity kept = gallery();
        shadowOf(kept).receiveResult(tap(kept, 0), Activity.RESULT_OK, new Intent().putExtra("is_delete", false));
        assertTrue(kept.isFinishing());
    }

    /** Job 10 rule: a missing saved-images folder, or one with no images, gives an empty grid. */
    @Test
    public void emptyOrMissingFolderGivesAnEmptyGrid() throws Exception {
        // Nothing has created the folder yet, so the gallery lists from a missing directory.
        assertFalse(savedDir().exists());
        assertTrue(items(gallery()).isEmpty());
        // mkdirs creates the saved folder together with a directory named notes.txt, so the folder
        // exists but holds no image file.
        assertTrue(new File(savedDir(), "notes.txt").mkdirs());
        assertTrue(items(gallery()).isEmpty());
    }
}
