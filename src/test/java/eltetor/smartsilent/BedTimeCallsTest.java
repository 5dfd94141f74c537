/*
 * Runs a Bed Time night with the ringer silenced, then feeds in call states and SMS. It checks the
 * auto-reply text sent to a missed caller, the SleepInPeacePopup that lists those callers with
 * call buttons, and the AlarmAlertActivity that rings for an urgent SMS but not for others. Every
 * test begins with night(), which asserts the silent ringer and the started flag, so the later
 * checks always run inside a night. alert() and assertDialled each consume the next started
 * activity, so their calls must follow the order in which the app starts screens.
 */
package eltetor.smartsilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import eltetor.smartsilent.helper.sleepinpeace.AlarmAlertActivity;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeacePopup;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceStartReceiver;
import eltetor.smartsilent.helper.smartsilent.SmartSilent;
import eltetor.smartsilent.utility.AppSharedPreference;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

/** J12 and J13: missed calls and urgent SMS in the Bed Time night. */
@RunWith(RobolectricTestRunner.class)
public class BedTimeCallsTest {

	@Test
	public void missedCallsGetTheBedTimeTextAndThePopupListsTheCallers() throws Exception {
		night();
		// The expected reply is two string resources joined by one space. The multipart parts are
		// rejoined before comparing, so how the text was split doesn't matter.
		String text = Phone.app().getString(R.string.sleep_sms_text) + " " + Phone.app().getString(R.string.phone_in_silent3);
		SleepInPeacePopup popup = null;
		for (String number : new String[] { "5551234567", "5559876543" }) {
			Phone.missedCall(number);
			// The shadow keeps only the last multipart send, so it is read right after each missed
			// call.
			ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
			assertEquals(number, sms.getDestinationAddress());
			assertEquals(text, String.join("", sms.getParts()));
			Phone.settle();
			// Sends the app's own sent-intent with RESULT_OK, as the radio does after a successful
			// send, before the popup is opened.
			sms.getSentIntents().get(0).send(Phone.app(), Activity.RESULT_OK, null);
			Phone.onTop(SleepInPeacePopup.class); // the popup's timer reads the top screen
			popup = Phone.open(SleepInPeacePopup.class);
		}

		// The popup from the last loop pass shows the wake-up set by Phone.bedTime().
		assertTrue(((TextView) popup.findViewById(R.id.txt_expire_time)).getText().toString().contains("6:45 AM"));
		ListView list = popup.findViewById(R.id.urgent_caller_list_view);
		// Rows follow the order of the calls; each row's call button must dial that row's number.
		for (int i = 0; i < 2; i++) {
			String number = i == 0 ? "5551234567" : "5559876543";
			View row = list.getChildAt(i);
			assertEquals(number, ((TextView) row.findViewById(R.id.contact_name_number)).getText().toString());
			row.findViewById(R.id.action_call).performClick();
			assertDialled(number);
		}
		Phone.tap(popup, popup.getString(R.string.but_ok));
		assertTrue(popup.isFinishing());
	}

	@Test
	public void urgentSmsRingsTheAlarmWhoseLaterOpensTheUrgentList() throws Exception {
		night();
		// The last MediaPlayer in this list is taken as the alarm tone in the checks below.
		List<MediaPlayer> players = Phone.alarmTone();
		// With SmartSilent on top, neither of the two SMS without the urgent wording may start any
		// screen.
		Phone.onTop(SmartSilent.class);
		Phone.sms("5551234567", "Call me when you wake up");
		Phone.sms("5551234567", "It is not urgent");
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());

		Phone.sms("5551234567", "Urgent: call me");
		// The alert shows the sender in ssm_text while its tone plays; calling back dials the
		// sender and finishes the alert.
		AlarmAlertActivity alert = alert().get();
		assertEquals("5551234567", ((TextView) alert.findViewById(R.id.ssm_text)).getText().toString());
		MediaPlayer tone = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(tone).getState());
		alert.findViewById(R.id.action_call).performClick();
		assertDialled("5551234567");
		assertTrue(alert.isFinishing());

		// A second urgent SMS opens a new alert. 'Later' finishes it, and the tone reaches END
		// only once the screen is destroyed.
		Phone.sms("5559876543", "urgent, please call");
		ActivityController<AlarmAlertActivity> second = alert();
		Phone.onTop(AlarmAlertActivity.class);
		Phone.tap(second.get(), "Later");
		assertTrue(second.get().isFinishing());
		second.pause().stop().destroy(); // the phone ends a finished screen
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
		// Both urgent senders are now listed: the title switches to urgent_call1, and the adapter
		// holds two rows.
		SleepInPeacePopup popup = Phone.open(SleepInPeacePopup.class);
		assertEquals(popup.getString(R.string.urgent_call1),
				((TextView) popup.findViewById(R.id.urgent_callers_title)).getText().toString());
		ListView list = popup.findViewById(R.id.urgent_caller_list_view);
		assertEquals(2, list.getAdapter().getCount());
	}

	/** No screen of the app is open, so the phone lists no task of its. */
	@Test
	public void urgentSmsRingsTheAlarmWhenNoScreenOfTheAppIsOpen() throws Exception {
		night();
		Phone.alarmTone();
		Phone.sms("5551234567", "Urgent: call me");
		assertEquals("5551234567", ((TextView) alert().get().findViewById(R.id.ssm_text)).getText().toString());
	}

	@Test
	public void onlyAnUnansweredCallFromANewCallerGetsTheTextAndOnlyWhileAutoSmsIsOn() throws Exception {
		night();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Ringing, then off-hook, then idle is an answered call, so no text is sent.
		Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5551234567");
		Phone.callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		Phone.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertNull(sms.getLastSentMultipartTextMessageParams());

		// A missed call from a new number gets one text; a second missed call from the same number
		// gets none.
		Phone.missedCall("5551234567");
		assertEquals("5551234567", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		sms.clearLastSentMultipartTextMessageParams();
		Phone.missedCall("5551234567");
		assertNull(sms.getLastSentMultipartTextMessageParams());

		// The phone sends the ringing broadcast twice, the copy without the number last.
		Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5550001111");
		Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, null);
		Phone.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
		// The number from the first ringing copy is kept; the copy without a number doesn't
		// replace it.
		assertEquals("5550001111", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		sms.clearLastSentMultipartTextMessageParams();

		// With switch_auto_sms set to 'no', a missed call sends no text.
		new AppSharedPreference(Phone.app()).strictPutString("switch_auto_sms", "no");
		Phone.settle();
		Phone.missedCall("5559876543");
		assertNull(sms.getLastSentMultipartTextMessageParams());
	}

	// ---- the night, as in BedTimeNightTest

	/** Bed Time on at 23:15, wake-up 06:45; its start alarm fires and the ringer goes silent. */
	private static void night() throws Exception {
		Phone.bedTime();
		Phone.smsService();
		Phone.fireAlarm(SleepInPeaceStartReceiver.class);
		Phone.settle();
		// Feeds back the mode the app has just set, so the app sees the ringer change as it would
		// from the system.
		Phone.ringer(Phone.audio().getRingerMode());
		Phone.settle();
		assertEquals(AudioManager.RINGER_MODE_SILENT, Phone.audio().getRingerMode());
		assertEquals("yes", MyApplication.SLEEP_IN_PEACE_STARTED);
	}

	/** The alarm screen the app started, opened by the phone. */
	private static ActivityController<AlarmAlertActivity> alert() {
		// Idling first delivers the pending broadcast so the started activity is recorded; idling
		// after setup lets work posted by the screen run.
		Phone.idle();
		Intent intent = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(AlarmAlertActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<AlarmAlertActivity> screen = Robolectric.buildActivity(AlarmAlertActivity.class, intent).setup();
		Phone.idle();
		return screen;
	}

	/**
	 * Consumes the next started activity, so the calls must be checked in the order they were
	 * made.
	 */
	private static void assertDialled(String number) {
		Intent call = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + number, call.getDataString());
	}
}
