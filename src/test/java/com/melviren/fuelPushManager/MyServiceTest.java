/*
 * JUnit checks, run under Robolectric, of how MyService counts down, notifies and stops. Each test
 * writes timers through start, advances the main looper with tick, and compares stored values with
 * assertSaved. Keys and the game installation come from GameHost, so timer i maps to notification
 * id i+1.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	/**
	 * Robolectric gives each test a fresh application, so TimeToNotify starts empty in every test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences saved = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);

	@Before
	public void installGame() {
		GameHost.installGame(context);
	}

	/**
	 * Values are written in GameHost.TIMERS order; more than six throws. Calling start() with no
	 * arguments writes nothing, so the new instance reads whatever earlier ticks saved.
	 */
	private MyService start(int... timers) {
		SharedPreferences.Editor editor = saved.edit();
		for (int i = 0; i < timers.length; i++) {
			editor.putInt(GameHost.TIMERS[i], timers[i]);
		}
		editor.commit();
		return Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
	}

	private void tick(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void assertSaved(int... timers) {
		for (int i = 0; i < timers.length; i++) {
			// A missing key reads as 0, and the message names the timer that differs.
			assertEquals(GameHost.TIMERS[i], timers[i], saved.getInt(GameHost.TIMERS[i], 0));
		}
	}

	@Test
	public void countdownSavesEveryTickAndANewInstanceGoesOnFromTheSavedValues() {
		MyService first = start(9000, 9, 8, 7, 6, 5);
		tick(1);
		// One tick takes 1000 off TimeInMilis and 1 off each other timer: 9000→8000, 9→8.
		assertSaved(8000, 8, 7, 6, 5, 4);
		tick(1);
		assertSaved(7000, 7, 6, 5, 4, 3);

		// With the first instance stopped, 6000 is exactly one step on from the saved 7000, which
		// shows the new instance resumed from storage.
		first.stopTimer();
		start();
		tick(1);
		assertSaved(6000, 6, 5, 4, 3, 2);
	}

	@Test
	public void eachNotificationIsPostedOnceOnTheTickItsTimerReachesZero() {
		// id, tick, title, text
		Object[][] expected = {
				{ 1, 3, "Energy is Full", "Your energy is full.Come back and continue your quest!" },
				{ 2, 2, "Come Back!", "Come back and continue your quest!" },
				{ 3, 4, "Your purchase is complete", "Your purchase is complete" },
				{ 4, 1, "Your upgrade is complete", "Your upgrade is complete" },
				{ 5, 5, "Weekly competition has ended", "Click to Claim Your Rewards" },
				{ 6, 6, "Monthly competition has ended", "Click to Claim Your Rewards" } };
		// With 3000,2,4,1,5,6 each timer reaches zero on the tick given in the table; TimeInMilis
		// 3000 takes three ticks.
		start(3000, 2, 4, 1, 5, 6);
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification[] posted = new Notification[7];
		for (int second = 1; second <= 8; second++) {
			tick(1);
			for (Object[] push : expected) {
				int id = (Integer) push[0];
				Notification n = notifications.getNotification(id);
				if (second < (Integer) push[1]) {
					assertNull("notification " + id + " at second " + second, n);
				} else if (second > (Integer) push[1]) {
					// assertSame demands the identical object, so a repost of an equal
					// notification still fails.
					assertSame("notification " + id + " posted again at second " + second, posted[id], n);
				} else {
					posted[id] = n;
					assertEquals(push[2], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
					assertEquals(push[3], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
					assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
					assertEquals(android.R.drawable.sym_def_app_icon, n.icon);
					Intent launch = shadowOf(n.contentIntent).getSavedIntent();
					// The launch intent must target the game package with the launcher category
					// that GameHost registered.
					assertEquals(new MyService().PackageName, launch.getPackage());
					assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
				}
			}
		}
	}

	@Test
	public void stopRequestZeroesEveryTimerAndStopsTheService() {
		MyService service = start(9000, 9, 9, 9, 9, 9);
		tick(1);
		// After one tick the values are 8000,8,9-1…; this flag is checked during the next tick.
		MyService.StopService = true;
		tick(1);
		assertSaved(0, 0, 0, 0, 0, 0);
		assertTrue(shadowOf(service).isStoppedBySelf());

		// Three more ticks leave the zeros untouched.
		tick(3);
		assertSaved(0, 0, 0, 0, 0, 0);

		// A restart after the stop request shows nothing: the zeroed timers are not counting down
		start();
		tick(3);
		assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().isEmpty());
	}

	@Test
	public void serviceStopsItselfOnceEveryTimerIsPastItsFiringWindow() {
		MyService service = start(1000, 0, 1, 1, 1, 1);
		// After two ticks the values are -1000,-2,-1,-1,-1,-1 and the service is still running.
		tick(2);
		assertFalse(shadowOf(service).isStoppedBySelf());
		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The timer that started at 0 reaches -3 while the rest reach -2, so the third tick both
		// decremented and stopped the service.
		assertSaved(-2000, -3, -2, -2, -2, -2);

		// No further decrement happens after the self-stop.
		tick(3);
		assertSaved(-2000, -3, -2, -2, -2, -2);
	}
}
