package com.vallenia.photomontage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** The host's part in the tests: permissions, time passing, images and the media scanner's answer. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The user grants the storage permissions the app asks for. */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Lets millis of clock time pass on the main looper in small steps, with real pauses so that
     * background threads (image loader, http client, crop loader) can finish and post back.
     */
    public static void run(long millis) {
        // Time passes in 50 ms steps. run(120) idles 150 ms of looper time in 3 steps and sleeps
        // 30 ms of real time.
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Writes a PNG of the given size filled with one colour. */
    public static File writePng(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The mkdirs result is not checked. A folder that cannot be made shows up as a
        // FileOutputStream error.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so every pixel keeps the exact colour that getPixel checks compare
            // against.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The system's media scanner answers every scan with the file's Uri (Robolectric's own scanner
     * records the paths and never answers). Use with @Config(shadows = TestSupport.AnsweringScanner.class).
     */
    @Implements(MediaScannerConnection.class)
    public static class AnsweringScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // Each path gets its own answer, in order. With no callback, nothing answers.
            for (String path : paths) {
                if (callback != null) {
                    callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                }
            }
        }
    }
}
