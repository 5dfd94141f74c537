/*
 * Robolectric tests of the main screen's options menu and of the rating prompt. Menu items are
 * clicked through the activity shadow. The screens they start are opened with Phone.open, or their
 * results are fed back with receiveResult. The feedback test sends every network request through
 * Phone.requests, which records and refuses it, so the checks rest on the request being made and
 * on the form's own screens. Rating tests write the visit count straight into the SmartSilent
 * preferences, then run the finish popup or the Constants calculation.
 */
package eltetor.smartsilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import eltetor.smartsilent.helper.smartsilent.SmartSilent;
import eltetor.smartsilent.helper.smartsilent.SmartSilentFinishPopup;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;
import eltetor.smartsilent.utility.RateMyApp;

import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's menu (feedback, alarm tone, upgrade) and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * The form is filled twice. The second set has a padded name, a phone number in the e-mail
	 * field, and symbols in the question, and it is sent with no installation id or phone-state
	 * permission. Both submissions must reach the help address.
	 */
	@Test
	public void feedbackFormChecksFieldsPostsAndOffersSupport() throws Exception {
		Phone.started();
		List<URI> requests = Phone.requests();
		UserSurveyForm form = null;
		String[][] sets = { { "Ann", "ann@mail.example", "How do I stop it?" },
				{ " José & Co ", "5550123", "Does it work on Sundays? 100%" } };
		for (String[] set : sets) {
			SmartSilent home = Robolectric.buildActivity(SmartSilent.class).setup().get();
			shadowOf(home).clickMenuItem(R.id.feedback_inn);
			form = Phone.open(UserSurveyForm.class);
			int[] fields = { R.id.fd_name, R.id.fd_email, R.id.fd_like };
			int[] toasts = { R.string.wc_alert_name, R.string.wc_alert_email, R.string.fd_quest_error };
			// Each Submit with only the first i fields filled shows the toast for field i. This
			// pins the check order as name, then e-mail, then question.
			for (int i = 0; i < fields.length; i++) {
				Phone.tap(form, "Submit");
				assertEquals(form.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
				((TextView) form.findViewById(fields[i])).setText(set[i]);
			}
			Phone.tap(form, "Submit");
			// Submit posts in an AsyncTask, and background waits for it before the screens are
			// checked.
			Phone.background();
			assertEquals(View.VISIBLE, form.findViewById(R.id.success_layer).getVisibility());
			assertEquals(View.GONE, form.findViewById(R.id.survey_layer).getVisibility());
			// The next form is sent with no installation id, on a phone that keeps its device id.
			MyApplication.PHONE_INSTALLATION_ID = null;
			shadowOf((TelephonyManager) form.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		}
		// Each form makes exactly one request to the help address, so two forms give a count of 2.
		assertEquals(2, requests.stream().filter(URI.create("https://appserver.example/smarthelp")::equals).count());
		Phone.tap(form, "Home");
		assertTrue(form.isFinishing());
		Phone.open(SmartSilent.class);

		form = Robolectric.buildActivity(UserSurveyForm.class).setup().get();
		Phone.tap(form, "Call");
		Intent call = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + form.getString(R.string.customer_care_no), call.getDataString());
		Phone.tap(form, "Email");
		// Email starts a chooser, and the send intent is carried inside its EXTRA_INTENT.
		Intent send = shadowOf(Phone.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(form.getString(R.string.setting_support_mail), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void pickedAlarmToneBecomesDefault() throws Exception {
		Phone.started();
		// The MediaStore provider is registered under authority "media", so the picked content URI
		// can be resolved when it is made the default.
		Robolectric.buildContentProvider(MediaStore.class).create("media");
		SmartSilent home = Robolectric.buildActivity(SmartSilent.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.change_alarm);
		Intent picker = shadowOf(home).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(home, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void upgradeSavesAccountButStaysUnpaid() throws Exception {
		Phone.started();
		SmartSilent home = Robolectric.buildActivity(SmartSilent.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.upgrade);
		Intent picker = shadowOf(home).getNextStartedActivity();
		// The upgrade item starts the account chooser for "com.google" accounts. Only the
		// component is compared, because the chooser's extras are not under test.
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null,
				null, null).getComponent(), picker.getComponent());
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "buyer@mail.example"));
		Phone.settle();

		assertEquals("buyer@mail.example", new AppSharedPreference(home).getString("s_user_name"));
		assertEquals(0, MyApplication.USER_PAYMENT_STATUS);
		assertEquals(0, new AppSharedPreference(home).getInt("USER_PAYMENT_STATUS", 0));
		// The activity keeps its menu in the field activityMenu, which is read by reflection.
		Menu menu = ReflectionHelpers.getField(home, "activityMenu");
		assertTrue(menu.findItem(R.id.upgrade).isVisible());
		// A phone with a SIM: its SMS service names the subscription, which Robolectric lacks.
		Phone.smsService();
		// The parts the SMS shadow recorded are joined back into one text, which must end with the
		// phone_in_silent3 string.
		new Constants(home).sentSms("", "5550111", "I am busy", "Smart Silent");
		String sms = String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
		assertTrue(sms, sms.endsWith(home.getString(R.string.phone_in_silent3)));
	}

	@Test
	public void fifthVisitWithNetworkAsksForRating() throws Exception {
		Phone.started();
		visits(5);
		finishPopupOk();
		RateMyApp rate = Phone.open(RateMyApp.class);
		Phone.tap(rate, "Rate");
		Intent store = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=eltetor.smartsilent"));

		rate = Robolectric.buildActivity(RateMyApp.class).setup().get();
		Phone.tap(rate, "Later");
		assertTrue(rate.isFinishing());
	}

	@Test
	public void noNetworkOpensNothingAndStepsCountBack() throws Exception {
		Phone.started();
		shadowOf((ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		visits(5);
		finishPopupOk();
		Phone.settle();
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		assertEquals(4, Phone.app().getSharedPreferences("SmartSilent", 0).getInt("s_visit_count", -1));
	}

	/** Visits 5 to 7 ask once each, until the seventh; other counts ask nothing (no promotion is ready). */
	@Test
	public void ratePromptOnlyAtVisitsFiveToSeven() throws Exception {
		Phone.started();
		Constants constants = new Constants(Phone.app());
		// One Constants object is reused, so the order 4, 8, 7, 6 is part of what is checked: only
		// count 7 gives status 1.
		int[] counts = { 4, 8, 7, 6 };
		int[] status = { 0, 0, 1, 0 };
		for (int i = 0; i < counts.length; i++) {
			visits(counts[i]);
			constants.calculateRateMyAppOrPromotionApp();
			Phone.settle();
			assertEquals("visit " + counts[i], status[i], constants.statusRateMyAppOrPromotionApp);
		}
	}

	private static void visits(int count) {
		// commit writes at once and returns whether it succeeded, so the count is stored before
		// the caller goes on.
		assertTrue(Phone.app().getSharedPreferences("SmartSilent", 0).edit().putInt("s_visit_count", count).commit());
	}

	private static void finishPopupOk() {
		SmartSilentFinishPopup popup = Robolectric.buildActivity(SmartSilentFinishPopup.class).setup().get();
		// Screens started while the popup was being built are cleared, so that only what OK starts
		// is seen afterwards.
		shadowOf(Phone.app()).clearNextStartedActivities();
		popup.findViewById(R.id.ssm_okbut).performClick();
		Phone.idle();
		assertTrue(popup.isFinishing());
	}

	/** The phone's media store, as far as the ringtone setting asks it: the type of a tone. */
	public static class MediaStore extends Phone.Provider {
		@Override
		public String getType(Uri uri) {
			// Every URI is given one fixed audio type; all other queries get the Provider
			// defaults.
			return "audio/ogg";
		}
	}
}
