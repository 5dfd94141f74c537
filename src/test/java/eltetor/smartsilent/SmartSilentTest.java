/*
 * Exercises starting and ending a Smart Silent session: started from the tab with a tick box or
 * the hour spinner, or from the ringer going silent, and ended by the end alarm, the disable
 * screen, a swipe of the status notification or a normal ringer. startFromTab drives the tab and
 * returns the end alarm's time, found by matching the request code saved as SSUniqueId. Results
 * are read back from the ringer mode, the RTC_WAKEUP end alarm, notification 555 and its
 * RemoteViews text, MyApplication.IS_SMART_SILENT_ON and the "SmartSilent" preferences. Two tests
 * call SmartSilentGlobal directly to check how spinner positions become hours and how the end text
 * is built from saved fields.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import eltetor.smartsilent.helper.smartsilent.SmartReceiver;
import eltetor.smartsilent.helper.smartsilent.SmartSilent;
import eltetor.smartsilent.helper.smartsilent.SmartSilentDisable;
import eltetor.smartsilent.helper.smartsilent.SmartSilentFinishPopup;
import eltetor.smartsilent.helper.smartsilent.SmartSilentFragmentTimer;
import eltetor.smartsilent.helper.smartsilent.SmartSilentGlobal;
import eltetor.smartsilent.helper.smartsilent.SmartSilentModePopup;
import eltetor.smartsilent.helper.smartsilent.SmartSilentModePopupConfirm;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** J2 to J4: Smart Silent on, off and from the ringer. */
@RunWith(RobolectricTestRunner.class)
public class SmartSilentTest {

	@Test
	public void smartSilentOnFromTheTab() throws Exception {
		Phone.started();
		long end = startFromTab(R.id.check_30min);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, Phone.audio().getRingerMode());
		// The end must be 30 * 60 * 1000 = 1,800,000 ms from now, with 5 s allowed for the time
		// spent in setup.
		assertTrue(Math.abs(end - System.currentTimeMillis() - 30 * 60 * 1000) < 5000);
		assertEquals(AlarmManager.RTC_WAKEUP, Phone.alarmFor(SmartReceiver.class).type);
		// The status must show "till" and the end time in clock() form, so an end at 21:35 shows
		// "till" and "9:35 PM".
		assertTrue(status().contains("till") && status().contains(clock(end)));

		SmartSilentModePopup popup = Phone.open(SmartSilentModePopup.class);
		EditText text = (EditText) popup.findViewById(R.id.edt_message);
		// The default reply includes the urgent-SMS hint.
		assertTrue(text.getText().toString().contains(". If it is urgent"));
		// Whitespace-only text is refused: the field shows the to_ask_secret error and the popup
		// stays open.
		text.setText(" ");
		popup.findViewById(R.id.btn_ok).performClick();
		// String.valueOf turns a missing error into "null", so the compare fails instead of
		// throwing.
		assertEquals(popup.getString(R.string.to_ask_secret), String.valueOf(text.getError()));
		assertFalse(popup.isFinishing());
		// Info opens a popup window, not an activity.
		click(popup, "Info");
		assertTrue(shadowOf(Phone.app()).getLatestPopupWindow().isShowing());
		text.setText("In a meeting, SMS urgent if it is");
		popup.findViewById(R.id.btn_ok).performClick();
		assertTrue(popup.isFinishing());
		Phone.settle();
		assertEquals("In a meeting, SMS urgent if it is", prefs().getString("DEFAULT_SMS_TEXT", null));

		// The session is stopped directly so the tab can start a new one.
		new SmartSilentGlobal(Phone.app()).stopSmartSilent();
		Phone.idle();
		long twoHours = startFromTab(0);
		// The seconds left must be 7200, give or take 5.
		assertEquals(2 * 3600, (twoHours - System.currentTimeMillis()) / 1000, 5);
	}

	@Test
	public void smartSilentOffByAlarmDisableAndSwipe() throws Exception {
		Phone.started();
		long end = startFromTab(R.id.check_30min);
		Phone.settle();
		// The phone fires the alarm at its time; the JVM clock can't be moved on, so the end
		// time (the truncated alarm id) is dated now.
		prefs().edit().putInt("SSUniqueId", (int) System.currentTimeMillis()).commit();
		// Firing the end alarm with SSUniqueId dated now ends the session; echoing the ringer mode
		// delivers the change the app made, which must be normal, with notification 555 gone.
		Phone.fireAlarm(SmartReceiver.class);
		Phone.ringer(Phone.audio().getRingerMode());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, Phone.audio().getRingerMode());
		assertNull(shadowOf(notifications()).getNotification(555));
		SmartSilentFinishPopup finish = Phone.open(SmartSilentFinishPopup.class);
		// The finish text must read "Smart Silent is off at", then anything, the end time in
		// clock() form and a full stop.
		assertTrue(text(finish, R.id.ssm_text).matches("Smart Silent is off at .*" + clock(end) + "\\."));
		Phone.onTop(SmartSilentFinishPopup.class);
		finish.findViewById(R.id.ssm_okbut).performClick();
		assertTrue(finish.isFinishing());

		// In a second, 15-minute session a fresh home screen shows btn_disable on the tab, and
		// Cancel on the disable screen keeps the session on.
		startFromTab(R.id.check_15min);
		shadowOf(Phone.app()).clearNextStartedActivities();
		SmartSilent home = Robolectric.buildActivity(SmartSilent.class).setup().get();
		Phone.idle();
		home.findViewById(R.id.btn_smart_silent).performClick();
		Phone.idle();
		assertTrue(home.findViewById(R.id.btn_disable).isShown());
		home.findViewById(R.id.btn_disable).performClick();
		Phone.open(SmartSilentDisable.class).findViewById(R.id.btn_disable_cancel).performClick();
		assertEquals("yes", MyApplication.IS_SMART_SILENT_ON);
		shadowOf(Phone.app()).clearNextStartedActivities();
		// Tapping notification 555 also opens the disable screen; its OK ends the session and
		// removes both the end alarm and the notification.
		shadowOf(notifications()).getNotification(555).contentIntent.send();
		Phone.open(SmartSilentDisable.class).findViewById(R.id.btn_disable_ok).performClick();
		assertEquals("no", MyApplication.IS_SMART_SILENT_ON);
		assertNull(Phone.alarmFor(SmartReceiver.class));
		assertNull(shadowOf(notifications()).getNotification(555));

		// Swiping notification 555 away ends a third session and opens the finish popup.
		startFromTab(R.id.check_15min);
		shadowOf(Phone.app()).clearNextStartedActivities();
		shadowOf(notifications()).getNotification(555).deleteIntent.send();
		Phone.idle();
		assertEquals("no", MyApplication.IS_SMART_SILENT_ON);
		Phone.open(SmartSilentFinishPopup.class);
	}

	@Test
	public void ringerSilentOffersSessionAndNormalEndsIt() throws Exception {
		Phone.started();
		Phone.ringer(AudioManager.RINGER_MODE_SILENT);
		SmartSilentModePopupConfirm confirm = Phone.open(SmartSilentModePopupConfirm.class);
		assertTrue(confirm.getFragmentManager().findFragmentById(R.id.smartsilent_fragment_timer)
				instanceof SmartSilentFragmentTimer);
		assertEquals("Switch OFF Silent Mode after:", text(confirm, R.id.txt_smart_silent_popup_confirm_title));
		confirm.findViewById(R.id.btn_ok).performClick();
		Phone.idle();
		assertTrue(confirm.isFinishing());
		assertEquals("yes", MyApplication.IS_SMART_SILENT_ON);
		assertNotNull(Phone.alarmFor(SmartReceiver.class));
		assertNotNull(shadowOf(notifications()).getNotification(555));
		Phone.open(SmartSilentModePopup.class);

		Phone.settle();
		Phone.ringer(AudioManager.RINGER_MODE_NORMAL);
		assertEquals("no", MyApplication.IS_SMART_SILENT_ON);
		assertNull(Phone.alarmFor(SmartReceiver.class));
		assertNull(shadowOf(notifications()).getNotification(555));
		Phone.open(SmartSilentFinishPopup.class);
	}

	@Test
	public void spinnerLabelsTurnIntoHours() throws Exception {
		Phone.started();
		SmartSilentGlobal global = new SmartSilentGlobal(Phone.app());
		Spinner spinner = new Spinner(Phone.app());
		spinner.setAdapter(ArrayAdapter.createFromResource(Phone.app(), R.array.hour_spinner_array,
				android.R.layout.simple_spinner_item));
		// hours[i] is what spinner position i must mean: SMART_SILENT_SETTIME must land that many
		// hours from now within 5 s, so position 4 gives 6 h, 21,600,000 ms; a failure reports the
		// selected label.
		int[] hours = { 1, 2, 3, 4, 6, 8, 12, 24, 48 };
		for (int i = 0; i < hours.length; i++) {
			spinner.setSelection(i);
			long now = System.currentTimeMillis();
			global.fragmentConfirmOkclick(4, 15, i, "no", spinner);
			// Settles so the value read is this pass's write and not the one before.
			Phone.settle();
			long set = prefs().getLong("SMART_SILENT_SETTIME", 0);
			assertTrue(spinner.getSelectedItem() + "", Math.abs(set - now - hours[i] * 3600000L) < 5000);
		}
	}

	@Test
	public void endTextWithAndWithoutSetTime() throws Exception {
		Phone.started();
		SmartSilentGlobal global = new SmartSilentGlobal(Phone.app());
		Calendar today = Calendar.getInstance();
		SharedPreferences.Editor edit = prefs().edit().putInt("hourofday", 21).putInt("minute", 7)
				.putInt("SMART_SILENT_DATE", today.get(Calendar.DAY_OF_MONTH))
				.putInt("SMART_SILENT_MONTH", today.get(Calendar.MONTH))
				.putInt("SMART_SILENT_YEAR", today.get(Calendar.YEAR));
		// Later commits add to these values and never remove them, so each later case still has
		// today's date and 21:07 saved.
		edit.commit();
		assertEquals("Smart Silent is off at 9:07 PM.", global.getBuildTime());
		Phone.settle();
		edit.putString("SMART_SILENT_MODE", "Switch OFF Vibrate/Silent after:").putString("MANUAL_VOLUME", "yes").commit();
		assertEquals("Vibrate/Silent mode is off.", global.getBuildTime());
		Phone.settle();
		edit.putInt("DEFAULT_TIME", 3).putString("MANUAL_VOLUME", "no").commit();
		assertEquals("Vibrate/Silent mode is off.", global.getBuildTime());
	}

	/** Opens the Smart Silent tab, ticks a time (0: "2 hours" from the spinner), taps OK; the end time. */
	private static long startFromTab(int box) throws InterruptedException {
		SmartSilent home = Robolectric.buildActivity(SmartSilent.class).setup().get();
		home.findViewById(R.id.btn_smart_silent).performClick();
		Phone.idle();
		// A box of 0 picks spinner position 1, the two-hour label, then taps the spinner row to
		// choose it; any other value is the id of a tick box.
		if (box == 0) {
			((Spinner) home.findViewById(R.id.hour_spinner)).setSelection(1);
			Phone.idle();
			home.findViewById(R.id.layout_spinner).performClick();
		} else {
			home.findViewById(box).performClick();
		}
		home.findViewById(R.id.btn_ok).performClick();
		Phone.ringer(Phone.audio().getRingerMode()); // the system tells of the app's change
		assertEquals("yes", MyApplication.IS_SMART_SILENT_ON);
		Phone.settle();
		// The end alarm is the one whose request code equals SSUniqueId; its trigger time is
		// returned, and the test fails when no alarm matches.
		for (ShadowAlarmManager.ScheduledAlarm alarm : Phone.alarms().getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getRequestCode() == prefs().getInt("SSUniqueId", 0)) {
				return alarm.triggerAtTime;
			}
		}
		throw new AssertionError("no end alarm");
	}

	/** The text of notification 555, as its RemoteViews show it. */
	private static String status() {
		Notification n = shadowOf(notifications()).getNotification(555);
		// Applies the RemoteViews into a throwaway FrameLayout parent and reads R.id.text, as the
		// notification would show it.
		View view = n.contentView.apply(Phone.app(), new FrameLayout(Phone.app()));
		return ((TextView) view.findViewById(R.id.text)).getText().toString();
	}

	/** "9:05 PM": the 12-hour form the app shows. */
	private static String clock(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Hour 0 prints as 12 AM, 12 as 12 PM and 21 as 9 PM; minutes are padded to two digits, so
		// 21:05 gives "9:05 PM".
		int hour = c.get(Calendar.HOUR_OF_DAY);
		return (hour > 12 ? hour - 12 : hour == 0 ? 12 : hour) + ":"
				+ String.format("%02d", c.get(Calendar.MINUTE)) + (hour >= 12 ? " PM" : " AM");
	}

	private static void click(Activity screen, String label) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains label, ignoring case; the
		// first match is clicked, and no match throws IndexOutOfBoundsException.
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// Runs the work the click posted, such as showing a popup window.
		Phone.idle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static SharedPreferences prefs() {
		// This is the file these tests read SSUniqueId, DEFAULT_SMS_TEXT, SMART_SILENT_SETTIME and
		// the end-time fields from.
		return Phone.app().getSharedPreferences("SmartSilent", Context.MODE_PRIVATE);
	}
}
