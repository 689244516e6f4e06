/*
 * Posts the cleaner reminder as a custom-layout notification and plans when the next reminder
 * fires. show() checks the stored count, then either opens the full-screen reminder directly on
 * Android 9 and below or posts notification 100. After posting, it records the shown time and
 * count and calls scheduleNext(). scheduleNext() picks a time inside two daily windows,
 * 11:00–12:30 and 18:00–22:00, in 15-minute steps, and registers it as both an alarm and a job
 * keyed by 10010. Pending intents use FLAG_UPDATE_CURRENT, with FLAG_IMMUTABLE added from API 23.
 */
package phone.cleaner.cache.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import settings.GuideSettings;

import java.util.Calendar;

import phone.cleaner.cache.ReminderDispatcherActivity;

import settings.ReminderSettings;

import app.cache.schedule.AlarmSchedulerKt;
import app.cache.schedule.JobSchedulerKt;

import style.NotificationStyle;

/**
 * Shows the cleaner reminder notification and schedules the next reminder.
 */
public final class ReminderNotifier {
	/**
	 * Single shared instance behind a private constructor; the class keeps no fields, so all
	 * reminder state lives in GuideSettings and ReminderSettings.
	 */
	public static final ReminderNotifier instance = new ReminderNotifier();

	private ReminderNotifier() {
	}

	/**
	 * Channel "10000" has to exist before notify() on API 26+. Creating it again on every post is
	 * allowed, because re-creating an existing channel does not reset its importance.
	 */
	private void createChannel(NotificationManagerCompat manager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel
					= new NotificationChannel("10000", "Cleaner Notifications", NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription("Notifications reminds you to boost your phone");
			manager.createNotificationChannel(channel);
		}
	}

	/**
	 * Request code 10000 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent and
	 * replaces its extras, so a tap delivers the most recent type.
	 */
	private PendingIntent createContentIntent(Context context, int type) {
		Intent intent = new Intent(context, ReminderFullScreenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("type", type);
		intent.putExtra("come_from", "notification");
		return PendingIntent.getActivity(context, 10000, intent,
		                                 Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
				                                 : PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Layout for Android 11 and below; the same RemoteViews later serves as legacy, collapsed and
	 * big content. The click on xk is cleared here, and bindViews sets the other handlers.
	 */
	private RemoteViews buildCollapsedViews(Context context, int type) {
		boolean numberStyle = NotificationStyle.isNumberStyle();
		int layout = numberStyle ? R.layout.h_ : R.layout.ha;
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
		remoteViews.setOnClickPendingIntent(R.id.xk, null);
		bindViews(context, type, remoteViews, numberStyle);
		return remoteViews;
	}

	/**
	 * Types 8, 9 and 10 share one subtitle. Any other type yields an empty string, and callers
	 * then leave the layout's own text in place.
	 */
	private String getSubtitle(Context context, int type) {
		switch (type) {
			case 8:
			case 9:
			case 10:
				return context.getString(R.string.db);
			default:
				return "";
		}
	}

	/**
	 * Every type gets the same icon; type is not read.
	 */
	private int getIcon(int type) {
		return R.drawable.fb;
	}

	/**
	 * Each of types 8, 9 and 10 has its own title. Other types get an empty string, so callers
	 * skip setting the text.
	 */
	private String getTitle(Context context, int type) {
		switch (type) {
			case 8:
				return context.getString(R.string.qb);
			case 9:
				return context.getString(R.string.qc);
			case 10:
				return context.getString(R.string.qd);
			default:
				return "";
		}
	}

	/**
	 * Used as the small icon on Android 12+. Types 8–10 get f3 and every other type gets f6.
	 */
	private int getBackgroundResource(int type) {
		switch (type) {
			case 8:
			case 9:
			case 10:
				return R.drawable.f3;
			default:
				return R.drawable.f6;
		}
	}

	/**
	 * Expanded layout for Android 12+. Title and subtitle are written only when non-empty.
	 */
	private RemoteViews buildExpandedViews(Context context, int type) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.hb);
		String title = getTitle(context, type);
		String content = getSubtitle(context, type);
		int icon = getIcon(type);

		views.setImageViewResource(R.id.xo, icon);
		// The title colour follows system night mode: UI_MODE_NIGHT_YES gives white text, and any
		// other mode gives black.
		boolean isDark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		views.setTextColor(R.id.xr, isDark ? Color.WHITE : Color.BLACK);
		if (!title.isEmpty()) {
			views.setTextViewText(R.id.xr, title);
		}
		if (!content.isEmpty()) {
			views.setTextViewText(R.id.xl, content);
		}
		Intent intent = new Intent(context, ReminderDispatcherActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("come_from", "notification");
		// Request code 0 is shared with buildCompactViews and bindViews. Their intents differ only
		// in extras, so FLAG_UPDATE_CURRENT makes them one PendingIntent that carries the latest
		// type.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
		                                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
				                                                        : PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.xl, pendingIntent);
		views.setOnClickPendingIntent(R.id.xq, pendingIntent);
		return views;
	}

	/**
	 * Returns the first point on the grid alignStartTime + k*intervalMills that is at or after
	 * time. Example: start 11:00, interval 15 min, time 11:07 gives 11:15, and time 11:15 gives
	 * 11:15 itself. A time at or before the start returns the start. The loop only ends when the
	 * interval is positive.
	 */
	private long alignToInterval(long time, long alignStartTime, long intervalMills) {
		long result = alignStartTime;
		while (result < time) {
			result += intervalMills;
		}
		return result;
	}

	/**
	 * Collapsed layout for Android 12+ that shows only the title; the whole row xk opens the
	 * dispatcher activity.
	 */
	private RemoteViews buildCompactViews(Context context, int type) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.hc);
		String title = getTitle(context, type);

		boolean isDark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		remoteViews.setTextColor(R.id.xr, isDark ? Color.WHITE : Color.BLACK);
		boolean hasTitle = !title.isEmpty();
		if (hasTitle) {
			remoteViews.setTextViewText(R.id.xr, title);
		}
		Intent intent = new Intent(context, ReminderDispatcherActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("come_from", "notification");
		remoteViews.setOnClickPendingIntent(R.id.xk, PendingIntent.getActivity(context, 0, intent,
		                                                                       Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
				                                                                       : PendingIntent.FLAG_UPDATE_CURRENT));
		return remoteViews;
	}

	/**
	 * Request code 1 keeps the close broadcast apart from the code-0 activity intent.
	 * ReminderCloseReceiver cancels notification 100 only because the extra set here is 100.
	 */
	private void bindViews(Context context, int type, RemoteViews remoteViews, boolean numberStyle) {
		String title = getTitle(context, type);
		String content = getSubtitle(context, type);
		int icon = getIcon(type);
		remoteViews.setImageViewResource(R.id.xo, icon);

		if (!title.isEmpty()) {
			remoteViews.setTextViewText(R.id.xr, title);
		}
		if (!content.isEmpty()) {
			remoteViews.setTextViewText(R.id.xl, content);
		}
		Intent intent = new Intent(context, ReminderDispatcherActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("come_from", "notification");
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		remoteViews.setOnClickPendingIntent(R.id.xl, PendingIntent.getActivity(context, 0, intent, flags));
		Intent closeIntent = new Intent(context, ReminderCloseReceiver.class);
		closeIntent.putExtra("notification_id", 100);
		remoteViews.setOnClickPendingIntent(R.id.xm, PendingIntent.getBroadcast(context, 1, closeIntent, flags));
		remoteViews.setOnClickPendingIntent(R.id.xq, null);
	}

	/**
	 * Cancels both delivery paths: the alarm found by action <package>.action_reminder with
	 * request code 10010, and job 10010. The intent must match the one in scheduleAlarm, apart
	 * from extras, so the lookup finds the same PendingIntent.
	 */
	public void cancelAlarm(Context context) {
		Intent intent = new Intent(context.getPackageName() + ".action_reminder");
		intent.setPackage(context.getPackageName());
		AlarmSchedulerKt.cancelAlarm(context, PendingIntent.getBroadcast(context,
		                                                                 10010,
		                                                                 intent,
		                                                                 Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
		JobSchedulerKt.cancelJob(context, 10010);
	}

	/**
	 * Cancelling first keeps a single reminder pending. The same trigger time is then registered
	 * twice, as an alarm broadcast carrying extra_trigger_time and as a ReminderJobService job.
	 */
	private void scheduleAlarm(Context context, long triggerAtMillis) {
		cancelAlarm(context);
		Intent intent = new Intent(context.getPackageName() + ".action_reminder");
		intent.putExtra("extra_trigger_time", triggerAtMillis);
		intent.setPackage(context.getPackageName());
		AlarmSchedulerKt.scheduleAlarm(context, triggerAtMillis, PendingIntent.getBroadcast(context,
		                                                                                    10010,
		                                                                                    intent,
		                                                                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
		JobSchedulerKt.scheduleJob(context, triggerAtMillis, 10010, new ComponentName(context, ReminderJobService.class));
	}

	/**
	 * Exceptions from notify() are printed and swallowed, so show() still records the reminder and
	 * reschedules even when posting fails.
	 */
	private void postNotification(NotificationManagerCompat manager, Notification notification) {
		//create notification channel
		createChannel(manager);
		try {
			manager.notify(100, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On Android 12+ the system frame is kept through DecoratedCustomViewStyle, with separate
	 * compact and expanded views. Older versions use one full custom view for every size.
	 */
	private void showNotification(Context context, NotificationManagerCompat manager, int type) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "10000").setPriority(Notification.VISIBILITY_PUBLIC);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
			RemoteViews remoteViews = buildCompactViews(context, type);
			builder.setCustomContentView(remoteViews);
			builder.setCustomBigContentView(buildExpandedViews(context, type));
			builder.setSmallIcon(getBackgroundResource(type));
		} else {
			RemoteViews remoteViews = buildCollapsedViews(context, type);
			builder.setSmallIcon(R.drawable.n5);
			builder.setContent(remoteViews);
			builder.setCustomContentView(remoteViews);
			builder.setCustomBigContentView(remoteViews);
		}

		builder.setContentIntent(createContentIntent(context, type));

		Notification notification = builder.build();
		postNotification(manager, notification);
	}

	/**
	 * Only types 8–10 update the guide's last-shown time. That case has no break, but it falls
	 * into a default that only breaks, so nothing else runs.
	 */
	private void recordShown(int type) {
		switch (type) {
			case 8:
			case 9:
			case 10:
				GuideSettings.INSTANCE.setLastShownTime(System.currentTimeMillis());
			default:
				break;
		}
	}

	/**
	 * Works from local time on today's date: morning1 is 11:00, noon 12:30, afternoon 18:00,
	 * night1 22:00, and morning2 is 11:00 tomorrow. When guide reminders are disabled, the pending
	 * alarm and job are cancelled and nothing is scheduled.
	 */
	public void scheduleNext(Context appContext) {
		if (!GuideSettings.INSTANCE.isEnabled()) {
			//cancel the pending reminder alarm
			cancelAlarm(appContext);
			return;
		}
		ReminderReceiver.Companion.register(MyApplication.helper.getInstance());
		long now = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		int min = 60_000;
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 11);
		calendar.set(Calendar.MINUTE, 0);
		long morning1 = calendar.getTimeInMillis();
		// Steps forward a day to read tomorrow's 11:00, then steps back so the later times stay on
		// today's date.
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		long morning2 = calendar.getTimeInMillis();
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		calendar.set(Calendar.MINUTE, 30);
		long noon = calendar.getTimeInMillis();
		calendar.set(Calendar.HOUR_OF_DAY, 18);
		calendar.set(Calendar.MINUTE, 00);
		long afternoon = calendar.getTimeInMillis();
		calendar.set(Calendar.HOUR_OF_DAY, 22);
		calendar.set(Calendar.MINUTE, 0);
		long night1 = calendar.getTimeInMillis();
		// Example: at 09:30 the alarm goes to 11:00 today; at 23:00 it goes to 11:00 tomorrow.
		if (now < morning1) {
			//There is time before reminder range start
			scheduleAlarm(appContext, morning1);
		} else if (morning1 <= now && now <= noon) {
			//There is time in morning reminder range
			long nextTrigger = ReminderSettings.INSTANCE.getLastShownTime();
			// Allows one reminder per window: if one was already shown between 11:00 and 12:30,
			// the next goes to 18:00.
			if (morning1 <= nextTrigger && nextTrigger < noon) {
				//There is already an available reminder time in this range
				scheduleAlarm(appContext, afternoon);
				return;
			}

			long fifteenMin = 15 * min;
			// Example: now 11:07 aligns to 11:15, and now 12:20 aligns to 12:30. The 12:30 slot is
			// kept, because only a time after noon moves the reminder to 18:00.
			long triggerTime = alignToInterval(now, morning1, fifteenMin);
			if (triggerTime > noon) {
				//No proper time for next reminder, schedule to first of afternoon
				scheduleAlarm(appContext, afternoon);
			} else {
				scheduleAlarm(appContext, triggerTime);
			}
		} else if (noon + 1 <= now && now < afternoon) {
			//There is time before afternoon but after morning
			scheduleAlarm(appContext, afternoon);
		} else if (afternoon <= now && now <= night1) {
			//There is time in afternoon reminder range
			long nextTrigger = ReminderSettings.INSTANCE.getLastShownTime();
			// A reminder already shown between 18:00 and 22:00 pushes the next one to tomorrow
			// morning.
			if (afternoon <= nextTrigger && nextTrigger <= night1) {
				//There is already an available reminder time in this range
				scheduleAlarm(appContext, morning2);
				return;
			}
			long fifteenMin = 15 * min;
			// Example: now 18:40 aligns to 18:45, and now 21:50 aligns to 22:00, which is kept
			// because it is not after night1.
			long triggerTime = alignToInterval(now, afternoon, fifteenMin);
			if (triggerTime > night1) {
				//No proper time for next reminder, schedule to first of next day
				scheduleAlarm(appContext, morning2);
			} else {
				scheduleAlarm(appContext, triggerTime);
			}
		} else if (now > night1) {
			//There is time after the evening range, schedule to the morning of next day
			scheduleAlarm(appContext, morning2);
		}
	}

	/**
	 * Entry point when a reminder fires. Once the stored count reaches 1, nothing is shown and
	 * only the next slot is planned. On Android 9 and below the full-screen activity is started
	 * instead, and this method neither updates the count nor reschedules.
	 */
	public void show(Context context, int type) {
		ReminderSettings settings = ReminderSettings.INSTANCE;
		if (settings.getCount() >= 1) {
			//Reminder reach maximum times
			scheduleNext(context);
			return;
		}
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			ReminderFullScreenActivity.Companion.start(context, type, "notification");
			return;
		}
		NotificationManagerCompat manager = NotificationManagerCompat.from(context);
		// Clears every notification of the app before the reminder is posted.
		manager.cancelAll();
		showNotification(context, manager, type);
		recordShown(type);
		// The last-shown time and count are written before scheduleNext(), which reads that time
		// to skip the current window.
		settings.setLastShownTime(System.currentTimeMillis());
		settings.setCount(settings.getCount() + 1);
		scheduleNext(context);
		ForegroundNotificationService.Companion.sendAction(context, "update");
	}
}
