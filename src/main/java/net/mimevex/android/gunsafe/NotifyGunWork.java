/*
 * A WorkManager worker that, at most once per configured number of days, lists firearms fired
 * since their last cleaning or not cleaned within a set interval, and posts them as one
 * notification on the firearm maintenance channel. The last notification time is the modification
 * time of a private file named NotifyGuns, which getFileDate reads and writeFile rewrites after
 * notifying. The gun list is built from a cursor, and the cursor and database are closed before
 * the per-gun checks run. The constructor registers the channel so that showNotification has it
 * available.
 */
package net.mimevex.android.gunsafe;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class NotifyGunWork extends Worker {

    /**
     * This must match the id that showNotification passes to the builder, or the notification
     * won't use this channel.
     */
    private final static String CHANNEL_ID = "GunSafe_Firearms";
    private final static CharSequence CHANNEL_NAME = "Firearm Maintenance";
    private final static String CHANNEL_DESC = "GunSafe:: " + CHANNEL_NAME;

    public NotifyGunWork(Context context, WorkerParameters params) {
        super(context, params);
        createNotificationChannel(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Id 1 differs from the ammunition worker's id 2, so the two notifications don't replace
        // each other.
        int id = 1;
        String title;
        String line = "";
        String delim = "";
        Date now = new Date();
        // A NotifyGuns file that was never written has lastModified 0, so the first run always
        // passes the interval test.
        Date gunDate = getFileDate("NotifyGuns");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The interval preference is a day count stored as text and parsed below; a non-numeric
        // value throws out of doWork.
        String daysStr = pref.getString(context.getString(R.string.pref_gun_notify_interval_key), context.getString(R.string.pref_gun_notify_interval_default));
        if (gunDate == null || (now.getTime() - gunDate.getTime()) >= TimeUnit.DAYS.toMillis(Long.parseLong(daysStr))) {

            GunDatabase db = new GunDatabase(context);
            Cursor guns = db.getAllGuns(null);
            // Construct a list of all guns
            List<Gun> myGuns = GunDatabase.getGunList(context, guns);
            String cleanStr = pref.getString(context.getString(R.string.pref_gun_clean_interval_key), context.getString(R.string.pref_gun_clean_interval_default));
            // The clean preference is scaled by 365/2 days with integer arithmetic, so "1" gives
            // 182 days and "2" gives 365 days back from now. A gun last cleaned before that date
            // is due.
            Date cleanDate = new Date(now.getTime() - TimeUnit.DAYS.toMillis(Long.parseLong(cleanStr) * 365 / 2));
            title = "Guns need maintenance";
            boolean doNotify = pref.getBoolean(context.getString(R.string.pref_notification_key),
                    context.getString(R.string.pref_notification_default).equals("true"));
            // getGunList has already copied what is needed from the cursor, so the cursor and
            // database can close before the loop.
            if (guns != null)
                guns.close();
            db.close();

            Date ld;
            Date lc;
            // notify on guns that aren't cleaned after they have been used
            // and guns that haven't been cleaned for an interval
            for (Gun gun : myGuns) {
                ld = Database.strToDate(gun.getLastFired());
                lc = Database.strToDate(gun.getLastCleaned());
                // A gun is listed when it has a fire date and either no clean date or a later fire
                // date. ld.after(lc) is reached only with a non-null lc, because the first test
                // catches a null lc.
                if ((ld != null && lc == null) || (ld != null && ld.after(lc))) {
                    line = String.format(Locale.US, "%s%s%s", line, delim, gun.getName());
                    delim = "\n";
                } else {
                    // A clean interval of 0 turns the age check off. A gun with neither date is
                    // never listed.
                    if (lc != null && Integer.parseInt(cleanStr) != 0 && lc.before(cleanDate)) {
                        line = String.format(Locale.US, "%s%s%s", line, delim, gun.getName());
                        delim = "\n";
                    }
                }

            }
            // Nothing is recorded when the list is empty or notifications are off, so the check
            // runs again on the next execution.
            if (!line.isEmpty() && doNotify) {
                showNotification(id, title, line);
                writeFile("NotifyGuns", line.getBytes(StandardCharsets.UTF_8));
            }
        }

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    /**
     * A tap opens MaintListActivity with its parent stack. Nothing is posted unless
     * POST_NOTIFICATIONS is granted.
     */
    private void showNotification(int id, String title, String text) {
        Intent resultIntent = new Intent(getApplicationContext(), MaintListActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_gunsafe_notification)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // TODO: Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.
            return;
        }
        // notificationId is a unique int for each notification that you must define
        notificationManager.notify(id, mBuilder.build());
    }

    /**
     * Requires API 26 or later; re-creating an existing channel keeps its importance and updates
     * only its name and description.
     */
    private void createNotificationChannel(@NonNull Context context) {
        // Gunsafe firearm maintenance notification channel
        NotificationChannel mChannel = new NotificationChannel(NotifyGunWork.CHANNEL_ID, NotifyGunWork.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription(NotifyGunWork.CHANNEL_DESC);
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Returns the epoch for a file that doesn't exist, because getFileStreamPath always returns a
     * path and lastModified is then 0.
     */
    private Date getFileDate(String fileName) {
        Date ret = null;
        if (fileName != null && !fileName.isEmpty()) {
            File file = getApplicationContext().getFileStreamPath(fileName);
            if (file != null)
                ret = new Date(file.lastModified());
        }
        return ret;
    }

    /**
     * try-with-resources closes the stream even when the write throws; the new modification time
     * becomes the next getFileDate result.
     */
    private void writeFile(String fileName, byte[] in) {
        if (fileName != null && !fileName.isEmpty() && in != null) {
            try (FileOutputStream fos = getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE)) {
                fos.write(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null if the file can't be opened. The buffer grows in 16 KiB steps so each 16 KiB
     * read fits; for example, after 20,000 bytes the buffer is 49,152 bytes. The result is trimmed
     * to the bytes actually read.
     */
    private byte[] readFile(String fileName) {
        byte[] ret = null;
        if (fileName != null && !fileName.isEmpty()) {
            FileInputStream fis = null;
            try {
                fis = getApplicationContext().openFileInput(fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fis != null) {
                ret = new byte[16 * 1024];
                int bytesRead = 0;
                try {
                    int bx;
                    while ((bx = fis.read(ret, bytesRead, 16 * 1024)) >= 0) {
                        bytesRead += bx;
                        if (ret.length < bytesRead + (16 * 1024))
                            ret = Arrays.copyOf(ret, ret.length + (16 * 1024));
                    }
                    ret = Arrays.copyOf(ret, bytesRead);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }
}
