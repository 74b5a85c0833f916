/*
 * Displays one saved image full screen and lets the user share it, delete it or go home, each
 * choice closing the screen with a result for the caller. onCreate reads the path from the
 * launching intent, decodes it into the image view and wires all three buttons to one listener
 * that dispatches on the view id. The share and delete steps both read imagePath, so they depend
 * on onCreate having passed its null check.
 */
package com.vallenia.photomontage;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.vallenia.photomontage.analytics.Analytics;
import com.vallenia.photomontage.util.Logger;
import com.vallenia.photomontage.util.Prefs;

import java.io.File;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/**
 * Shows the saved image named by the "image_uri" extra (an absolute path). Share sends it through
 * the FileProvider; Delete removes it and returns RESULT_OK with "is_delete" true; Home returns
 * RESULT_OK; back returns RESULT_CANCELED. Callers start it with request code 666.
 */
public class ShareImageActivity extends AdActivity {
    /**
     * Set once in onCreate from the "image_uri" extra; shareImage and deleteImage build their File
     * from it.
     */
    private String imagePath;

    /**
     * Any id other than share or delete is handled as Home, so another button wired to this
     * listener would also finish with RESULT_OK.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_share) {
                shareImage();
            } else if (v.getId() == R.id.btn_delete) {
                deleteImage();
            } else {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Share", getString(R.string.lbl_home));
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure to set full screen is only logged; the rest of the setup still runs.
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            Logger.error(getActivity(), "ShareImageActivity Init", e);
        }
        setContentView(R.layout.activity_share_image);
        // getSupportActionBar returns null when the theme has no action bar, so the hide is
        // guarded.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        imagePath = getIntent().getStringExtra("image_uri");
        // With no path there is nothing to show, so the screen finishes before any listener is
        // wired and the caller gets the default RESULT_CANCELED.
        if (imagePath == null) {
            finish();
            return;
        }
        Analytics.trackScreen(getActivity(), "Share");
        ((ImageView) findViewById(R.id.img_share)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
        findViewById(R.id.btn_share).setOnClickListener(clickListener);
        findViewById(R.id.btn_delete).setOnClickListener(clickListener);
        findViewById(R.id.btn_home).setOnClickListener(clickListener);
        // Prefs.isAdsEnabled only checks for an active network, so banners load whenever the
        // device is online.
        if (Prefs.isAdsEnabled(getActivity())) {
            loadBanners();
        }
    }

    /**
     * Opens the system chooser with the image as a content Uri that the receiver may read.
     */
    private void shareImage() {
        try {
            Analytics.trackEvent(getActivity(), "Google Play Store", "Share", getString(R.string.lbl_share));
            // getUriForFile throws when no provider matches this authority or the file lies
            // outside its configured paths; the catch below logs it and the screen stays open.
            Uri uri = FileProvider.getUriForFile(getActivity(), getPackageName() + ".provider", new File(imagePath));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the receiving app open the content Uri without needing storage
            // permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.lbl_share)));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Deletes the file, drops it from the media store and tells the caller to reload.
     */
    private void deleteImage() {
        Analytics.trackEvent(getActivity(), "Google Play Store", "Share", getString(R.string.lbl_delete));
        File file = new File(imagePath);
        file.delete();
        ((MyApplication) getApplication()).refreshGallery(file);
        // Home also returns RESULT_OK, so this extra is how the caller tells a delete apart and
        // knows to reload.
        Intent data = new Intent();
        data.putExtra("is_delete", true);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller sees
        // it.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
