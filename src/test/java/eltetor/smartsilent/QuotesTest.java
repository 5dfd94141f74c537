/*
 * Drives the daily quote feature end to end: the repeating morning alarm, what firing it opens or
 * notifies, the quote screen's share, Facebook and opt-out controls, the menu switch that removes
 * or sets the alarm, the wrap of the quote index and the bookkeeping of tapped or swiped alerts.
 * Each test starts with Phone.started() and moves time forward only by rewriting a saved date in
 * the "SmartSilent" preferences to yesterday. Helpers read results back as the user or system
 * would see them: started intents, notification 1001, rows in the timer table and views found by
 * their text.
 */
package eltetor.smartsilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Session;

import eltetor.smartsilent.database.DatabaseAdapter;
import eltetor.smartsilent.helper.quotes.DailyQuotesPopUp;
import eltetor.smartsilent.helper.quotes.DailyQuotesPopUpConfirm;
import eltetor.smartsilent.helper.quotes.InspirationalQuoteStore;
import eltetor.smartsilent.helper.quotes.QuotesReceiver;
import eltetor.smartsilent.helper.smartsilent.SmartSilent;
import eltetor.smartsilent.utility.AlertMngr;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

/** The daily quote alert, the quote screen and its switch. */
@RunWith(RobolectricTestRunner.class)
public class QuotesTest {

	/**
	 * FIRST is what the quote screen shows on the first day and SECOND on the next; getQuoteDB
	 * also returns SECOND for index 2 and FIRST again for index 6.
	 */
	private static final String FIRST = "The best way to get started is to quit talking and begin doing.";
	private static final String SECOND = "Don't watch the clock; do what it does. Keep going.";

	/**
	 * The Facebook active session is static, so a login begun by the share test would otherwise
	 * still be active in the next test.
	 */
	@After
	public void forgetFacebookSession() {
		Session.setActiveSession(null);
	}

	/**
	 * Firing while locked opens nothing until the unlock broadcast; a second firing on the same
	 * day opens nothing; once the saved show date is yesterday, firing opens the screen at once.
	 */
	@Test
	public void quoteAlarmOpensQuoteScreenOnUnlockOrAtOnceOncePerDay() throws Exception {
		Phone.started();
		// The alarm must already exist after startup, set for 5:30 and repeating every day.
		ShadowAlarmManager.ScheduledAlarm alarm = Phone.alarmFor(QuotesReceiver.class);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(5, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

		Phone.fireAlarm(QuotesReceiver.class); // the phone is locked
		Phone.settle();
		// Neither an activity nor notification 1001 may appear before the user unlocks.
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		assertNull(notification());
		// ACTION_USER_PRESENT is the unlock broadcast; the quote held back by the locked firing
		// opens on it.
		Phone.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Phone.open(DailyQuotesPopUp.class);
		Phone.settle();

		// With the home screen on top, a second firing on the same day must open nothing, since
		// the quote is shown once per day.
		Phone.onTop(SmartSilent.class);
		fireQuoteAlarmAgain();
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());

		prefs().edit().putString("daily_quote_time", day("MM/dd", -1)).commit(); // the next day
		// daily_quote_time now holds yesterday in month/day form, so the stored day differs from
		// today and this firing opens the screen.
		fireQuoteAlarmAgain();
		Phone.open(DailyQuotesPopUp.class);
	}

	/**
	 * Share, Facebook login and the next day's quote with its opt-out checkbox, all on the quote
	 * screen.
	 */
	@Test
	public void quoteScreenSharesLogsInToFacebookAndShowsNextQuoteNextDay() throws Exception {
		Phone.started();
		DailyQuotesPopUp popup = Robolectric.buildActivity(DailyQuotesPopUp.class).setup().get();
		assertEquals(FIRST, quote(popup));

		popup.findViewById(R.id.share_icon).performClick();
		// Share goes through a chooser whose EXTRA_INTENT is the send intent; only the start of
		// its text is checked, so anything may follow the quote.
		Intent chooser = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(FIRST));

		popup.findViewById(R.id.facebook_icon).performClick();
		// The login activity is started from posted work, so the queue is run before looking for
		// it.
		Phone.idle();
		ShadowActivity.IntentForResult login = shadowOf(popup).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(64206, login.requestCode);
		Phone.settle();

		// Moving last_quote_date back one day, in year-month-day form, makes a newly built screen
		// advance to the next quote.
		prefs().edit().putString("last_quote_date", day("yyyy-MM-dd", -1)).commit(); // the next day
		popup = Robolectric.buildActivity(DailyQuotesPopUp.class).setup().get();
		assertEquals(SECOND, quote(popup));
		// The don't-want checkbox must be visible; tapping it opens the confirm screen and
		// finishes the quote screen.
		View dontWant = popup.findViewById(R.id.id_alert_cbox);
		assertTrue(dontWant.isShown());
		dontWant.performClick();
		Phone.open(DailyQuotesPopUpConfirm.class);
		assertTrue(popup.isFinishing());
	}

	/**
	 * Switch off and OK removes the alarm and the timer row; switch on and Close changes nothing;
	 * switch on and OK sets both, and the next firing posts a notification whose tap opens the
	 * quote screen and whose swipe finishes it.
	 */
	@Test
	public void quoteAlertSwitchRemovesAndSetsAlarmAndThenNotifies() throws Exception {
		Phone.started();
		SmartSilent home = Robolectric.buildActivity(SmartSilent.class).setup().get();
		DailyQuotesPopUpConfirm confirm = confirm(home);
		toggle(confirm, false);
		click(confirm, "OK");
		Phone.settle();
		assertNull(Phone.alarmFor(QuotesReceiver.class));
		assertEquals(0, timerRows());

		// toggle asserts the switch starts in the opposite state, so reopening here checks that
		// off and OK was kept and, next, that on and Close left it off.
		confirm = confirm(home);
		toggle(confirm, true);
		click(confirm, "Close");
		Phone.settle();
		// Close discards the switch change, so the alarm stays removed.
		assertNull(Phone.alarmFor(QuotesReceiver.class));

		confirm = confirm(home);
		toggle(confirm, true);
		click(confirm, "OK");
		Phone.settle();
		assertTrue(confirm.isFinishing());
		assertEquals(1, timerRows());

		// Unlike the locked firing in the first test, this firing must post notification 1001.
		Phone.fireAlarm(QuotesReceiver.class);
		Phone.settle();
		Notification shown = notification();
		assertNotNull(shown);
		shown.contentIntent.send();
		DailyQuotesPopUp popup = Phone.open(DailyQuotesPopUp.class);
		// Swiping the notification away finishes the quote screen its tap opened.
		shown.deleteIntent.send();
		Phone.settle();
		assertTrue(popup.isFinishing());
	}

	/**
	 * An index past the last quote wraps: index 6 gives FIRST, and quote_i then reads 1.
	 */
	@Test
	public void quoteIndexWrapsAfterLastQuote() throws Exception {
		Phone.started();
		Context app = Phone.app();
		assertEquals(SECOND, InspirationalQuoteStore.getQuoteDB(app, 2));
		assertEquals("Small steps every day add up to big results.", InspirationalQuoteStore.getQuoteDB(app, 5));
		Phone.settle(); // a day goes by: the index each call saves is written before the next call
		assertEquals(FIRST, InspirationalQuoteStore.getQuoteDB(app, 6));
		Phone.settle();
		assertEquals(1, prefs().getInt("quote_i", 0));
	}

	/**
	 * Notifications 1001 and 1002 share one intent; tapping and then swiping 1001 must leave only
	 * 1002 in alert_notification_list, wrapped as sep1002sep.
	 */
	@Test
	public void twoAlertsKeepTheirOwnTapAndSwipe() throws Exception {
		Phone.started();
		AlertMngr alerts = new AlertMngr();
		alerts.setNotification(true);
		Intent quote = new Intent(Phone.app(), DailyQuotesPopUp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		alerts.setAlertNotification(Phone.app(), "Quote", "", quote, 1001);
		Phone.settle();
		alerts.setAlertNotification(Phone.app(), "Quote", "", quote, 1002);
		Phone.settle();
		notification().contentIntent.send();
		Phone.open(DailyQuotesPopUp.class);
		notification().deleteIntent.send();
		Phone.idle(); // the delete receiver runs and starts its write
		Phone.settle();
		assertEquals("sep1002sep", prefs().getString("alert_notification_list", null));
	}

	/** A phone makes a new receiver for each broadcast; Robolectric keeps one, with its fields. */
	private static void fireQuoteAlarmAgain() throws InterruptedException {
		// Sending the alarm's saved intent to a fresh QuotesReceiver keeps fields set by an
		// earlier broadcast from changing the outcome.
		ShadowPendingIntent operation = shadowOf(Phone.alarmFor(QuotesReceiver.class).operation);
		new QuotesReceiver().onReceive(Phone.app(), operation.getSavedIntent());
		Phone.settle();
	}

	private static DailyQuotesPopUpConfirm confirm(SmartSilent home) throws InterruptedException {
		// Pending work is settled first; then the quote alert menu item is tapped on the home
		// screen and the confirm screen must open.
		Phone.settle();
		shadowOf(home).clickMenuItem(R.id.quote_alert_menu);
		return Phone.open(DailyQuotesPopUpConfirm.class);
	}

	private static void toggle(DailyQuotesPopUpConfirm confirm, boolean on) {
		Switch option = (Switch) confirm.findViewById(R.id.my_switch);
		// The assert fails when the switch already shows the wanted state, so each call also
		// checks what the previous visit saved.
		assertEquals(!on, option.isChecked());
		option.performClick();
	}

	/** Taps the view showing this text. */
	private static void click(DailyQuotesPopUpConfirm confirm, String text) {
		// Searches the whole window from the decor view; fails when no view shows the text or its
		// click reached no listener.
		assertTrue(click(confirm.getWindow().getDecorView(), text));
	}

	private static boolean click(View view, String text) {
		// Depth first, in child order: the first TextView, buttons included, whose text equals
		// text exactly is clicked and its performClick result returned; contentEquals compares
		// with any CharSequence, so styled text matches too.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (click(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String quote(DailyQuotesPopUp popup) {
		return ((TextView) popup.findViewById(R.id.app_alerts_text)).getText().toString();
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads only id 1001 and gives null when that id is not posted.
		return shadowOf(nm).getNotification(1001);
	}

	private static int timerRows() {
		// Opens and closes its own adapter on each call; only rows whose module is "Quotes" are
		// counted.
		DatabaseAdapter db = new DatabaseAdapter(Phone.app());
		db.open();
		int rows = db.getAllTimerWithModuleName("Quotes").getCount();
		db.close();
		return rows;
	}

	private static SharedPreferences prefs() {
		return Phone.app().getSharedPreferences("SmartSilent", Context.MODE_PRIVATE);
	}

	private static String day(String pattern, int offset) {
		// An offset of -1 gives yesterday; the fixed en-US locale keeps the digits and separators
		// the same whatever the default locale is.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, offset);
		return new SimpleDateFormat(pattern, new Locale("en", "US")).format(day.getTime());
	}
}
