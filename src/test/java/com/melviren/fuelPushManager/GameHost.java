/*
 * Seeds the game's timer values into the TimeToNotify preferences, then drives a Robolectric-built
 * MyService by advancing the main looper one second at a time. After each second it checks
 * notification ids 1 to 6 and prints only those that are new or replaced. Once the loop ends it
 * prints the stored timers and whether the service stopped itself. installGame must run before the
 * service starts so that the game package, icon and launcher activity already exist.
 */
package com.melviren.fuelPushManager;

// Stands in for the game that hosts MyService; Robolectric stands in for Android. It does the
// game's part only: installs the game package, writes the six timers, starts the service and,
// with -Dstop=K, asks it to stop before second K. It prints what the service does.
// Run: mvn -q test -Dtest=GameHost -Dtimers=3000,2,4,1,5,6 -Dseconds=8 [-Dstop=K]

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GameHost {

	/**
	 * Preference keys in the order the -Dtimers values are read; MyServiceTest also relies on this
	 * order.
	 */
	static final String[] TIMERS = { "TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer" };

	/** Installs the game package with an application icon and a launcher activity. */
	static void installGame(Context context) {
		// A throwaway MyService instance is built only to read its PackageName field.
		String game = new MyService().PackageName;
		PackageInfo info = new PackageInfo();
		info.packageName = game;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = game;
		info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
		shadowOf(context.getPackageManager()).installPackage(info);
		ComponentName launcher = new ComponentName(game, game + ".MainActivity");
		IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
		filter.addCategory("android.intent.category.LAUNCHER");
		// Registering the activity together with a MAIN/LAUNCHER filter lets a launcher query for
		// the game package find an activity.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
	}

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		installGame(context);
		// At least six comma-separated integers are needed: fewer throws
		// ArrayIndexOutOfBoundsException, a non-number throws NumberFormatException, and extra
		// values are ignored.
		String[] timers = System.getProperty("timers", "3000,2,4,1,5,6").split(",");
		SharedPreferences.Editor editor = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < TIMERS.length; i++) {
			editor.putInt(TIMERS[i], Integer.parseInt(timers[i].trim()));
		}
		// commit writes synchronously, so the values are stored before the service is built on the
		// next line.
		editor.commit();

		ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		// Indexed by notification id 1 to 6, with slot 0 unused; it keeps the last object printed
		// per id so an unchanged notification is not printed again.
		Notification[] shown = new Notification[7];
		int seconds = Integer.getInteger("seconds", 8);
		for (int second = 1; second <= seconds; second++) {
			// The default 0 never matches, since seconds start at 1; with -Dstop=3 the flag is set
			// before the third second is idled.
			if (second == Integer.getInteger("stop", 0)) {
				MyService.StopService = true;
				System.out.println("second " + second + ": StopService = true");
			}
			// Moves the fake clock forward one second and runs every main-looper task due within
			// it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			for (int id = 1; id <= 6; id++) {
				Notification n = notifications.getNotification(id);
				if (n != null && n != shown[id]) {
					shown[id] = n;
					System.out.println("second " + second + ": notification " + id + " \""
							+ n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
							+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" icon " + n.icon
							+ " launches " + shadowOf(n.contentIntent).getSavedIntent());
				}
			}
		}
		SharedPreferences saved = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
		for (String timer : TIMERS) {
			System.out.println(timer + " = " + saved.getInt(timer, 0));
		}
		System.out.println("service stopped itself: " + shadowOf(service.get()).isStoppedBySelf());
	}
}
