/*
 * Shows one dialog at a time for three cases (a storage permission prompt, a general settings
 * prompt and an app update prompt) and also shows short toasts. Each show method first calls
 * dismissDialog, so the single stored dialog is replaced rather than stacked. It then builds a
 * non-cancelable two-button AlertDialog on the context from Prefs.getDialogContext, shows it and
 * recolours both buttons. The button handlers close the dialog and may launch an intent through
 * startActivityForResult, so the calling activity gets the outcome in onActivityResult. Each step
 * sits in a try block that passes failures to Logger.log, so callers never receive an exception.
 */
package com.vallenia.photomontage.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.vallenia.photomontage.util.AdUtils;
import com.vallenia.photomontage.util.AppConstants;
import com.vallenia.photomontage.util.Logger;
import com.vallenia.photomontage.util.Prefs;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

public class DialogHelper {
    private String tag = getClass().getSimpleName();
    /**
     * Holds the dialog last shown by any show method; it is null before the first show and after
     * dismissDialog.
     */
    private AlertDialog dialog;
    /**
     * Closes and forgets the stored dialog and does nothing when none is stored, so the show
     * methods can call it first without checking.
     */
    public void dismissDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // cancel runs even after dismiss, and the field is cleared afterwards so the next
                // show starts fresh and no reference to the old dialog remains.
                dialog.cancel();
                dialog = null;
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }


    /**
     * Asks the user to grant storage access from this app's system details screen; the message is
     * a format string filled with the app name.
     */
    public void showPermissionDialog(Activity activity) {
        try {
            dismissDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(Prefs.getDialogContext(activity));
            builder.setMessage(String.format(activity.getString(R.string.msg_allow_permission_read_write), activity.getString(R.string.app_name)));
            // Not cancelable, so back or a touch outside cannot close it; only the two buttons
            // can.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.lbl_allow, new DialogInterface.OnClickListener() {
                // This dialog parameter is the clicked one and shadows the field, so the field
                // keeps its reference until the next dismissDialog.
                public void onClick(DialogInterface dialog, int typeId) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package URI with this app's package name makes the details screen open
                        // for this app rather than a list of all apps.
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        // The return reaches activity under AppConstants.REQUEST_APP_SETTINGS,
                        // which the activity uses to tell this result apart from others.
                        activity.startActivityForResult(intent, AppConstants.REQUEST_APP_SETTINGS);
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.lbl_deny, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int typeId) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
            });
            dialog = builder.create();
            dialog.show();
            // The buttons exist only once the dialog has been shown, so recolouring must follow
            // show(); an exception from doing it earlier would be swallowed by the catch.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.bg_theme_system));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.bg_theme_system));

        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Any failure, such as calling from a thread without a Looper, is logged instead of thrown.
     */
    public void showToast(Context context, String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Logger.log(e);
        }
    }


    /**
     * Shows a titled prompt that opens the general system settings; finishOnCancel decides whether
     * Cancel also closes the calling activity.
     */
    public void showSettingsDialog(final Activity activity, String title, String message, final boolean finishOnCancel) {
        try {
            dismissDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(Prefs.getDialogContext(activity));
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.lbl_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int typeId) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        // Request code 222 is what the activity must match in onActivityResult to
                        // recognise this return.
                        activity.startActivityForResult(intent, 222);
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int typeId) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (finishOnCancel) {
                            activity.finish();
                        }
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
            });
            dialog = builder.create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.bg_theme_system));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.bg_theme_system));

        } catch (Exception e) {
            Logger.log(e);
        }
    }


    /**
     * Offers an app update: updateType 2 makes it mandatory, and a non-empty url replaces the
     * default app page as the target.
     */
    public void showUpdateDialog(final Activity activity, final int updateType, final String url) {
        try {
            dismissDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(Prefs.getDialogContext(activity));
            builder.setTitle(R.string.lbl_app_update_title);
            builder.setMessage(R.string.msg_app_update);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.lbl_update, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int typeId) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        // A null or empty url falls back to AdUtils.openAppPage; any other url is
                        // opened with a VIEW intent under request code 108.
                        if (url == null || url.length() <= 0) {
                            AdUtils.openAppPage(activity);
                        } else {
                           // This inner try stops a malformed or unhandled url from skipping the
                           // finish below, so a mandatory update still closes the activity.
                           try{
                               activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 108);
                           }catch (Exception e1){
                               Logger.log(e1);
                           }
                        }
                        // update type 2 means the update is mandatory
                        if (updateType == 2) {
                            activity.finish();
                        }
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int typeId) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // With updateType 2, both Update and Cancel finish the activity, so the
                        // user cannot continue without updating; for any other type Cancel only
                        // closes the dialog.
                        if (updateType == 2) {
                            activity.finish();
                        }
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
            });
            this.dialog = builder.create();
            this.dialog.show();
            this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.bg_theme_system));
            this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.bg_theme_system));
        } catch (Exception e) {
            Logger.log(e);
        }
    }


}
