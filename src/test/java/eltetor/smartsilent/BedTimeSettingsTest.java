/*
 * Robolectric tests that drive the launcher screen's Bed Time tab the way a user would. They tap
 * views, set time pickers and then confirm or cancel, and check three results: the stored
 * preferences, the alarms scheduled for the start and wake-up receivers, and the labels shown.
 * Each test builds the screen through bedTimeTab, which first waits for the application's start
 * work. It can also mark first-time setup as done; without that mark, the first-time popup is
 * started instead. User steps go through tap or pick, which call Phone.settle so that the app's
 * background preference writes finish before the next assertion.
 */
package eltetor.smartsilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import eltetor.smartsilent.helper.sleepinpeace.ReminderSetActivity;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceFirstTimePopup;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceModePopup;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceReceiver;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceSilentModeOffPopup;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceStartReceiver;
import eltetor.smartsilent.helper.sleepinpeace.UsagePromotionReceiver;
import eltetor.smartsilent.helper.smartsilent.SmartSilent;
import eltetor.smartsilent.utility.AppSharedPreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Bed Time settings, the first-time setup and the usage reminder, from the Bed Time tab. */
@RunWith(RobolectricTestRunner.class)
public class BedTimeSettingsTest {

	/** A phone starts a new process; the JVM keeps these flags, set by a past wake-up time or a night left early. */
	@After
	public void newProcess() {
		// Both are static fields, so a value one test leaves would otherwise reach the next test
		// in the same JVM. These are the values a fresh process starts with, as Phone.bedTime also
		// assumes.
		MyApplication.MANUAL = "no";
		MyApplication.SWITCHED_OFF_EARLY = "";
	}

	/**
	 * With no stored times, switching on schedules the default 22:00 start and 7:00 wake-up. A
	 * confirmed picker changes both the alarm and the label, while a cancelled one changes
	 * neither, so the later checks expect 23:15 and 06:45 rather than 20:30 and 9:00. The default
	 * labels have no leading zero, but labels set by a picker do.
	 */
	@Test
	public void switchAndTimePickersSetTheBedTimeAlarms() throws Exception {
		Activity home = bedTimeTab(true);

		// bedTimeTab leaves Bed Time off, so this first tap turns it on.
		tap(home, R.id.switch_sleepinpeace);
		assertEquals("yes", pref().getString("SLEEP_IN_PEACE_ON"));
		assertAlarm(SleepInPeaceStartReceiver.class, "sleep", 22, 0);
		assertAlarm(SleepInPeaceReceiver.class, "wakeup", 7, 0);
		assertEquals("10:00 PM", text(home, R.id.txt_bedtime));
		assertEquals("7:00 AM", text(home, R.id.txt_wakeuptime));

		pick(home, R.id.ll_sleep_time_edit_layer, R.id.sleep_time_picker, 23, 15, R.id.btn_sleep_ok);
		pick(home, R.id.ll_wakeup_time_edit_layer, R.id.wakeup_time_picker, 6, 45, R.id.btn_wakeup_ok);
		pick(home, R.id.ll_sleep_time_edit_layer, R.id.sleep_time_picker, 20, 30, R.id.btn_sleep_cancel);
		pick(home, R.id.ll_wakeup_time_edit_layer, R.id.wakeup_time_picker, 9, 0, R.id.btn_wakeup_cancel);
		assertEquals("11:15 PM", text(home, R.id.txt_bedtime));
		assertEquals("06:45 AM", text(home, R.id.txt_wakeuptime));
		assertAlarm(SleepInPeaceStartReceiver.class, "sleep", 23, 15);
		assertAlarm(SleepInPeaceReceiver.class, "wakeup", 6, 45);

		// A night is running (as BedTimeNightTest leaves it): switching off ends it.
		MyApplication.SLEEP_IN_PEACE_STARTED = "yes";
		// The running night is set both in memory and in preferences, and the ringer is put on
		// silent. The checks after the tap then show that switching off clears the stored flag and
		// brings back the normal ringer.
		pref().putString("SLEEP_IN_PEACE_STARTED", "yes");
		Phone.audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// pref() writes on a background thread, so settle waits for those writes before the switch
		// handler reads them.
		Phone.settle();
		tap(home, R.id.switch_sleepinpeace);
		assertEquals("no", pref().getString("SLEEP_IN_PEACE_ON"));
		assertEquals("no", pref().getString("SLEEP_IN_PEACE_STARTED"));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, Phone.audio().getRingerMode());
	}

	@Test
	public void smsTextPopupAndWeekDaysScreen() throws Exception {
		// The controller is kept so that the screen can later be paused and resumed, which makes
		// it reread the SMS text and the week days.
		ActivityController<SmartSilent> controller = Robolectric.buildActivity(SmartSilent.class);
		Activity home = bedTimeTab(controller, true);
		tap(home, R.id.switch_sleepinpeace);

		// Auto SMS is on once Bed Time is switched on, so the first tap hides the SMS text row and
		// the second tap shows it again.
		tap(home, R.id.switch_auto_sms);
		assertEquals(View.GONE, home.findViewById(R.id.rl_sms_text_layer).getVisibility());
		tap(home, R.id.switch_auto_sms);
		assertEquals(View.VISIBLE, home.findViewById(R.id.rl_sms_text_layer).getVisibility());

		tap(home, R.id.rl_sms_text_layer);
		SleepInPeaceModePopup sms = Phone.open(SleepInPeaceModePopup.class);
		EditText message = sms.findViewById(R.id.edt_message);
		// A text of only a space is refused: the field shows the to_ask_secret error and the popup
		// stays open.
		message.setText(" ");
		tap(sms, R.id.btn_ok);
		assertEquals(sms.getString(R.string.to_ask_secret), message.getError());
		assertFalse(sms.isFinishing());
		message.setText("Asleep. Call twice if urgent.");
		tap(sms, R.id.btn_ok);
		assertTrue(sms.isFinishing());
		assertEquals("Asleep. Call twice if urgent.", pref().getString("SLEEP_DEFAULT_SMS_TEXT"));

		GridView days = home.findViewById(R.id.daysgrid);
		// Tapping the first day cell opens the week screen. The loop clicks a box only when its
		// state differs from the wanted one, so only days 1, 3 and 6 end up ticked, whatever the
		// defaults were.
		days.performItemClick(days.getChildAt(0), 0, 0);
		ReminderSetActivity week = Phone.open(ReminderSetActivity.class);
		for (int day = 1; day <= 7; day++) {
			CheckBox box = dayBox(week, day);
			if (box.isChecked() != (day == 1 || day == 3 || day == 6)) {
				box.performClick();
			}
		}
		// On the week screen, the wake-up picker reschedules the wake-up alarm as soon as it is
		// confirmed, before Save is tapped.
		pick(week, R.id.ll_morning_alarm_layer, R.id.wakeup_time_picker, 6, 30, R.id.btn_wakeup_ok);
		assertEquals("06:30 AM", text(week, R.id.txt_wakeuptime));
		assertAlarm(SleepInPeaceReceiver.class, "wakeup", 6, 30);
		button(week, "Save").performClick();
		Phone.settle();
		assertTrue(week.isFinishing());
		// Each chosen day number is stored between underscores, so days 1, 3 and 6 become
		// "_1_3_6_".
		assertEquals("_1_3_6_", pref().getString("weeklyDays"));

		// After a pause and resume, the grid shows ticks at positions 0, 2 and 5, because it runs
		// Monday first.
		controller.pause().resume();
		Phone.idle();
		assertEquals("Asleep. Call twice if urgent.", text(home, R.id.txt_sms_message));
		assertEquals("[true, false, true, false, false, true, false]", ticks(home));
	}

	/**
	 * Without the setup mark, the home screen starts the first-time popup and a
	 * UsagePromotionReceiver reminder alarm. Saving with a confirmed 23:00 bed time and the
	 * default 7:00 wake-up does four things: turns Bed Time on, stores APP_READY "1", cancels the
	 * reminder, and starts the week-days screen.
	 */
	@Test
	public void firstTimePopupSetsTheTimesAndTurnsBedTimeOn() throws Exception {
		bedTimeTab(false);
		SleepInPeaceFirstTimePopup first = Phone.open(SleepInPeaceFirstTimePopup.class);
		assertNotNull(Phone.alarmFor(UsagePromotionReceiver.class));

		pick(first, R.id.ll_sleep_time_edit_layer, R.id.sleep_time_picker, 23, 0, R.id.btn_sleep_ok);
		button(first, "Save").performClick();
		Phone.settle();

		assertAlarm(SleepInPeaceStartReceiver.class, "sleep", 23, 0);
		assertAlarm(SleepInPeaceReceiver.class, "wakeup", 7, 0);
		assertTrue(pref().getBoolean("sleep_in_peace_switch"));
		assertEquals("yes", pref().getString("SLEEP_IN_PEACE_ON"));
		assertEquals("1", pref().getString("APP_READY"));
		assertNull(Phone.alarmFor(UsagePromotionReceiver.class));
		assertTrue(first.isFinishing());
		// open asserts that the next screen started is ReminderSetActivity.
		Phone.open(ReminderSetActivity.class);
	}

	@Test
	public void firstTimePopupSavesTheConfirmedTimesNotTheCancelledOnes() throws Exception {
		bedTimeTab(false);
		// Storing a wake-up time one hour in the past makes the popup start from a night whose
		// wake-up has already gone by.
		pref().strictPutLong("SLEEP_SILENT_SETTIME", System.currentTimeMillis() - AlarmManager.INTERVAL_HOUR); // a past wake-up
		Phone.settle();
		SleepInPeaceFirstTimePopup first = Phone.open(SleepInPeaceFirstTimePopup.class);
		pick(first, R.id.ll_sleep_time_edit_layer, R.id.sleep_time_picker, 23, 15, R.id.btn_sleep_ok);
		pick(first, R.id.ll_sleep_time_edit_layer, R.id.sleep_time_picker, 20, 30, R.id.btn_sleep_cancel);
		// Midnight today is already past and comes before the 23:15 bed time, so the stored
		// wake-up date moves to tomorrow. For example, on the 10th the expected value is 11.
		// Calendar.add also handles the end of a month.
		pick(first, R.id.ll_wakeup_time_edit_layer, R.id.wakeup_time_picker, 0, 0, R.id.btn_wakeup_ok);
		Calendar tomorrow = Calendar.getInstance(); // midnight is past and before the bed time
		tomorrow.add(Calendar.DATE, 1);
		assertEquals(tomorrow.get(Calendar.DATE), pref().getInt("SLEEP_IN_PEACE_WAKEUP_DATE"));
		// Cancelling 9:00 keeps the confirmed midnight, so the saved alarms are 23:15 and 0:00.
		pick(first, R.id.ll_wakeup_time_edit_layer, R.id.wakeup_time_picker, 9, 0, R.id.btn_wakeup_cancel);
		button(first, "Save").performClick();
		Phone.settle();

		assertAlarm(SleepInPeaceStartReceiver.class, "sleep", 23, 15);
		assertAlarm(SleepInPeaceReceiver.class, "wakeup", 0, 0);
	}

	/**
	 * Even with a stored text and SLEEP_SMS_EDITED_ON set, a new popup first shows the
	 * sleep_sms_text resource. Once a text has been saved with OK, a fresh popup shows that saved
	 * text instead.
	 */
	@Test
	public void smsTextWithoutUrgentShowsTheDefaultAndTheTextTypedThenStays() throws Exception {
		Phone.started();
		pref().putString("SLEEP_DEFAULT_SMS_TEXT", "Asleep, call later.");
		pref().putString("SLEEP_SMS_EDITED_ON", "yes");
		Phone.settle();
		// The popup is built directly rather than started from the home screen, so Phone.open is
		// not used here.
		SleepInPeaceModePopup sms = Robolectric.buildActivity(SleepInPeaceModePopup.class).setup().get();
		EditText message = sms.findViewById(R.id.edt_message);
		assertEquals(sms.getString(R.string.sleep_sms_text), message.getText().toString());
		message.setText("Asleep. Call twice if urgent.");
		tap(sms, R.id.btn_ok);

		sms = Robolectric.buildActivity(SleepInPeaceModePopup.class).setup().get();
		assertEquals("Asleep. Call twice if urgent.", ((EditText) sms.findViewById(R.id.edt_message)).getText().toString());
	}

	/**
	 * The local broadcast makes the tab show its on layer when the stored switch is true. After
	 * the tab is paused, the same broadcast with the switch false changes nothing, so the layer
	 * stays visible.
	 */
	@Test
	public void homeSwitchBroadcastTurnsTheTabOnAndIsNotTakenOnceTheTabIsLeft() throws Exception {
		ActivityController<SmartSilent> controller = Robolectric.buildActivity(SmartSilent.class);
		Activity home = bedTimeTab(controller, true); // Bed Time off: its pickers are not shown
		pref().putBoolean("sleep_in_peace_switch", true);
		homeSwitch();
		assertEquals(View.VISIBLE, home.findViewById(R.id.sleepinpeace_on_layer).getVisibility());
		assertAlarm(SleepInPeaceStartReceiver.class, "sleep", 22, 0);

		// Pause, resume and pause again leaves the screen paused, as when the tab has been left.
		controller.pause().resume().pause();
		pref().putBoolean("sleep_in_peace_switch", false);
		homeSwitch();
		assertEquals(View.VISIBLE, home.findViewById(R.id.sleepinpeace_on_layer).getVisibility());
	}

	@Test
	public void tabOpenedAt11PmBeforeTheNightStartedOffersToTurnItOnAgain() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The default zone is shifted so that local time reads 23:xx on any host. For example, at
		// 14:20 UTC the offset is (23 − 14) × 3600000 ms, which is +9 h, so local time is 23:20.
		TimeZone.setDefault(new SimpleTimeZone((23 - utcHour) * 3600000, "at 23")); // the phone shows 23:xx
		try {
			MyApplication.SWITCHED_OFF_EARLY = ""; // a new process starts with it (an earlier test class may have set it)
			pref().putBoolean("sleep_in_peace_switch", true); // 22:00 to 7:00, the night not started
			pref().putInt("SLEEP_SILENT_HOUR", 22);
			pref().putInt("SLEEP_IN_PEACE_WAKEUP_HOUR", 7);
			ActivityController<SmartSilent> controller = Robolectric.buildActivity(SmartSilent.class);
			bedTimeTab(controller, true);
			// Stopping and restarting brings the screen back with 23:00 inside the stored
			// 22:00–7:00 window and the night not yet started. That return must start
			// SleepInPeaceSilentModeOffPopup.
			controller.pause().stop().restart().start();
			Phone.open(SleepInPeaceSilentModeOffPopup.class);
		} finally {
			// Restored in finally so that later tests, which compute times in the default zone,
			// are not shifted even when this test fails.
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Cancelling the first-time popup leaves setup undone and Bed Time off, but keeps a daily
	 * UsagePromotionReceiver alarm. Nothing is started before the first, second or third firing,
	 * and after the third firing the first-time popup is started.
	 */
	@Test
	public void usageReminderOpensFirstTimePopupOnTheThirdDay() throws Exception {
		bedTimeTab(false);
		SleepInPeaceFirstTimePopup first = Phone.open(SleepInPeaceFirstTimePopup.class);
		Phone.tap(first, "Cancel");
		assertTrue(first.isFinishing());
		assertEquals("0", MyApplication.APP_READY);
		assertFalse(pref().getBoolean("sleep_in_peace_switch"));
		ShadowAlarmManager.ScheduledAlarm reminder = Phone.alarmFor(UsagePromotionReceiver.class);
		assertEquals(AlarmManager.INTERVAL_DAY, reminder.interval);

		for (int day = 1; day <= 3; day++) {
			assertNull(shadowOf(Phone.app()).getNextStartedActivity());
			Phone.fireAlarm(UsagePromotionReceiver.class);
			Phone.settle();
		}
		Phone.open(SleepInPeaceFirstTimePopup.class);
	}

	/**
	 * The defaults tick the first five positions, Monday to Friday, both in the tab's grid and in
	 * the week screen's chk_day_1 to chk_day_7 boxes.
	 */
	@Test
	public void weekDaysRunMondayFirstAndDefaultToMondayToFriday() throws Exception {
		Activity home = bedTimeTab(true);
		tap(home, R.id.switch_sleepinpeace);
		assertEquals("[true, true, true, true, true, false, false]", ticks(home));

		tap(home, R.id.nights_mode_layer);
		ReminderSetActivity week = Phone.open(ReminderSetActivity.class);
		ArrayList<Boolean> boxes = new ArrayList<>();
		for (int day = 1; day <= 7; day++) {
			boxes.add(dayBox(week, day).isChecked());
		}
		assertEquals("[true, true, true, true, true, false, false]", boxes.toString());
	}

	@Test
	public void bedTimeEarlierThanNowIsNextSetForTomorrow() throws Exception {
		Activity home = bedTimeTab(true);
		tap(home, R.id.switch_sleepinpeace);
		Calendar now = Calendar.getInstance();
		// The chosen time is 30 minutes before now, held at 0:00 just after midnight. For example,
		// at 09:10 it is 550 − 30 = 520 minutes, giving 8:40. At 00:10, max(0, −20) gives 0:00,
		// which is still past.
		int earlier = Math.max(0, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - 30);
		pick(home, R.id.ll_sleep_time_edit_layer, R.id.sleep_time_picker, earlier / 60, earlier % 60, R.id.btn_sleep_ok);
		assertTrue(Phone.alarmFor(SleepInPeaceStartReceiver.class).triggerAtTime <= System.currentTimeMillis());

		// Once fired, the start receiver schedules the same clock time again, and that time must
		// fall within the next day.
		Phone.fireAlarm(SleepInPeaceStartReceiver.class); // at once, as AlarmManager does with a past time
		Phone.settle();
		assertAlarm(SleepInPeaceStartReceiver.class, "sleep", earlier / 60, earlier % 60);
		long ahead = Phone.alarmFor(SleepInPeaceStartReceiver.class).triggerAtTime - System.currentTimeMillis();
		assertTrue(ahead > 0 && ahead < AlarmManager.INTERVAL_DAY);
	}

	/** The launcher screen on its Bed Time tab, after (or before) the first-time setup. */
	private Activity bedTimeTab(boolean setUp) throws Exception {
		return bedTimeTab(Robolectric.buildActivity(SmartSilent.class), setUp);
	}

	/**
	 * Clears the static caller lists and waits for the start work before the screen exists.
	 * APP_READY "1" must be set before setup(), because creating the screen is when the first-time
	 * popup is or isn't started. idle then runs what creation posted to the main looper.
	 */
	private Activity bedTimeTab(ActivityController<SmartSilent> controller, boolean setUp) throws Exception {
		Phone.started();
		Phone.settle();
		if (setUp) {
			MyApplication.APP_READY = "1";
		}
		Activity home = controller.setup().get();
		Phone.idle();
		return home;
	}

	private static void homeSwitch() throws InterruptedException {
		// The settle before sending lets the caller's preference writes finish before the receiver
		// reads them. The settle after sending waits for the receiver's own writes.
		Phone.settle();
		LocalBroadcastManager.getInstance(Phone.app()).sendBroadcast(new Intent("sleep_in_peace_home_switch"));
		Phone.settle();
	}

	private static AppSharedPreference pref() {
		// A new AppSharedPreference is made on each call, so the test holds no cached values of
		// its own.
		return new AppSharedPreference(Phone.app());
	}

	/** The user taps the view, then takes a moment (the app's preference writes finish). */
	private static void tap(Activity screen, int id) throws InterruptedException {
		screen.findViewById(id).performClick();
		Phone.settle();
	}

	private static void pick(Activity screen, int row, int picker, int hour, int minute, int button)
			throws InterruptedException {
		tap(screen, row);
		TimePicker timePicker = screen.findViewById(picker);
		assertEquals(View.VISIBLE, timePicker.getVisibility());
		timePicker.setHour(hour);
		timePicker.setMinute(minute);
		tap(screen, button);
	}

	/**
	 * Checks two things: the trigger time in the default zone, and the hour and minute extras the
	 * receiver gets, named extra + "_hour" and extra + "_min". A missing extra reads −1, so the
	 * compared strings show which part differs, for example "23:15" against "23:-1".
	 */
	private static void assertAlarm(Class<?> receiver, String extra, int hour, int minute) {
		ShadowAlarmManager.ScheduledAlarm alarm = Phone.alarmFor(receiver);
		assertNotNull(receiver.getSimpleName(), alarm);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(hour + ":" + minute, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(hour + ":" + minute, intent.getIntExtra(extra + "_hour", -1) + ":" + intent.getIntExtra(extra + "_min", -1));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static CheckBox dayBox(Activity screen, int day) {
		// Ids chk_day_1 to chk_day_7 are looked up by name at run time, so day is 1-based and runs
		// Monday first.
		return screen.findViewById(screen.getResources().getIdentifier("chk_day_" + day, "id", screen.getPackageName()));
	}

	private static View button(Activity screen, String label) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches text that contains the label, ignoring case. Requiring
		// exactly one match makes an ambiguous label fail, with the label as the message.
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(label, 1, found.size());
		return found.get(0);
	}

	/** Which days the Bed Time tab's grid shows ticked, Monday first. */
	private static String ticks(Activity home) {
		GridView days = home.findViewById(R.id.daysgrid);
		ArrayList<Boolean> ticked = new ArrayList<>();
		for (int i = 0; i < days.getChildCount(); i++) {
			ImageView tick = days.getChildAt(i).findViewById(R.id.day_enable);
			// A cell counts as ticked when its day_enable image was made from sleep_com_tick.
			// There is one entry per laid-out grid child.
			ticked.add(shadowOf(tick.getDrawable()).getCreatedFromResId() == R.drawable.sleep_com_tick);
		}
		return ticked.toString();
	}
}
