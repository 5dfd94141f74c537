/*
 * Checks what happens while a Smart Silent session runs: each missed caller gets one SMS reply,
 * urgent SMS opens an alert, failed replies are retried and then listed, and answered calls or a
 * normal ringer send nothing. Every test first starts a session through the app's own screens with
 * startSession, then plays calls and messages through Phone and reads outgoing SMS from the
 * ShadowSmsManager. sentResult plays back the result of the last SMS through its sent
 * PendingIntent, which drives the success and retry paths. PhoneBook and NamelessBook answer
 * contact lookups, so lists show a name, a number, or the number of a contact with no name.
 */
package eltetor.smartsilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import eltetor.smartsilent.helper.sleepinpeace.SmsNotSendPopup;
import eltetor.smartsilent.helper.smartsilent.SmartSilent;
import eltetor.smartsilent.helper.smartsilent.SmartSilentAlarmAlertActivity;
import eltetor.smartsilent.helper.smartsilent.SmartSilentModePopup;
import eltetor.smartsilent.helper.smartsilent.SmartSilentPopup;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.SmsRetryReceiver;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/** J5 to J7: missed calls, urgent SMS and failed replies while Smart Silent is on. */
@RunWith(RobolectricTestRunner.class)
public class SmartSilentCallsTest {

	/**
	 * This is the reply saved in startSession; each reply sent is this text, a space and the
	 * phone_in_silent3 string.
	 */
	private static final String REPLY = "In a meeting, back soon";
	private static final String ALICE = "5551234567";
	private static final String BOB = "5559876543";

	@Test
	public void missedCallsGetOneReplyEachAndAreListedWithCallButtons() throws Exception {
		Phone.started();
		// Lookups for ALICE now return a name, so her row shows it while BOB's shows his number.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		startSession();
		String expected = REPLY + " " + Phone.app().getText(R.string.phone_in_silent3);

		Phone.missedCall(ALICE);
		assertEquals(ALICE + ":" + expected, lastSms());
		Phone.missedCall(BOB);
		assertEquals(BOB + ":" + expected, lastSms());
		// Holding BOB's params object and finding the very same one after ALICE calls again proves
		// no second reply went out.
		ShadowSmsManager.TextMultipartParams toBob = sms().getLastSentMultipartTextMessageParams();
		Phone.missedCall(ALICE);
		assertSame(toBob, sms().getLastSentMultipartTextMessageParams());

		sentResult(Activity.RESULT_OK);
		SmartSilentPopup popup = Phone.open(SmartSilentPopup.class);
		ListView list = popup.findViewById(R.id.urgent_caller_list_view);
		// Three calls give two rows, because a repeat caller is listed once.
		assertEquals(2, list.getChildCount());
		assertEquals("Alice", rowText(list, 0));
		assertEquals(BOB, rowText(list, 1));
		list.getChildAt(1).findViewById(R.id.action_call).performClick();
		assertDials(BOB);

		assertEquals(View.GONE, popup.findViewById(R.id.AdView_layout).getVisibility());
		assertEquals(View.GONE, popup.findViewById(R.id.InterstitialAd_layout).getVisibility());
		((ViewGroup) popup.findViewById(R.id.success_layout)).getChildAt(0).performClick();
		// The first child of success_layout closes the popup.
		assertTrue(popup.isFinishing());
	}

	@Test
	public void urgentSmsAlertsCallsBackAndLaterListsTheSenders() throws Exception {
		Phone.started();
		startSession();

		Phone.sms(ALICE, "Please call, urgent");
		SmartSilentAlarmAlertActivity alert = Phone.open(SmartSilentAlarmAlertActivity.class);
		assertEquals(ALICE, ((TextView) alert.findViewById(R.id.ssm_text)).getText().toString());
		alert.findViewById(R.id.action_call).performClick();
		assertDials(ALICE);

		Phone.sms(BOB, "URGENT: where are you?");
		alert = Phone.open(SmartSilentAlarmAlertActivity.class);
		Phone.onTop(SmartSilentAlarmAlertActivity.class);
		((ViewGroup) ((ViewGroup) alert.findViewById(R.id.action_call).getParent())).getChildAt(0).performClick();
		assertTrue(alert.isFinishing());
		SmartSilentPopup popup = Phone.open(SmartSilentPopup.class);
		assertEquals(Phone.app().getString(R.string.urgent_call1),
				((TextView) popup.findViewById(R.id.urgent_callers_title)).getText().toString());
		ListView list = popup.findViewById(R.id.urgent_caller_list_view);
		assertEquals(2, list.getChildCount());
		assertEquals(BOB, rowText(list, 1));
	}

	@Test
	public void urgentSmsWithNoTaskAlertsWithTheNumberOfANamelessContact() throws Exception {
		Phone.started();
		Robolectric.setupContentProvider(NamelessBook.class, ContactsContract.AUTHORITY);
		startSession();
		noTask();

		Phone.sms(BOB, "urgent");
		SmartSilentAlarmAlertActivity alert = Phone.open(SmartSilentAlarmAlertActivity.class);
		assertEquals(BOB, ((TextView) alert.findViewById(R.id.ssm_text)).getText().toString());
		((ViewGroup) ((ViewGroup) alert.findViewById(R.id.action_call).getParent())).getChildAt(0).performClick();
		Phone.open(SmartSilentPopup.class);
		Phone.ringer(AudioManager.RINGER_MODE_NORMAL); // the session ends: the urgent list again
		Phone.open(SmartSilentPopup.class);
	}

	@Test
	public void failedReplyIsRetriedThenListedAsNotSent() throws Exception {
		Phone.started();
		startSession();
		Phone.missedCall(ALICE);
		sentResult(Activity.RESULT_OK);
		// Clears activities started for ALICE's reply, so the null checks in the loop see only
		// what BOB's failures start.
		shadowOf(Phone.app()).clearNextStartedActivities();

		String toBob = BOB + ":" + REPLY + " " + Phone.app().getText(R.string.phone_in_silent3);
		Phone.missedCall(BOB);
		for (int retry = 0; retry < 3; retry++) {
			assertEquals(toBob, lastSms());
			sentResult(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
			// Clearing the last params makes lastSms throw unless the retry alarm really sends
			// again.
			sms().clearLastSentMultipartTextMessageParams();
			assertNull(shadowOf(Phone.app()).getNextStartedActivity());
			Phone.fireAlarm(SmsRetryReceiver.class);
		}
		assertEquals(toBob, lastSms());
		noTask();
		sentResult(SmsManager.RESULT_ERROR_NO_SERVICE);

		SmsNotSendPopup popup = Phone.open(SmsNotSendPopup.class);
		ListView list = popup.findViewById(R.id.sms_not_sent_list_view);
		assertEquals(1, list.getChildCount());
		assertEquals(BOB, rowText(list, 0));
		// The not-sent number is saved followed by a comma.
		assertEquals(BOB + ",", new AppSharedPreference(Phone.app()).getString("s_sms_not_sent_phone_numbers"));
	}

	@Test
	public void onlyUrgentSmsAlerts() throws Exception {
		Phone.started();
		startSession();

		Phone.sms(ALICE, "See you at lunch");
		Phone.sms(ALICE, "It is not urgent");
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		Phone.sms(ALICE, "Urgent!");
		Phone.open(SmartSilentAlarmAlertActivity.class);
	}

	@Test
	public void answeredCallOrNormalRingerGetsNoReply() throws Exception {
		Phone.started();
		startSession();

		Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
		Phone.callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		Phone.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
		Phone.ringer(AudioManager.RINGER_MODE_NORMAL);
		Phone.missedCall(BOB);
		assertNull(sms().getLastSentMultipartTextMessageParams());
		assertTrue(AppGlobalProp.incomingContactNumbers.isEmpty());
	}

	/** A session started as the Smart Silent tab's 30 min + OK does, the reply text saved with OK. */
	private static void startSession() throws InterruptedException {
		Phone.smsService();
		SmartSilent home = Robolectric.buildActivity(SmartSilent.class).setup().get();
		home.findViewById(R.id.btn_smart_silent).performClick();
		// Runs the work the tab click posted before the time box is ticked.
		Phone.idle();
		home.findViewById(R.id.check_30min).performClick();
		home.findViewById(R.id.btn_ok).performClick();
		// OK starts the session and opens the reply popup, where REPLY replaces the default text
		// and is saved with its OK.
		SmartSilentModePopup popup = Phone.open(SmartSilentModePopup.class);
		Phone.settle();
		((EditText) popup.findViewById(R.id.edt_message)).setText(REPLY);
		popup.findViewById(R.id.btn_ok).performClick();
		Phone.settle();
		// Activities started during setup are dropped and the home screen is put on top, so each
		// test sees only what its own calls and messages start.
		shadowOf(Phone.app()).clearNextStartedActivities();
		Phone.onTop(SmartSilent.class);
	}

	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/** "number:text" of the last SMS sent. */
	private static String lastSms() {
		ShadowSmsManager.TextMultipartParams params = sms().getLastSentMultipartTextMessageParams();
		// Parts are joined with no separator; with nothing sent, params is null and this throws.
		return params.getDestinationAddress() + ":" + String.join("", params.getParts());
	}

	/** The SMS service reports the result of the last SMS sent through its sent PendingIntent. */
	private static void sentResult(int code) throws Exception {
		// Settles first so the reply has gone out, delivers the code through the first part's sent
		// PendingIntent, runs the posted receiver work and settles again for what it writes.
		Phone.settle();
		sms().getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(Phone.app(), code, null);
		Phone.idle();
		Phone.settle();
	}

	private static String rowText(ListView list, int row) {
		// getChildAt counts laid-out rows, so a row index holds only while the whole list is on
		// screen.
		return ((TextView) list.getChildAt(row).findViewById(R.id.contact_name_number)).getText().toString();
	}

	private static void assertDials(String number) {
		// ACTION_CALL with a tel: URI, so the call is placed, not just dialled.
		Intent call = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + number, call.getDataString());
	}

	/** On newer phones getRunningTasks lists only the app's own tasks: here it has none. */
	private static void noTask() {
		// setTasks replaces the task list the activity manager returns.
		shadowOf((ActivityManager) Phone.app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.emptyList());
	}

	/** A phone book whose contacts have no name. */
	public static class NamelessBook extends Phone.Provider {
		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { 1, null });
			return cursor;
		}
	}

	/** The phone book, with one contact. */
	public static class PhoneBook extends Phone.Provider {
		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			if (ALICE.equals(uri.getLastPathSegment())) {
				cursor.addRow(new Object[] { 1, "Alice" });
			}
			return cursor;
		}
	}
}
