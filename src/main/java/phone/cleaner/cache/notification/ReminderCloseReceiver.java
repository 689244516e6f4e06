/*
 * Broadcast receiver that dismisses the reminder. It reads the notification_id extra, with a null
 * intent or a missing extra counting as -1, and cancels notification 100 only when the id matches.
 */
package phone.cleaner.cache.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * Cancels the reminder notification when its close button is pressed.
 */
public final class ReminderCloseReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null) {
			return;
		}

		int id = intent == null ? -1 : intent.getIntExtra("notification_id", -1);
		if (id == 100) {
			NotificationManagerCompat manager = NotificationManagerCompat.from(context);
			manager.cancel(100);
		}
	}
}
