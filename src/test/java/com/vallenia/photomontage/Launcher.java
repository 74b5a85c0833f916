package com.vallenia.photomontage;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.vallenia.photomontage.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import configserver.ConfigServer;

/**
 * Starts the app the way its host does, under Robolectric: the config server stand-in on 127.0.0.1
 * with stubs/configserver/config.json, the application from the manifest, then the activity the
 * manifest names as MAIN/LAUNCHER. After a few seconds it saves a PNG of the screen under target/.
 * Run: mvn -B test -Dtest=Launcher (not part of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // The path is relative to the working directory, so the run must start from the project
        // root.
        String json = new String(Files.readAllBytes(Paths.get("stubs/configserver/config.json")), StandardCharsets.UTF_8);
        ConfigServer server = new ConfigServer(json);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Prefs.putString(app, "config_server_url", server.getUrl());
            // Returns null when the manifest has no MAIN/LAUNCHER activity, and the next line then
            // throws.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // 50 rounds of 100 ms of main-looper time give about 5 s simulated. The real 60 ms
            // sleeps let the server's and the app's own threads make progress meanwhile.
            for (int i = 0; i < 50; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(60);
            }
            View root = activity.getWindow().getDecorView();
            // The size comes from the laid-out decor view. w360dp-h640dp-xhdpi is 2x density, so
            // the screen is 720×1280 px.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // target/ must already exist, or the FileOutputStream throws.
            File png = new File("target/screenshot-home.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
        } finally {
            server.stop();
        }
    }
}
