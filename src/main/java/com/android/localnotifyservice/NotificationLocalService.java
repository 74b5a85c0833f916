/*
 * Posts the app's local notification when the alarm starts this service. onHandleIntent releases
 * the wake lock, checks the "send_push" preference, marks the user as notified and calls
 * showNotification. showNotification builds the title and text and runs NotificationTask. The task
 * can download an optional image off the main thread, then builds and posts the notification and
 * records when it was posted under APP_NOTIFY_DATA_GENERATED. Finally it schedules stopRunnable,
 * which stops the service after delayMillis through a Handler created in onCreate.
 */
package com.android.localnotifyservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.vallenia.photomontage.PixelEffectActivity;
import com.vallenia.photomontage.SplashActivity;
import com.vallenia.photomontage.util.AdUtils;
import com.vallenia.photomontage.util.Logger;
import com.vallenia.photomontage.util.Prefs;

import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

@SuppressLint("DefaultLocale")
public class NotificationLocalService extends IntentService
{

    private String tag = "NotificationLocalService";
    /**
     * Wait between posting the notification and stopping the service: 5000 ms, that is 5 seconds.
     */
    private int delayMillis = 5000;

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Logger.debug(tag, "onHandleIntent() called...");
        try
        {
            // Releases the wake lock taken by AlarmReceiver.startWakefulService right away, so the
            // device may sleep while the notification is still being built.
            AlarmReceiver.completeWakefulIntent(intent);

            // AlarmReceiver reads the same preference, with the same default of true, to decide
            // whether the next alarm is set.
            if (Prefs.getBoolean(getApplicationContext(), "send_push", true))
            {

                Prefs.setNotified(true,
                        getApplicationContext());
                showNotification();
            }
            else
            {

                // With notifications off, nothing is shown and the service stops at once.
                stopSelf();
            }
        } catch (Exception e)
        {
            Logger.warn(e);
        }
    }

    public NotificationLocalService() {
        // The name is given to the IntentService worker thread.
        super("SchedulingService");
    }

    /**
     * Created in onCreate, which runs on the main thread, so stopRunnable runs there too.
     */
    Handler handler;
    Runnable stopRunnable = new Runnable()
    {

        @Override
        public void run()
        {

            // Removes any other pending posts of this runnable, so stopSelf runs once for the
            // queued posts.
            handler.removeCallbacks(stopRunnable);
            try
            {
                stopSelf();

            } catch (Exception e)
            {
                Logger.warn(e);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler();
    }


    public void showNotification() {
        // The stored last-post time and the current time are only logged here; neither affects
        // whether the notification is shown.
        String strDateInMillisFormat = Prefs.getString(getApplicationContext(), "APP_NOTIFY_DATA_GENERATED", "01-Mar-2016 06:00");
        Calendar notificationDate= Calendar.getInstance();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm", Locale.getDefault());
        Date notifyFormateDate = notificationDate.getTime();
        String formattedDate = dateFormat.format(notifyFormateDate);

        Logger.debug(tag, "notify_date::" + strDateInMillisFormat);
        Logger.debug(tag, "notify_formattedDate::" + formattedDate);

        String title = getString(R.string.app_name);
        String text = AdUtils.formatText(getString(R.string.default_notification_text));
        // With a null image URL, NotificationTask downloads nothing, largeIcon stays null and the
        // notification uses the text style.
        new NotificationTask(getApplicationContext(), title, text,null).execute();
    }


    /**
     * The String params of execute are unused; all inputs come through the constructor.
     */
    private class NotificationTask extends AsyncTask<String, Void, Void> {
        Bitmap largeIcon = null;
        String imageUrl;
        String title;
        String text;
        Context context;

        public NotificationTask(Context context,String title, String text,String imageUrl) {
            this.context = context;
            this.imageUrl = imageUrl;
            this.title =title;
            this.text =text;

        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                // Downloads only when a URL was given and Prefs.isOnline reports a connection; on
                // any failure largeIcon stays null and the text style is used.
                if (imageUrl != null) {
                    if (Prefs.isOnline(context)) {
                        URL url = new URL(imageUrl);
                        URLConnection connection = url.openConnection();
                        largeIcon = BitmapFactory.decodeStream(connection.getInputStream());
                    }
                }

            } catch (Exception e) {
                Logger.warn(e);
            }

            return null;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            NotificationCompat.Builder notificationBuilder = null;

            //*************** normal notification  *************//
            try {
                // If any step here throws, notificationBuilder can stay null, and the later steps
                // check for that before using it.
                notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(text);
                notificationBuilder.setTicker(title);
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_hd);
                // The launcher icon is always the large icon; the downloaded bitmap is used only
                // as the big picture below.
                Bitmap bitmap = BitmapFactory.decodeResource(NotificationLocalService.this.getResources(), R.mipmap.ic_launcher);
                notificationBuilder.setLargeIcon(bitmap);

                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.setBigContentTitle(title);
                style.bigText(text);
                notificationBuilder.setStyle(style);

            } catch (Exception e) {
                Logger.warn(e);
            }


            //*************** Big  notification  *************//
            if (largeIcon != null) {
                Logger.info(tag, "bitmap != null");
                try {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.bigPicture(largeIcon);
                    bigPictureStyle.setBigContentTitle(title);
                    bigPictureStyle.setSummaryText(text);
                    if (notificationBuilder != null) {
                        notificationBuilder.setStyle(bigPictureStyle);
                    }
                } catch (Exception e) {
                    Logger.warn(e);
                }
            }

            ///*************** Pending notification*************//
            try {
                Intent resultIntent = new Intent(context, SplashActivity.class);
                // Tapping the notification opens SplashActivity with the extra "notify_open" set
                // to the same string.
                resultIntent.putExtra("notify_open", "notify_open");

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    // PixelEffectActivity has no parent in the manifest, so this adds nothing:
                    // the task holds one home screen and Back leaves the app.
                    stackBuilder.addParentStack(PixelEffectActivity.class);

                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
                // its extras on each post.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                            /*
                             *
					Gets a NotificationManager which is used to notify the user of the background event  after the execution.
                             * */
                if (notificationBuilder != null) {
                    notificationBuilder.setContentIntent(resultPendingIntent);
                    // Auto-cancel removes the notification once it is tapped; the same flag is
                    // also OR-ed into the built notification below.
                    notificationBuilder.setAutoCancel(true);
                    NotificationManager mNotifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = notificationBuilder.build();
                    // Default sound, vibration and maximum priority are set on the built object,
                    // on top of the builder's settings.
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.priority = Notification.PRIORITY_MAX;
                    // The id is fixed at 0, so each post replaces the previous notification
                    // instead of adding another.
                    mNotifyMgr.notify(0, notification);
                }

                Calendar notificationDate = Calendar.getInstance();
                SimpleDateFormat calendarDF = new SimpleDateFormat("dd-MMM-yyyy hh:mm", Locale.getDefault());
                String formattedDate = calendarDF.format(notificationDate.getTime());
                Logger.debug(tag, "formattedDate::" + formattedDate);
                // Saved in the same dd-MMM-yyyy hh:mm form that showNotification reads back and
                // logs.
                Prefs.putString(getApplicationContext(), "APP_NOTIFY_DATA_GENERATED", formattedDate);

            } catch (Exception e) {
                Logger.warn(e);
            }

            // This line is outside the try blocks, so the stop is still scheduled when building or
            // posting failed.
            handler.postDelayed(stopRunnable, delayMillis);
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.debug(tag, "onDestroy() called...");

    }


}
