/*
 * Shows a full-screen transparent activity whose only visible content is a non-cancelable dialog
 * with a text field, prefilled from the "edit_text" extra. OK puts the typed text in the result
 * under "edttext_path" with RESULT_OK; Cancel only dismisses, leaving the default cancelled
 * result. Either way the dialog's dismiss listener calls finish(), so closing the dialog always
 * ends the activity.
 */
package com.vallenia.photomontage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;

import com.vallenia.photomontage.analytics.Analytics;
import com.vallenia.photomontage.util.Logger;
import com.vallenia.photomontage.util.Prefs;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

public class EditTextDialogActivity extends AdActivity {
  private AlertDialog dialog;
  /**
   * Defaults to "" so append has text to add when no extra is passed.
   */
  String initialText = "";

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } catch (Exception e) {
      Logger.report(getActivity(), "EditTextDialogActivity Init", e);
    }
    setContentView(R.layout.activity_edit_text_dialog);
    // A transparent, full-size window lets only the dialog show over the previous screen.
    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
    Analytics.trackScreen(getActivity(), "Edit TextView");
    if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("edit_text")) {
      initialText = getIntent().getExtras().getString("edit_text");
    }
    showEditDialog();
    if (Prefs.isAdsEnabled(getActivity())) {
      showInterstitialIfEnabled();
    }
  }

  /**
   * Dismisses and cancels any held dialog and clears the field; with no dialog held it does
   * nothing.
   */
  private void dismissDialog () {
    try {
      if (dialog != null) {
        if (dialog.isShowing())
          dialog.dismiss();
        dialog.cancel();
        dialog = null;
      }
    } catch (Exception e) {
      Logger.error(e);
    }
  }

  private void showEditDialog () {
    try {

      dismissDialog();

      // initialize basic dialogs
      AlertDialog.Builder builder = new AlertDialog.Builder(Prefs.getThemedContext(getActivity()));
      builder.setTitle(R.string.enter_text);
      // Back presses and outside taps cannot close the dialog, so only its two buttons lead to
      // finish().
      builder.setCancelable(false);

      final View editCommentView = getLayoutInflater().inflate(R.layout.dialog_edit_comment, null);
      builder.setView(editCommentView);

      final EditText editText = (EditText) editCommentView.findViewById(R.id.edt_comment);
      editText.setTypeface(Prefs.getTypeface(getActivity()));
      // Appends the initial text to the freshly inflated field, so the user edits the passed-in
      // text.
      editText.append(initialText);

      builder.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          try {
            if (dialog != null) {
              dialog.dismiss();
            }
            String comment = editText.getText().toString();
            Intent i = new Intent();
            i.putExtra("edttext_path", comment);
            // The result must be set before the dismiss listener's finish() takes effect, since
            // finish() delivers whatever result is set at that moment.
            setResult(RESULT_OK, i);
          } catch (Exception e) {
            Logger.error(e);
          }
        }
      });
      builder.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          if (dialog != null) {
            try {
              dialog.dismiss();
            } catch (Exception e) {
              Logger.error(e);
            }
          }
        }
      });

      builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss (DialogInterface dialog) {
          // Sole path to finish(), reached by both buttons through dismissal.
          finish();
        }
      });

      dialog = builder.create();
      dialog.show();

      // getButton only returns the buttons once the dialog is shown, so the recoloring has to
      // follow show().
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));

    } catch (Exception e) {
      Logger.print(e);
    }
  }

}
