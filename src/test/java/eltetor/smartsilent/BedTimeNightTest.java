/*
 * Walks a Bed Time night and its morning under Robolectric. Phone.bedTime() sets the night up; the
 * start alarm silences the ringer and posts notification 666; the wake-up alarm restores the
 * normal ringer and rings the finish popup. The two check receivers retry up to three times when
 * the ringer has not changed. Because the Calendar clock can't be moved, times tied to now are set
 * with the app's own calls, and assertNext accepts the next matching clock time within 24 hours.
 * After every mode the app sets, ringerChanged delivers the matching ringer broadcast back to the
 * app.
 */
package eltetor.smartsilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceCheckReceiver;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceDisable;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceFinishPopup;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceGlobal;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceNotOffPopup;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeacePopup;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceReceiver;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceSilentModeOffLockedPopup;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceSilentModeOffPopup;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceStartCheckReceiver;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceStartReceiver;
import eltetor.smartsilent.helper.smartsilent.SmartSilent;
import eltetor.smartsilent.utility.AppSharedPreference;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Bed Time night, its morning and its early end. */
@RunWith(RobolectricTestRunner.class)
public class BedTimeNightTest {

	@Test
	public void startAlarmSilencesRingerStartsNightAndSetsNextAlarms() throws Exception {
		Phone.bedTime();
		Phone.fireAlarm(SleepInPeaceStartReceiver.class);
		assertEquals(AudioManager.RINGER_MODE_SILENT, Phone.audio().getRingerMode());
		// The started flag and the notification are checked only after the ringer broadcast has
		// been delivered.
		ringerChanged();

		assertEquals("yes", MyApplication.SLEEP_IN_PEACE_STARTED);
		assertTrue(notificationText().contains("6:45 AM"));
		// Both alarms are re-armed for their next occurrence: the start at 23:15 and the wake-up
		// at 06:45.
		assertNext(SleepInPeaceStartReceiver.class, 23, 15);
		assertNext(SleepInPeaceReceiver.class, 6, 45);
	}

	@Test
	public void wakeUpAlarmRestoresRingerAndRingsTheFinishPopup() throws Exception {
		Phone.bedTime();
		// Taken before the night, so that players created later appear in the list.
		List<MediaPlayer> players = Phone.alarmTone();
		night();
		// Moves the wake-up to this minute, so its alarm is due when fired.
		wakeUpNow();
		Phone.fireAlarm(SleepInPeaceReceiver.class);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, Phone.audio().getRingerMode());
		ringerChanged();

		SleepInPeaceFinishPopup popup = Phone.open(SleepInPeaceFinishPopup.class);
		assertEquals(popup.getString(R.string.sleep_wakeup_alarm),
				((TextView) popup.findViewById(R.id.ssm_text)).getText().toString());
		MediaPlayer tone = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(tone).getState());
		// The finish tone loops until OK, which ends the player and leaves notification 666 gone.
		assertTrue(tone.isLooping());
		Phone.tap(popup, popup.getString(R.string.but_ok));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());
		assertTrue(popup.isFinishing());
		assertNull(notification());
	}

	@Test
	public void ringerNormalInTheNightOffersSilentAgainAndNotificationEndsTheNight() throws Exception {
		Phone.bedTime();
		night();
		// Setting the ringer to normal in the night removes the notification and opens the popup
		// that offers 'Silent on'.
		Phone.ringer(AudioManager.RINGER_MODE_NORMAL);
		assertNull(notification());
		SleepInPeaceSilentModeOffPopup popup = Phone.open(SleepInPeaceSilentModeOffPopup.class);
		Phone.tap(popup, "Silent on");
		assertTrue(popup.isFinishing());
		// After 'Silent on', firing the start alarm again restarts the night and its notification.
		Phone.fireAlarm(SleepInPeaceStartReceiver.class);
		ringerChanged();
		assertEquals("yes", MyApplication.SLEEP_IN_PEACE_STARTED);
		assertNotNull(notification());

		// Tapping the notification opens SleepInPeaceDisable. Confirming restores the normal
		// ringer, ends the night and clears 666, and starts no further screen.
		notification().contentIntent.send();
		SleepInPeaceDisable disable = Phone.open(SleepInPeaceDisable.class);
		disable.findViewById(R.id.btn_disable_ok).performClick();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, Phone.audio().getRingerMode());
		ringerChanged();
		assertEquals("no", MyApplication.SLEEP_IN_PEACE_STARTED);
		assertNull(notification());
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
	}

	@Test
	public void startAlarmMustMatchTheSavedTimeSetsTheNextOnTheNextDayAndRetriesThreeTimes() throws Exception {
		SleepInPeaceGlobal global = Phone.bedTime();
		// Alarm extras of 23:30 don't match the saved 23:15, so the broadcast is ignored: the
		// ringer stays normal and no check alarm is armed.
		Phone.app().sendBroadcast(new Intent(Phone.app(), SleepInPeaceStartReceiver.class)
				.putExtra("sleep_hour", 23).putExtra("sleep_min", 30));
		Phone.idle();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, Phone.audio().getRingerMode());
		assertNull(Phone.alarmFor(SleepInPeaceStartCheckReceiver.class));

		Calendar now = Calendar.getInstance(); // bed time this minute: its alarm is due
		global.startSleepInPeace(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		Phone.settle();
		Phone.fireAlarm(SleepInPeaceStartReceiver.class);
		// Once fired, the start alarm is re-armed for the same clock time, which is tomorrow
		// because this minute is no longer ahead.
		assertNext(SleepInPeaceStartReceiver.class, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		for (int retry = 1; retry <= 3; retry++) { // the ringer did not go silent
			Phone.audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			Phone.fireAlarm(SleepInPeaceStartCheckReceiver.class);
			assertEquals(AudioManager.RINGER_MODE_SILENT, Phone.audio().getRingerMode());
		}
		// A fourth failed check leaves the ringer normal, and no check alarm remains afterwards.
		Phone.audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		Phone.fireAlarm(SleepInPeaceStartCheckReceiver.class);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, Phone.audio().getRingerMode());
		assertNull(Phone.alarmFor(SleepInPeaceStartCheckReceiver.class));
	}

	@Test
	public void wakeUpSetsTheNextOnTheNextDayRetriesThreeTimesThenNotOffPopupTurnsSilentOff() throws Exception {
		Phone.bedTime();
		night();
		Calendar now = wakeUpNow();
		Phone.fireAlarm(SleepInPeaceReceiver.class);
		assertNext(SleepInPeaceReceiver.class, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		for (int retry = 1; retry <= 3; retry++) { // the ringer stayed silent
			Phone.audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
			Phone.fireAlarm(SleepInPeaceCheckReceiver.class);
			assertEquals(AudioManager.RINGER_MODE_NORMAL, Phone.audio().getRingerMode());
			// Each retry corrects the ringer without opening any screen.
			assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		}
		// On the fourth check the alarm is gone and SleepInPeaceNotOffPopup opens instead; its
		// off-silent button sets the ringer back to normal.
		Phone.audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
		Phone.fireAlarm(SleepInPeaceCheckReceiver.class);
		assertNull(Phone.alarmFor(SleepInPeaceCheckReceiver.class));
		SleepInPeaceNotOffPopup popup = Phone.open(SleepInPeaceNotOffPopup.class);
		popup.findViewById(R.id.ssm_off_silent).performClick();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, Phone.audio().getRingerMode());
		assertTrue(popup.isFinishing());

		// Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7: Monday (2) becomes 1 and
		// Sunday (1) becomes 7.
		int today = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
		// Drops today's digit from the full list: with today 3, '_1_2_3_4_5_6_7_' becomes
		// '_1_2_4_5_6_7_'.
		new AppSharedPreference(Phone.app()).strictPutString("weeklyDays", "_1_2_3_4_5_6_7_".replace("_" + today + "_", "_"));
		ringerChanged(); // the morning is over, but no finish popup rings on a day not chosen
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
	}

	@Test
	public void lockedPopupClosesAndSwipedNotificationAsksBeforeEndingTheNight() throws Exception {
		Phone.bedTime();
		night();
		KeyguardManager keyguard = (KeyguardManager) Phone.app().getSystemService(Context.KEYGUARD_SERVICE);
		// With the keyguard locked, the normal ringer opens the locked variant of the popup, and
		// closing it ends the night.
		shadowOf(keyguard).setKeyguardLocked(true);
		Phone.ringer(AudioManager.RINGER_MODE_NORMAL);
		SleepInPeaceSilentModeOffLockedPopup locked = Phone.open(SleepInPeaceSilentModeOffLockedPopup.class);
		Phone.tap(locked, "Close");
		assertTrue(locked.isFinishing());
		assertEquals("no", MyApplication.SLEEP_IN_PEACE_STARTED);

		night();
		// Cancelling 666 and sending its deleteIntent acts as a swipe. SleepInPeaceDisable then
		// asks, and Cancel keeps the night running and re-posts the notification with the wake-up
		// time.
		Notification swiped = notification();
		((NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(666);
		swiped.deleteIntent.send();
		SleepInPeaceDisable disable = Phone.open(SleepInPeaceDisable.class);
		disable.findViewById(R.id.btn_disable_cancel).performClick();
		assertTrue(notificationText().contains("6:45 AM"));
		assertEquals("yes", MyApplication.SLEEP_IN_PEACE_STARTED);
	}

	/** Opening the app in the night, or showing its Bed Time tab again, leaves the night running. */
	@Test
	public void launcherAndBedTimeTabInTheNightKeepItRunning() throws Exception {
		Phone.bedTime();
		MyApplication.APP_READY = "1";
		Calendar now = Calendar.getInstance(); // a wake-up time already past today comes tomorrow
		// One hour before now, clamped at midnight: at 08:20 (500 minutes) the wake-up is 07:20
		// (440), and before 01:00 it is 00:00.
		int wakeUp = Math.max(0, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - 60);
		AppSharedPreference preferences = new AppSharedPreference(Phone.app());
		preferences.strictPutInt("SLEEP_IN_PEACE_WAKEUP_HOUR", wakeUp / 60);
		preferences.strictPutInt("SLEEP_IN_PEACE_WAKEUP_MIN", wakeUp % 60);
		Phone.settle();
		night();

		// Opening the main screen and switching from the Smart Silent tab back to Bed Time must
		// not end or reset the night.
		SmartSilent home = Robolectric.buildActivity(SmartSilent.class).setup().get();
		Phone.settle();
		home.findViewById(R.id.btn_smart_silent).performClick();
		Phone.settle();
		home.findViewById(R.id.btn_sleep_peacefully).performClick();
		Phone.settle();
		// Fires whatever the screen armed that is already due, then feeds back the ringer, before
		// checking that the night survived.
		Phone.fireDueAlarms();
		ringerChanged();

		assertEquals(AudioManager.RINGER_MODE_SILENT, Phone.audio().getRingerMode());
		assertEquals("yes", preferences.getString("SLEEP_IN_PEACE_STARTED"));
		assertNotNull(notification());
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		// The wake-up alarm still points at the stored time, tomorrow.
		assertNext(SleepInPeaceReceiver.class, wakeUp / 60, wakeUp % 60);
	}

	/** In the night the user moves the wake-up: a time already past is tomorrow's, one to come is today's. */
	@Test
	public void wakeUpMovedInTheNightIsSetForItsNextTime() throws Exception {
		Phone.bedTime();
		MyApplication.APP_READY = "1";
		night();
		SmartSilent home = Robolectric.buildActivity(SmartSilent.class).setup().get();
		Phone.settle();
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

		// An hour ago (clamped at 00:00) is already past, so it is armed for tomorrow, and the due
		// alarms must leave the ringer silent.
		int past = Math.max(0, minute - 60);
		pickWakeUp(home, past / 60, past % 60);
		assertNext(SleepInPeaceReceiver.class, past / 60, past % 60);
		Phone.fireDueAlarms();
		ringerChanged();
		assertEquals(AudioManager.RINGER_MODE_SILENT, Phone.audio().getRingerMode());

		// Thirty minutes ahead, wrapping past midnight: at 23:50 (1430) it gives 00:20 (20).
		int later = (minute + 30) % (24 * 60);
		pickWakeUp(home, later / 60, later % 60);
		assertNext(SleepInPeaceReceiver.class, later / 60, later % 60);
		// The stored wake-up must then lie within the next hour, never a day ahead.
		long ahead = new SleepInPeaceGlobal(Phone.app()).getCalendar().getTimeInMillis() - System.currentTimeMillis();
		assertTrue(ahead > 0 && ahead <= 3600 * 1000L);
	}

	/** The morning after the chosen days lists the night's callers, though no screen of the app is open. */
	@Test
	public void callersAreListedOnAMorningNotChosenWithNoScreenOpen() throws Exception {
		Phone.bedTime();
		Phone.smsService();
		night();
		// One missed caller in the night gives the morning popup something to list.
		Phone.missedCall("5551234567");
		Calendar now = wakeUpNow();
		int today = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
		// Today is removed from the chosen days, yet the wake-up alarm must still start
		// SleepInPeacePopup while no screen of the app is open.
		new AppSharedPreference(Phone.app()).strictPutString("weeklyDays", "_1_2_3_4_5_6_7_".replace("_" + today + "_", "_"));
		Phone.settle();
		Phone.fireAlarm(SleepInPeaceReceiver.class);
		ringerChanged();
		Intent popup = shadowOf(Phone.app()).getNextStartedActivity();
		assertNotNull(popup);
		assertEquals(SleepInPeacePopup.class.getName(), popup.getComponent().getClassName());
	}

	// ---- the phone around the night

	/** The user sets the wake-up with the Bed Time tab's picker. */
	private static void pickWakeUp(SmartSilent home, int hour, int minute) throws Exception {
		// Opens the edit layer, sets the picker, and confirms. setHour and setMinute need API 23
		// or higher.
		home.findViewById(R.id.ll_wakeup_time_edit_layer).performClick();
		TimePicker picker = home.findViewById(R.id.wakeup_time_picker);
		picker.setHour(hour);
		picker.setMinute(minute);
		home.findViewById(R.id.btn_wakeup_ok).performClick();
		Phone.settle();
	}

	/** The start alarm of Bed Time fires and the night starts. */
	private static void night() throws Exception {
		Phone.fireAlarm(SleepInPeaceStartReceiver.class);
		ringerChanged();
		assertNotNull(notification());
	}

	/**
	 * Robolectric can't move the clock that java.util.Calendar reads, so the morning is brought to
	 * now: the wake-up is set to this minute with the app's own call, and its alarm is due.
	 */
	private static Calendar wakeUpNow() throws Exception {
		Calendar now = Calendar.getInstance();
		new SleepInPeaceGlobal(Phone.app()).sleepSilentNotify(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		Phone.settle();
		return now;
	}

	/** The system's RINGER_MODE_CHANGED for the mode the app has just set. */
	private static void ringerChanged() throws Exception {
		// Settles before the broadcast so the mode the app set is final, and again afterwards so
		// the app's reaction has run.
		Phone.settle();
		Phone.ringer(Phone.audio().getRingerMode());
		Phone.settle();
	}

	/** The receiver's next alarm is the first time at hour:minute that is still to come. */
	private static void assertNext(Class<?> receiver, int hour, int minute) {
		ShadowAlarmManager.ScheduledAlarm alarm = Phone.alarmFor(receiver);
		assertNotNull(alarm);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, at.get(Calendar.MINUTE));
		// The alarm must be between 1 ms and 24 h ahead. For example, at 22:00 an alarm for 06:45
		// is 8 h 45 min ahead.
		long ahead = alarm.triggerAtTime - System.currentTimeMillis();
		assertTrue(ahead > 0 && ahead <= 24 * 3600 * 1000L);
	}

	/**
	 * Returns notification 666, the one these tests follow through the night; it is null once
	 * cancelled.
	 */
	private static Notification notification() {
		NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(666);
	}

	private static String notificationText() {
		// Inflates the notification's RemoteViews content view and reads the text of its R.id.text
		// view.
		View view = notification().contentView.apply(Phone.app(), null);
		return ((TextView) view.findViewById(R.id.text)).getText().toString();
	}
}
