/*
 * Shows the app's saved images in a grid and opens ShareImageActivity for a tapped image under
 * request code 666. loadImages refills one shared list from Prefs.getSavedImagePaths, only when
 * storage permission is held, and hands it to the adapter. onActivityResult reloads the grid when
 * the share screen reports a deletion and finishes on other OK results. Request codes 108 and 222
 * instead show an interstitial or schedule a delayed banner reload.
 */
package com.vallenia.photomontage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.progressview.ProgressView;
import com.vallenia.photomontage.analytics.Analytics;
import com.vallenia.photomontage.adapter.GalleryAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vallenia.photomontage.util.Logger;
import com.vallenia.photomontage.util.Prefs;

import java.util.ArrayList;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

public class MyGallaryActivity extends AdActivity {
  private GridView gridView;
  private GalleryAdapter galleryAdapter;
  /**
   * Passed into GalleryAdapter in initViews, so initImageLoader must run first.
   */
  ImageLoader imageLoader;
  private String logTag = getClass().getSimpleName();
  private ProgressView loader;

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } catch (Exception e) {
      Logger.report(getActivity(), "MyGallaryActivity Init", e);
    }
    setContentView(R.layout.activity_gallery);
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }

    Analytics.trackScreen(getActivity(), "Downloads");
    initImageLoader();
    initViews();
    if (Prefs.isAdsEnabled(getActivity())) {
      loadBanners();
      showInterstitialIfEnabled();
    }
  }

  private void initImageLoader () {
    try {
      imageLoader = ImageLoader.getInstance();
    } catch (Exception e) {
      Logger.print(e);
    }
  }

  private void initViews () {
    gridView = (GridView) findViewById(R.id.gridview);
    galleryAdapter = new GalleryAdapter(getActivity(), imageLoader);
    gridView.setAdapter(galleryAdapter);
    gridView.setOnItemClickListener(itemClickListener);
    loadImages();
  }

  AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
      try {
        String imagePath = galleryAdapter.getItemAt(position);
        // Null or empty paths are ignored, so such taps do nothing.
        if (imagePath != null && imagePath.length() != 0) {
          Intent i = new Intent(getActivity(), ShareImageActivity.class);
          i.putExtra("image_uri", imagePath);
          i.putExtra("from_main", false);
          if (Prefs.isAdsEnabled(getActivity())) {
            // Both branches use request code 666, so onActivityResult handles the return the same
            // way with or without ads.
            startActivityWithInterstitial(getActivity(), i, 666);
          } else {
            startActivityForResult(i, 666);
          }
        }
      } catch (Exception e) {
        Toast.makeText(getActivity(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
        Logger.print(e);
      }
    }
  };

  /**
   * The adapter is given this same list on every load; it is cleared and refilled rather than
   * replaced.
   */
  ArrayList<String> imagePaths = new ArrayList<String>();

  public void loadImages () {
    showLoader(true);
    // The work is posted to handler rather than run inline, and the loader is hidden before the
    // adapter is updated.
    handler.post(new Runnable() {
      @Override
      public void run () {
        imagePaths.clear();
          // Without storage permission the list stays empty and the grid shows no images.
          if (hasStoragePermission()) {
              imagePaths.addAll(Prefs.getSavedImagePaths());
          }
        showLoader(false);
        galleryAdapter.setItems(imagePaths);
      }
    });
  }

  private void showLoader (boolean show) {
    try {
      if (show) {
        if (loader == null) {
          loader = new ProgressView(getActivity());
        }
        loader.setColor(R.color.loader);
        loader.run();
      } else {
        if (loader != null) {
          loader.dismiss();
        }
      }
    } catch (Exception e) {
      Logger.report(getActivity(), logTag, e);
    }
  }

  @Override
  public void onBackPressed () {
    setResult(RESULT_CANCELED);
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    showLoader(false);
    // For 666: RESULT_OK with is_delete true reloads the grid; RESULT_OK with is_delete false or
    // missing, or with no data, finishes; any other result code keeps the gallery open unchanged.
    if (requestCode == 666) {
      if (resultCode == RESULT_OK) {
        if (data != null && data.getExtras() != null) {
          if (data.getExtras().containsKey("is_delete")) {
            if (data.getBooleanExtra("is_delete", false)) {
              loadImages();
            } else {
              finish();
            }
          } else {
            finish();
          }
        } else {
          finish();
        }
      }
    } else if (requestCode == 108) {
      showInterstitialAd();
    } else if (requestCode == 222) {
      // Removing before posting means several results within one second schedule only one banner
      // reload.
      handler.removeCallbacks(refreshRunnable);
      handler.postDelayed(refreshRunnable, 1000L);
    }
  }

  Runnable refreshRunnable = new Runnable() {
    @Override
    public void run () {
      handler.removeCallbacks(refreshRunnable);
        if (Prefs.isAdsEnabled(getActivity())) {
            loadBanners();
        }
    }
  };

  @Override
  public void onDestroy () {
    // Removes a pending refresh so it cannot run after the activity is destroyed.
    handler.removeCallbacks(refreshRunnable);
    super.onDestroy();
  }
}
