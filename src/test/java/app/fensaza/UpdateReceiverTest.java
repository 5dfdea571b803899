/*
 * Sends broadcasts addressed to the app's own package and reads what UpdateCheck has posted
 * through the shadow NotificationManager. Only ACTION_MY_PACKAGE_REPLACED should post anything.
 * The result is one notification with the bell icon, the app label as title and the version name
 * as text.
 */
package app.fensaza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Notification> afterBroadcast(String action) {
        // setPackage limits delivery to this app's receiver; idling lets it run before the
        // notifications are read.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void updatePostsOneNotification() {
        List<Notification> posted = afterBroadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // The icon is whatever UpdateCheck.SMALL_ICON held when the notification was built, so the
        // receiver must set it first.
        assertEquals(R.drawable.ic_bell, n.getSmallIcon().getResId());
        assertEquals("Fensaza", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("1.0", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test public void otherActionPostsNothing() {
        // The general package-replaced broadcast posts nothing.
        assertEquals(0, afterBroadcast(Intent.ACTION_PACKAGE_REPLACED).size());
    }
}
