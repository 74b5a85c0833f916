/*
 * Lets the user crop an image to a square, rotate it, and return the new file's path to the
 * caller. onCreate reads the "image_uri" extra, and initViews sets up the crop view before calling
 * loadImage. loadImage runs the media scanner on that path and hands the resulting content Uri to
 * the crop view on the UI thread. The done button saves the crop as a PNG on a background task and
 * sets a RESULT_OK intent holding the source and cropped paths, while back press sets
 * RESULT_CANCELED. One lazily created ProgressView is shown during loading and saving.
 */
package com.vallenia.photomontage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.CropImageView;
import com.android.progressview.ProgressView;
import com.vallenia.photomontage.analytics.Analytics;
import com.vallenia.photomontage.callback.LoadCallback;
import com.vallenia.photomontage.dialog.DialogHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vallenia.photomontage.util.AppConstants;
import com.vallenia.photomontage.util.Logger;
import com.vallenia.photomontage.util.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

public class CropImageActivity extends AdActivity {
  private CropImageView cropImageView;
  private ImageView rotateClockwiseButton, rotateCounterClockwiseButton, cropDoneButton;
  /**
   * Set in doInBackground right before saveCroppedImage, which reads it; saveCroppedImage must not
   * run before this field is assigned.
   */
  File croppedFile;
  private String imagePath, logTag = getClass().getSimpleName();
  private ProgressView loader;
  private DialogHelper toastHelper = new DialogHelper();

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } catch (Exception e) {
      Logger.report(getActivity(), "CropImageActivity Init", e);
    }
    setContentView(R.layout.activity_crop);
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
    // finish() does not end onCreate, so without the extra the rest still runs with imagePath
    // null; loadImage then fails in new File(null) and its catch reports the error and shows the
    // failure toast.
    if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("image_uri")) {
      imagePath = getIntent().getExtras().getString("image_uri");
    } else {
      finish();
    }

    Analytics.trackScreen(getActivity(), "Cropper");
    initImageLoader();
    initViews();
    if (Prefs.isAdsEnabled(getActivity()))
      showInterstitialIfEnabled();
  }

  private void initImageLoader () {
    try {
      imageLoader = ImageLoader.getInstance();
    } catch (Exception e) {
      Logger.print(e);
    }
  }

  /**
   * Shared loader singleton fetched in initImageLoader; it depends on MyApplication having
   * initialized ImageLoader.
   */
  ImageLoader imageLoader;

  private void initViews () {
    rotateClockwiseButton = (ImageView) findViewById(R.id.img_rotate_clockwise);
    rotateClockwiseButton.setOnClickListener(clickListener);

    rotateCounterClockwiseButton = (ImageView) findViewById(R.id.img_rotate_counter_clockwise);
    rotateCounterClockwiseButton.setOnClickListener(clickListener);

    cropDoneButton = (ImageView) findViewById(R.id.img_crop_done);
    cropDoneButton.setOnClickListener(clickListener);

    cropImageView = (CropImageView) findViewById(R.id.cropImageView);

    // enable customized crop mode
    cropImageView.setCropMode(CropImageView.CropMode.SQUARE);
    cropImageView.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
    cropImageView.setGuideShowMode(CropImageView.ShowMode.SHOW_ON_TOUCH);
    // Runs last because loadImage's callbacks use cropImageView, which must already be assigned
    // and configured.
    loadImage();
  }

  /**
   * Handles all three buttons by identity; when storage permission is missing it only issues the
   * request, so the tap is dropped and must be repeated after granting.
   */
  View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick (View v) {

      boolean permissionRequested = false;
      if (!hasStoragePermission()) {
        permissionRequested = true;
        requestStoragePermission(AppConstants.REQ_STORAGE_PERMISSION);
      }

      if (!permissionRequested) {
        if (v == cropDoneButton) {
          try {
            // onPreExecute and onPostExecute run on the UI thread around doInBackground, so the
            // loader is shown before saving and hidden before finish().
            new AsyncTask<Void, Void, Void>() {
              @Override
              protected void onPreExecute () {
                super.onPreExecute();
                showLoader(true);
              }

              @Override
              protected Void doInBackground (Void... params) {
                try {
                  // The name uses whole seconds, e.g. 1234567 ms gives "cropped_1234.png", so two
                  // crops within the same second share a name and the later one overwrites the
                  // earlier.
                  croppedFile = new File(getFilesDir(), "cropped_" + (System.currentTimeMillis() / 1000) + ".png");
                  Intent i = new Intent();
                  i.putExtra("image_path", imagePath);
                  i.putExtra("cropp_path", saveCroppedImage());
                  // If anything above throws, setResult is skipped and the caller receives the
                  // default RESULT_CANCELED with no data.
                  setResult(RESULT_OK, i);
                } catch (Exception e) {
                  Logger.report(getActivity(), "cropped_", e);
                }
                return null;
              }

              @Override
              protected void onPostExecute (Void result) {
                super.onPostExecute(result);
                showLoader(false);
                // Finishes whether or not saving succeeded; the result set in doInBackground is
                // what the caller receives.
                finish();
              }
            }.execute();
          } catch (Exception e) {
            Logger.report(getActivity(), "cropped_", e);
          }
        } else if (v == rotateClockwiseButton) {
          try {
            // Clockwise uses ROTATE_90D and counter-clockwise ROTATE_M90D.
            showInterstitialAd();
            cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
          } catch (Exception e) {
            Logger.print(e);
          }
        } else if (v == rotateCounterClockwiseButton) {
          try {
            showInterstitialAd();
            cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
          } catch (Exception e) {
            Logger.print(e);
          }
        }
      }
    }
  };

  /**
   * Takes the current crop from the view, writes it to croppedFile as PNG, asks Prefs to scan it
   * and returns its absolute path. If getCroppedBitmap yields null, compress throws a
   * NullPointerException that the IOException catch does not stop, so it reaches doInBackground's
   * catch and no result is set.
   */
  private String saveCroppedImage () {
    Bitmap cropped = cropImageView.getCroppedBitmap();
    try {
      // An IOException is only printed, so the returned path may name a file that was never
      // written.
      FileOutputStream out = new FileOutputStream(croppedFile);
      // PNG is lossless, so the quality argument of 100 has no effect on the output.
      cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    Prefs.scanFile(getActivity(), croppedFile);
    Logger.debug(logTag, "crop_path:" + croppedFile.getAbsolutePath());
    return croppedFile.getAbsolutePath();
  }

  @Override
  public void onBackPressed () {
    // Setting RESULT_CANCELED here replaces any result set earlier, so a back press always reads
    // as cancelled.
    setResult(RESULT_CANCELED);
    super.onBackPressed();
  }

  /**
   * Passes the file path through the media scanner to obtain a content Uri for
   * CropImageView.startLoad. If the path is not a regular file or the scan returns no Uri, nothing
   * further happens and the loader stays visible.
   */
  private void loadImage () {
    Logger.debug(logTag, "file_path:" + imagePath);
    try {
      showLoader(true);
      File imgFile = new File(imagePath);
      if (imgFile.isFile()) {
        MediaScannerConnection.scanFile(getActivity(), new String[]{imgFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
          @Override
          public void onScanCompleted (String path, final Uri uri) {
            if (uri != null) {
              try {
                // The scan callback is not guaranteed to arrive on the UI thread, so the view work
                // is posted with runOnUiThread.
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run () {
                    Logger.debug(logTag, "picUri : " + uri);
                    try {
                      // Both outcomes hide the loader; only onError also shows the failure toast.
                      cropImageView.startLoad(uri, new LoadCallback() {
                        @Override
                        public void onSuccess () {
                          showLoader(false);
                        }

                        @Override
                        public void onError () {
                          showLoader(false);
                          toastHelper.showToast(getActivity(), getString(R.string.lbl_fail_to_load_image));
                        }
                      });
                    } catch (Exception e) {
                      Logger.report(getActivity(), logTag, e);
                    }
                  }
                });
              } catch (Exception e) {
                Logger.report(getActivity(), logTag, e);
                showLoader(false);
                toastHelper.showToast(getActivity(), getString(R.string.lbl_fail_to_load_image));
              }
            }
          }
        });
      }
    } catch (Exception e) {
      Logger.report(getActivity(), logTag, e);
      showLoader(false);
      toastHelper.showToast(getActivity(), getString(R.string.lbl_fail_to_load_image));
    }
  }

  /**
   * Keeps one ProgressView for the activity, creating it on the first show; hiding before any show
   * does nothing, and errors are reported rather than thrown.
   */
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
  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Hides any loader still showing when a launched activity returns.
    showLoader(false);
  }

}
