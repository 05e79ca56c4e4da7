/*
 * A WorkManager worker that, at most once per configured number of days, collects ammunition types
 * whose count is below their minimum threshold and posts them as one notification on its own
 * channel. The time of the last notification is the modification time of a private file named
 * NotifyAmmo: doWork reads it through getFileDate and rewrites it through writeFile after
 * notifying. The constructor registers the channel so it exists before showNotification posts to
 * it.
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

public class NotifyAmmoWork extends Worker {

    /**
     * The builder in showNotification must use the same id as createNotificationChannel for the
     * notification to land on this channel.
     */
    private final static String CHANNEL_ID = "GunSafe_Ammo";
    private final static CharSequence CHANNEL_NAME = "Ammunition Inventory";
    private final static String CHANNEL_DESC = "GunSafe:: " + CHANNEL_NAME;

    public NotifyAmmoWork(Context context, WorkerParameters params) {
        super(context, params);
        createNotificationChannel(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Id 2 differs from the firearm worker's id 1, so each notification replaces only its own
        // predecessor.
        int id = 2;
        String title;
        String line = "";
        String delim = "";
        Date now = new Date();
        // If NotifyAmmo was never written, its lastModified is 0, so the date is the epoch and the
        // interval test below passes on the first run.
        Date ammoDate = getFileDate("NotifyAmmo");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String daysStr = pref.getString(context.getString(R.string.pref_ammo_notify_interval_key), context.getString(R.string.pref_ammo_notify_interval_default));
        // The preference holds a day count as text; for example "7" requires 604,800,000 ms since
        // the last notification. A non-numeric value throws NumberFormatException out of doWork.
        if (ammoDate == null || (now.getTime() - ammoDate.getTime()) >= TimeUnit.DAYS.toMillis(Long.parseLong(daysStr))) {
            AmmoTypeDatabase typeDatabase = new AmmoTypeDatabase(context);
            AmmoDatabase database = new AmmoDatabase(context);
            List<AmmoType> myAmmoTypes = AmmoDatabase.genAmmoTypeList(context,
                    typeDatabase.getAllAmmo(null),
                    database.getAmmo(null));
            title = "Ammunition inventory getting low";
            boolean doNotify = pref.getBoolean(context.getString(R.string.pref_notification_key),
                    context.getString(R.string.pref_notification_default).equals("true"));

            // Types are checked in sortList order, and each one under threshold adds its name on a
            // new line, so two low types give "A\nB".
            for (AmmoType type : AmmoTypeDatabase.sortList(context, myAmmoTypes)) {
                if (type.getCount() < type.getMinThreshold()) {
                    line = String.format(Locale.US, "%s%s%s", line, delim, type.getType(context));
                    delim = "\n";
                }

            }
            database.close();
            typeDatabase.close();
            // The marker is rewritten only when something was listed and notifications are
            // enabled, so otherwise the scan repeats on the next run. It is written after
            // showNotification whether or not that call posted anything.
            if (!line.isEmpty() && doNotify) {
                showNotification(id, title, line);
                writeFile("NotifyAmmo", line.getBytes(StandardCharsets.UTF_8));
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
     * A tap opens LowInventoryActivity with its parent stack. FLAG_CANCEL_CURRENT drops any
     * earlier pending intent with request code 0, and the notification is posted only when
     * POST_NOTIFICATIONS is granted.
     */
    private void showNotification(int id, String title, String text) {
        Intent resultIntent = new Intent(getApplicationContext(), LowInventoryActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_ammo_notification)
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
     * NotificationChannel needs API 26 or later; creating a channel whose id already exists does
     * not change its importance.
     */
    private void createNotificationChannel(@NonNull Context context) {
        // Gunsafe Ammunition inventory notification channel
        NotificationChannel mChannel = new NotificationChannel(NotifyAmmoWork.CHANNEL_ID, NotifyAmmoWork.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription(NotifyAmmoWork.CHANNEL_DESC);
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * getFileStreamPath returns a path whether or not the file exists, so a missing file gives the
     * epoch rather than null.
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
     * Overwriting the file in MODE_PRIVATE also sets its modification time to now, which is what
     * getFileDate later reads; errors are only printed.
     */
    private void writeFile(String fileName, byte[] in) {
        if (fileName != null && !fileName.isEmpty() && in != null) {
            try {
                FileOutputStream fos = getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(in);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the whole file, or null if it can't be opened. The buffer grows by 16 KiB whenever
     * free space falls below 16 KiB, so every read has room for its full length; after reading
     * 10,000 bytes, 16,384 < 26,384, so the buffer grows to 32,768. The result is trimmed to the
     * bytes read.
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
