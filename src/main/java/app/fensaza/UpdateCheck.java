/*
 * After an update, posts one notification on a channel of its own that names the installed
 * version and opens the app when tapped.
 */
package app.fensaza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

/** The post-update step that {@link UpdateReceiver} calls. */
final class UpdateCheck {
    /** Small icon of the notification; set by UpdateReceiver. */
    static int SMALL_ICON;

    static final String CHANNEL = "updates";

    private UpdateCheck() {}

    static void afterReplaced(Context c) {
        PackageManager pm = c.getPackageManager();
        CharSequence label = c.getApplicationInfo().loadLabel(pm);
        String version;
        try {
            version = pm.getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(
                new NotificationChannel(CHANNEL, label, NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(c, 0,
                pm.getLaunchIntentForPackage(c.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        nm.notify(1, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(SMALL_ICON)
                .setContentTitle(label)
                .setContentText(version)
                .setContentIntent(open)
                .build());
    }
}
