/*
 * Simulates phone-level events against the real app: a reboot, a connectivity change that starts
 * ServerUpdateService, and a package install. Each test writes the SmartSilent preferences through
 * prefs() before the event, because the boot and update paths read them. It then checks the alarms
 * re-armed per receiver, notifications 555 and 666, and the static MyApplication flags. reboot()
 * clears alarms and notifications and reloads the static flags from preferences before
 * BOOT_COMPLETED, so the assertions can only pass if the boot path itself restored them.
 */
package eltetor.smartsilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import eltetor.smartsilent.helper.quotes.QuotesReceiver;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceGlobal;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceReceiver;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceStartReceiver;
import eltetor.smartsilent.helper.smartsilent.SmartReceiver;

import java.net.URI;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The phone restarts, the network changes, a package is added. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	@Test
	public void bootRestoresBedTimeQuoteAlarmAndSmartSilent() throws Exception {
		Phone.started();
		// Smart Silent is set to end one hour from now, so boot finds it still ahead and must
		// re-arm it.
		Calendar end = Calendar.getInstance();
		end.add(Calendar.HOUR_OF_DAY, 1);
		// The night is switched on but not yet started ('no'), with bed time 23:59 and wake-up
		// 06:45, so boot has to arm both its start and its wake-up alarms.
		prefs().putString("SLEEP_IN_PEACE_ON", "yes").putString("SLEEP_IN_PEACE_STARTED", "no")
				.putInt("SLEEP_SILENT_HOUR", 23).putInt("SLEEP_SILENT_MIN", 59)
				.putInt("SLEEP_IN_PEACE_WAKEUP_HOUR", 6).putInt("SLEEP_IN_PEACE_WAKEUP_MIN", 45)
				.putBoolean("R.id.switch_layer_quote", true)
				.putString("isSmartSilentOn", "yes").putLong("SMART_SILENT_SETTIME", end.getTimeInMillis())
				.putInt("hourofday", end.get(Calendar.HOUR_OF_DAY)).putInt("minute", end.get(Calendar.MINUTE))
				.putInt("SMART_SILENT_DATE", end.get(Calendar.DAY_OF_MONTH))
				.putInt("SMART_SILENT_MONTH", end.get(Calendar.MONTH))
				.putInt("SMART_SILENT_YEAR", end.get(Calendar.YEAR)).commit();
		// Skipped rather than failed from 23:58 on: beforeMinute(23, 59) leaves one minute of
		// margin before bed time.
		assumeTrue("bed time 23:59 is still to come", beforeMinute(23, 59));
		reboot();

		Calendar start = Calendar.getInstance();
		// triggerAtTime is epoch millis; going through Calendar checks only the local clock time,
		// so today's or tomorrow's 23:59 both pass.
		start.setTimeInMillis(Phone.alarmFor(SleepInPeaceStartReceiver.class).triggerAtTime);
		assertEquals(23, start.get(Calendar.HOUR_OF_DAY));
		assertEquals(59, start.get(Calendar.MINUTE));
		Calendar wake = Calendar.getInstance();
		wake.setTimeInMillis(Phone.alarmFor(SleepInPeaceReceiver.class).triggerAtTime);
		assertEquals(6, wake.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, wake.get(Calendar.MINUTE));
		assertNotNull(Phone.alarmFor(QuotesReceiver.class));
		// The alarm is expected on the whole stored minute. For example, an end of 14:37:22.500
		// expects 14:37:00, and the comparison is made in whole seconds.
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		assertEquals(end.getTimeInMillis() / 1000, Phone.alarmFor(SmartReceiver.class).triggerAtTime / 1000);
		assertNotNull(notifications().getNotification(555));
	}

	/**
	 * A night still running keeps its stored wake-up, even one tomorrow at a clock time earlier than
	 * the restart's; one whose wake-up has passed is ended.
	 */
	@Test
	public void bootDuringNightKeepsItTillItsWakeUpAndAfterWakeUpEndsIt() throws Exception {
		Phone.bedTime();
		Calendar now = Calendar.getInstance(); // wake-up this minute: the night's start stores it for tomorrow
		new SleepInPeaceGlobal(Phone.app()).sleepSilentNotify(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		Phone.settle();
		// The start alarm begins the night; Phone.ringer then delivers the ringer change for the
		// silent mode the app has just set.
		Phone.fireAlarm(SleepInPeaceStartReceiver.class);
		Phone.settle();
		Phone.ringer(Phone.audio().getRingerMode());
		reboot();
		// Alarms that boot re-armed and that are already due fire here, and the resulting ringer
		// mode is fed back before the checks.
		Phone.fireDueAlarms();
		Phone.settle();
		Phone.ringer(Phone.audio().getRingerMode());
		Phone.settle();
		assertEquals("yes", prefs(Phone.app()).getString("SLEEP_IN_PEACE_STARTED", ""));
		assertEquals(AudioManager.RINGER_MODE_SILENT, Phone.audio().getRingerMode());
		assertNotNull(notifications().getNotification(666));
		// The wake-up was set to the current minute before the night began, so the stored one now
		// lies tomorrow and must be later than now.
		long wakeUp = new SleepInPeaceGlobal(Phone.app()).getCalendar().getTimeInMillis();
		assertTrue(wakeUp > System.currentTimeMillis());
		// Compared in whole minutes: the re-armed wake-up alarm must fall in the stored wake-up's
		// minute.
		assertEquals(wakeUp / 60000, Phone.alarmFor(SleepInPeaceReceiver.class).triggerAtTime / 60000);

		// The stored wake-up, with its date, month and year, is moved to one minute ago, so the
		// next boot finds the night's end already passed.
		Calendar passed = Calendar.getInstance();
		passed.add(Calendar.MINUTE, -1);
		prefs().putInt("SLEEP_IN_PEACE_WAKEUP_HOUR", passed.get(Calendar.HOUR_OF_DAY))
				.putInt("SLEEP_IN_PEACE_WAKEUP_MIN", passed.get(Calendar.MINUTE))
				.putInt("SLEEP_IN_PEACE_WAKEUP_DATE", passed.get(Calendar.DATE))
				.putInt("SLEEP_IN_PEACE_WAKEUP_MONTH", passed.get(Calendar.MONTH))
				.putInt("SLEEP_IN_PEACE_WAKEUP_YEAR", passed.get(Calendar.YEAR)).commit();
		reboot();
		Phone.settle();
		// reboot() reloaded the static flag as 'yes' from preferences, so 'no' here shows that the
		// boot path ended the night in memory and on disk.
		assertEquals("no", MyApplication.SLEEP_IN_PEACE_STARTED);
		assertEquals("no", prefs(Phone.app()).getString("SLEEP_IN_PEACE_STARTED", ""));
		assertNull(notifications().getNotification(666));
		assertNull(Phone.alarmFor(SleepInPeaceReceiver.class));
	}

	@Test
	public void bootAfterSmartSilentEndSwitchesItOff() throws Exception {
		Phone.started();
		// An end time one minute in the past makes boot find Smart Silent already expired.
		prefs().putString("isSmartSilentOn", "yes")
				.putLong("SMART_SILENT_SETTIME", System.currentTimeMillis() - 60000).commit();
		reboot();
		Phone.settle();
		assertEquals("no", MyApplication.IS_SMART_SILENT_ON);
		assertEquals("no", prefs(Phone.app()).getString("isSmartSilentOn", ""));
		assertNull(Phone.alarmFor(SmartReceiver.class));
		assertNull(notifications().getNotification(555));
	}

	@Test
	public void networkChangeRunsServerUpdateWhichStaysUnpaidAndChecksQuoteApp() throws Exception {
		Phone.started();
		// Drops the services started while the app came up, so getNextStartedService below returns
		// the one the connectivity broadcast started.
		shadowOf(Phone.app()).clearStartedServices();
		// Counts local QUOTE_APP_INSTALLED_BROADCAST_ACTION broadcasts; exactly one is expected
		// from the update run.
		AtomicInteger quoteAppBroadcasts = new AtomicInteger();
		LocalBroadcastManager.getInstance(Phone.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				quoteAppBroadcasts.incrementAndGet();
			}
		}, new IntentFilter("QUOTE_APP_INSTALLED_BROADCAST_ACTION"));
		// A reminder row marked update_pending, plus the rem_sync_pending flag, gives the update
		// run pending reminder work.
		SQLiteDatabase db = Phone.app().openOrCreateDatabase(Phone.app().getString(R.string.db_name), 0, null);
		db.execSQL("insert into tbl_sms_reminder (to_list, title, body, reminder_date_time, reminder_date, reminder_time, sound,"
				+ " created_date_time, type, userid, bdkey, deviceid, snooze, status, sync_status)"
				+ " values ('5550123', 'Call', 'Call back', '2026-12-17 09:00', '2026-12-17', '09:00', 'true',"
				+ " '2026-12-16 10:00', 'once', '0', '-', '-', '0', 'active', ?)", new Object[] { "update_pending" });
		db.close();
		prefs().putBoolean("rem_sync_pending", true).commit();

		Phone.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.idle();
		Intent started = shadowOf(Phone.app()).getNextStartedService();
		assertEquals(ServerUpdateService.class.getName(), started.getComponent().getClassName());
		// The request list is taken before the service runs and read after it, once the worker has
		// joined.
		List<URI> requests = Phone.requests();
		ServerUpdateService service = Robolectric.buildIntentService(ServerUpdateService.class, started).create().get();
		// onHandleIntent runs on its own thread, as an IntentService worker would; join waits at
		// most 60 s before the asserts run.
		Thread worker = new Thread(() -> service.onHandleIntent(started));
		worker.start();
		worker.join(60000);
		Phone.idle();
		Phone.settle();

		// All three server endpoints must have been requested within this single update run.
		assertTrue(requests.contains(URI.create("https://subscriptions.example/SmartUserCheck")));
		assertTrue(requests.contains(URI.create("https://appserver.example/SmartAppPromotion")));
		assertTrue(requests.contains(URI.create("https://appserver.example/Honeynewtodo")));
		assertEquals("no", prefs(Phone.app()).getString("app_promotion_ready", ""));
		// Payment status stays 0 both in memory and in preferences: the unpaid result the test
		// name describes.
		assertEquals(0, MyApplication.USER_PAYMENT_STATUS);
		assertEquals(0, prefs(Phone.app()).getInt("USER_PAYMENT_STATUS", 0));
		assertEquals("yes", prefs(Phone.app()).getString("quote_app_checked", ""));
		assertEquals(1, quoteAppBroadcasts.get());
	}

	@Test
	public void packageAddedSetsAppReady() throws Exception {
		Phone.started();
		// A package install turns APP_READY '-1' into '0' and stores it; '1' is left unchanged, as
		// the second half shows.
		MyApplication.APP_READY = "-1";
		packageAdded("com.example.other");
		Phone.settle();
		assertEquals("0", MyApplication.APP_READY);
		assertEquals("0", prefs(Phone.app()).getString("APP_READY", ""));

		MyApplication.APP_READY = "1";
		packageAdded("com.example.more");
		assertEquals("1", MyApplication.APP_READY);
	}

	/**
	 * The phone restarts: alarms and notifications are gone, the new process reads its flags, then the
	 * system sends BOOT_COMPLETED.
	 */
	private static void reboot() throws InterruptedException {
		Phone.settle();
		AlarmManager alarmManager = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
		// Cancelling each scheduled PendingIntent through AlarmManager empties the shadow's list,
		// as after a real restart.
		for (ShadowAlarmManager.ScheduledAlarm alarm : Phone.alarms().getScheduledAlarms()) {
			alarmManager.cancel(alarm.operation);
		}
		((NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		SharedPreferences saved = prefs(Phone.app());
		// The static flags are rebuilt from preferences as a new process would rebuild them, and
		// default to 'no' when a key is absent.
		MyApplication.SLEEP_IN_PEACE_STARTED = saved.getString("SLEEP_IN_PEACE_STARTED", "no");
		MyApplication.IS_SMART_SILENT_ON = saved.getString("isSmartSilentOn", "no");
		Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.idle();
	}

	/**
	 * The system sends PACKAGE_ADDED to the receivers whose manifest filter (action and package scheme)
	 * matches; Robolectric's own delivery drops the filter's data scheme, so it is sent to each of them.
	 */
	private static void packageAdded(String name) {
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name));
		List<ResolveInfo> receivers = Phone.app().getPackageManager().queryBroadcastReceivers(added, 0);
		// Exactly one manifest receiver must match the install intent.
		assertEquals(1, receivers.size());
		for (ResolveInfo receiver : receivers) {
			// setClassName makes each copy explicit, so it reaches that receiver although the
			// scheme filter is dropped.
			Phone.app().sendBroadcast(new Intent(added).setClassName(Phone.app(), receiver.activityInfo.name));
		}
		Phone.idle();
	}

	private static boolean beforeMinute(int hour, int minute) {
		Calendar now = Calendar.getInstance();
		// Compares minutes since midnight with one minute of slack: for 23:59 the bound is 1438,
		// so 23:57 (1437) passes and 23:58 does not.
		return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) < hour * 60 + minute - 1;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("SmartSilent", Context.MODE_PRIVATE);
	}

	private static SharedPreferences.Editor prefs() throws InterruptedException {
		Phone.settle();
		return prefs(Phone.app()).edit();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
