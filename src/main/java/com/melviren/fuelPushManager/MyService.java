/*
 * Counts down six timers kept in the "TimeToNotify" shared preferences while the service runs, and
 * posts a notification as each one reaches zero. onCreate schedules the first tick on a Handler,
 * and the runnable calls updateTime, which reschedules itself one second later. On its first run
 * updateTime loads the stored values into fields. Each tick then decrements every field, writes it
 * back to preferences and checks for zero. The public static flags are shared with other code:
 * setting StopService makes the next tick zero every stored timer and stop the service.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

	/**
	 * False until the first tick has loaded the counters from preferences; onCreate resets it so a
	 * recreated service reloads them instead of counting from zeroed fields.
	 */
	public static boolean isServiceActive = false;
	public static boolean StopService = false;
	public static String EnergyText;
	public static String ReminderText;
	/**
	 * Package whose icon and launch intent the notifications use.
	 */
	final public String PackageName = "com.gs.castle.escape.mission";

	@Override
	public void onCreate() {
		super.onCreate();
		isServiceActive = false;
		StopService = false;
		// Clears any pending tick before scheduling one, so a single chain of one-second ticks
		// runs.
		stopTimer();
		Log.e("", " Service Start");
        mHandler.postDelayed(mUpdateTime, 1000);
	}

	/**
	 * Counters carried between ticks; since they are written to preferences every tick, a
	 * recreated service resumes from the last stored values.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int dailyTimeLeft;
	int weaklyTimeLeft;
	int monthlyTimeLeft;

	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after killing it, and onCreate then
		// restarts the ticking.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private final Handler mHandler = new Handler();

	Runnable mUpdateTime = new Runnable() {
		public void run() {

			// A failing tick stops the service instead of rescheduling, which ends the chain of
			// ticks.
			try {
				updateTime();
			} catch (Exception e) {

				Log.e("", " Stopping Service after a failed tick", e);
				stopSelf();
			}

		}
	};

	void updateTime() {

		Log.e("", " timer started ");
		if (StopService) {
			// Drops any queued tick so nothing runs after the stored timers are zeroed.
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();
			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();
			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();

			isServiceActive = false;
			stopSelf();
		} else {
			// Loads from preferences only once per service instance; later ticks use the fields.
			if (!isServiceActive) {
				isServiceActive = true;

				SharedPreferences settings = getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);

				int energyPushTime = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTime);
				int timeReminder = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + timeReminder);
				energyPushTimeLeft = energyPushTime;
				reminderTimeLeft = timeReminder;

				healthTimeLeft = settings.getInt("healthTimer", 0);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);

			}

			// The energy timer counts in milliseconds, the others in ticks of one second
			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("", "" + energyPushTimeLeft);
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();

			reminderTimeLeft--;
			Log.e("", "" + reminderTimeLeft);
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();

			healthTimeLeft--;
			Log.e("Health Time Left", "" + healthTimeLeft);
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();

			dailyTimeLeft--;
			Log.e("Daily Time Left", "" + dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();

			weaklyTimeLeft--;
			Log.e("Weekly Time Left", "" + weaklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();

			monthlyTimeLeft--;
			Log.e("Monthly Time Left", "" + monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();

			// Each notification fires once, on the tick at which its timer reaches zero; a timer stored
			// as zero is not counting down and shows nothing
			if (energyPushTimeLeft <= 0 && energyPushTimeLeft > -1000) {
				showPush("Energy is Full", "Your energy is full.Come back and continue your quest!", 1);
			}
			// For example, a stored 3 becomes 2, then 1, then 0, so the push fires on the third
			// tick.
			if (reminderTimeLeft == 0) {
				showPush("Come Back!", "Come back and continue your quest!", 2);
			}

			if (healthTimeLeft == 0) {
				showPush("Your purchase is complete", "Your purchase is complete", 3);
			}
			if (dailyTimeLeft == 0) {
				showPush("Your upgrade is complete", "Your upgrade is complete", 4);
			}
			if (weaklyTimeLeft == 0) {
				showPush("Weekly competition has ended", "Click to Claim Your Rewards", 5);
			}
			if (monthlyTimeLeft == 0) {
				showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6);
			}

			// Stops only when every counter is at least two steps past zero. With all six stored
			// as zero, the first tick leaves -1000 and -1, which are not below the limits; the
			// second tick leaves -2000 and -2, so the service stops.
			if (monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1 && healthTimeLeft < -1 && reminderTimeLeft < -1 && energyPushTimeLeft < -1000) {
				Log.e("", " Stopping Service ");
				stopSelf();

			} else {
				// Schedules the next tick one second later.
				mHandler.postDelayed(mUpdateTime, 1000);
			}

		}
	}

	@SuppressWarnings("deprecation")
	void showPush(CharSequence title, CharSequence text, int id) {
		Log.e("showPush", title.toString());

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		long when = System.currentTimeMillis();
		int ApplicationIconId = 0;

		Resources res = this.getResources();
		try {
			// Uses the installed app's icon; if that package is not found, falls back to a
			// drawable named app_icon looked up through this service's resources, which yields 0
			// if none exists.
			ApplicationIconId = this.getPackageManager().getApplicationInfo(PackageName, 0).icon;
		} catch (PackageManager.NameNotFoundException e1) {

			ApplicationIconId = res.getIdentifier("app_icon", "drawable", PackageName);
			e1.printStackTrace();
		}
		Notification notification = new Notification(ApplicationIconId, title, when);
		Intent intent = getPackageManager().getLaunchIntentForPackage(PackageName);
		// Passing id as the request code keeps the pending intent of each notification kind
		// separate.
		PendingIntent pendingIntent = PendingIntent.getActivity(MyService.this, id, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.setLatestEventInfo(MyService.this, title, text, pendingIntent);

		// Auto-cancel removes the notification once it is tapped.
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		if (mNotificationManager != null) {
			// Reusing the same id replaces an earlier notification of the same kind rather than
			// stacking a new one.
			mNotificationManager.notify(id, notification);
		}

	}

	/**
	 * Cancels the pending tick; any exception from the removal is ignored.
	 */
	public void stopTimer() {

		try {
			mHandler.removeCallbacks(mUpdateTime);
		} catch (Exception e) {

		}

	}

}
