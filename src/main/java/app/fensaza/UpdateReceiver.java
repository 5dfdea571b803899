/*
 * Reacts only to this app's own package-replaced broadcast, setting UpdateCheck's notification
 * icon before calling its post-update step.
 */
package app.fensaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Runs after the app has been updated and hands over to {@link UpdateCheck}. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Any other or missing action is ignored.
        if (i == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) return;
        // Set the notification icon before UpdateCheck runs.
        UpdateCheck.SMALL_ICON = R.drawable.ic_bell;
        UpdateCheck.afterReplaced(c);
    }
}
