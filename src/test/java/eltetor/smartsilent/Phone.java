package eltetor.smartsilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceGlobal;
import eltetor.smartsilent.utility.AppSharedPreference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the phone does around the app in the tests: system broadcasts, alarms, screens. */
final class Phone {

	private Phone() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Waits for MyApplication's start work, which runs in an AsyncTask. The caller lists are static:
	 * a new process on a phone starts with them empty, but Robolectric keeps them from test to test.
	 */
	static void started() throws InterruptedException {
		// On a phone these static lists would start empty in a new process, so they are cleared
		// here.
		AppGlobalProp.incomingContactNumbers.clear();
		AppGlobalProp.urgentContactNumbers.clear();
		AppGlobalProp.smsNotSentContactNumbers.clear();
		background();
	}

	static void idle() {
		// Runs every task now due on the main looper, including ones those tasks post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen the app started must be of this class: the phone opens it. */
	static <T extends Activity> T open(Class<T> screen) {
		idle();
		// Takes the next started intent off the queue, so successive calls check the started
		// screens in order.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no screen started, expected " + screen.getSimpleName(), intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The screen is built with the started intent, so its extras reach it.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Tells the app which screen is on top, as ActivityManager.getRunningTasks does on a phone. */
	static void onTop(Class<?> screen) {
		// The list is replaced with a single task whose top is the given screen.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), screen);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled alarm whose intent goes to this receiver, or null. */
	static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// The first alarm whose explicit component names the receiver wins. Implicit intents,
			// which have no component, are skipped.
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	/** Fires the alarm set for this receiver, as AlarmManager does at its time. */
	static void fireAlarm(Class<?> receiver) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(receiver);
		assertNotNull("no alarm for " + receiver.getSimpleName(), alarm);
		alarms().fireAlarm(alarm);
		idle();
	}

	/** Fires every alarm whose time has come, as a phone does at once (after a restart, say). */
	static void fireDueAlarms() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// An alarm is due when its time is now or earlier; later alarms are left alone.
			if (alarm.triggerAtTime <= System.currentTimeMillis()) {
				alarms().fireAlarm(alarm);
			}
		}
		idle();
	}

	/** The user (or the app) sets the ringer; the system then sends RINGER_MODE_CHANGED. */
	static void ringer(int mode) {
		audio().setRingerMode(mode);
		// The broadcast carries the new mode as its extra, so receivers read it from the intent.
		app().sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
				.putExtra(AudioManager.EXTRA_RINGER_MODE, mode));
		idle();
	}

	static AudioManager audio() {
		return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
	}

	/** A call that rings and ends unanswered. */
	static void missedCall(String number) {
		// Only the ringing state carries the number; the idle state that follows has none.
		callState(TelephonyManager.EXTRA_STATE_RINGING, number);
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);
	}

	static void callState(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state);
		if (number != null) {
			intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		}
		app().sendBroadcast(intent);
		idle();
	}

	/** An SMS arrives: SMS_RECEIVED with one GSM SMS-DELIVER PDU. */
	static void sms(String from, String text) {
		// "format" "3gpp" marks the PDU as GSM, and "pdus" holds one PDU per message part.
		app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { deliverPdu(from, text) })
				.putExtra("format", "3gpp"));
		idle();
	}

	private static byte[] deliverPdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		// The address length counts digits, not bytes. Each pair of digits shares a byte with the
		// second digit in the high nibble, and an odd last digit is padded with F. For example,
		// "123" gives 0x21 and then 0xF3.
		pdu.write(from.length());
		pdu.write(0x81); // unknown numbering plan
		for (int i = 0; i < from.length(); i += 2) {
			// Each character is taken as a decimal digit, so only digit strings encode as
			// intended.
			int low = from.charAt(i) - '0';
			int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | low);
		}
		pdu.write(0x00); // protocol id
		pdu.write(0x00); // GSM 7-bit alphabet
		pdu.write(new byte[] { 0x62, 0x21, 0x51, 0x00, 0x00, 0x00, 0x00 }, 0, 7); // time stamp
		// The user-data length is counted in septets, which here is one per character.
		pdu.write(text.length());
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length(); i++) { // septets packed low bits first
			// Only the low 7 bits of each character are kept. For example, "hi" has h = 0x68 and i
			// = 0x69. After the i, bits is 0x68 | (0x69 << 7) = 0x34E8 with count 14. The loop
			// writes 0xE8 and keeps 0x34 with count 6, and the tail then writes 0x34.
			bits |= (text.charAt(i) & 0x7F) << count;
			count += 7;
			while (count >= 8) {
				pdu.write(bits & 0xFF);
				bits >>= 8;
				count -= 8;
			}
		}
		// The bits of the last, unfinished octet are written on their own.
		if (count > 0) {
			pdu.write(bits & 0xFF);
		}
		return pdu.toByteArray();
	}

	/** Waits for the app's AsyncTask work, then delivers what it posted to the main thread. */
	static void background() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in order. When this latch counts down,
		// every AsyncTask queued earlier has finished; if that takes longer than 20 s, the
		// assertion fails.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Runs what those tasks posted to the main thread, such as onPostExecute.
		idle();
	}

	/** Preference writers left from earlier tests: their test's commit queue is gone, so they never end. */
	private static final Set<Thread> stranded = new HashSet<>();

	/**
	 * Waits (up to 5 s) for the app's own background threads (plain new Thread(...), such as the
	 * preference writes of AppSharedPreference), which on a phone end long before the user's next
	 * step. The main looper keeps running meanwhile.
	 */
	static void settle() throws InterruptedException {
		// One 5 s deadline covers all the threads together, not each thread.
		long deadline = System.currentTimeMillis() + 5000;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only threads with the default "Thread-N" name are waited for, which means threads
			// created without a name.
			if (thread.getName().matches("Thread-\\d+") && !stranded.contains(thread)) {
				while (thread.isAlive() && System.currentTimeMillis() < deadline) {
					// The main looper runs between 10 ms joins, so a thread that waits on
					// main-thread work can still finish.
					idle();
					thread.join(10);
				}
				if (thread.isAlive()) {
					// A thread still alive at the deadline is recorded and never waited for again
					// in any later settle.
					stranded.add(thread);
				}
			}
		}
		idle();
	}

	/**
	 * The phone's SMS service. Robolectric has none, so SmsManager.divideMessage throws "Sms is not
	 * supported"; this one answers subscription 1, no IMS, and ShadowSmsManager records what is sent
	 * (from now on: SmsManager.getDefault() and its record outlive a test).
	 */
	static void smsService() {
		// Clears what earlier tests sent, so the caller reads only its own messages.
		shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		Class<com.android.internal.telephony.ISms> sms = com.android.internal.telephony.ISms.class;
		org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", sms,
				sms.cast(java.lang.reflect.Proxy.newProxyInstance(sms.getClassLoader(), new Class<?>[] { sms },
						(proxy, method, args) -> method.getReturnType() == int.class ? (Object) 1
								: method.getReturnType() == boolean.class ? (Object) false
										: method.getName().equals("asBinder") ? new android.os.Binder() : null)));
	}

	/**
	 * From now on records the addresses the app asks the network for. Every request is still refused
	 * here (proxy 127.0.0.1:9), as the app's servers can't be had.
	 */
	static List<URI> requests() {
		// A synchronized list, because select can be called from the app's background threads.
		List<URI> asked = Collections.synchronizedList(new ArrayList<>());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				asked.add(uri);
				// Every address gets the same proxy. The connection then fails, and connectFailed
				// does nothing, so the app sees only its own I/O error.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException failure) {
			}
		});
		return asked;
	}

	/**
	 * The phone has an alarm tone, which the app's players find; a player used in a wrong state goes
	 * to its error state, as on a phone, rather than failing inside Robolectric. Returns the players
	 * the app makes from now on.
	 */
	static List<MediaPlayer> alarmTone() {
		// The default alarm URI is registered as a 30 s tone that prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_ALARM_ALERT_URI),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// The create listener is static and replaces any earlier one. Every player made from now
		// on is added to this list, which never shrinks.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(player);
		});
		return players;
	}

	/** Taps the shown button (or other view, not a text field) that shows this text. */
	static void tap(Activity screen, String text) {
		View button = find(screen.getWindow().getDecorView(), text);
		assertNotNull("no button " + text, button);
		// performClick returns true only when a click listener ran, so a label with no handler
		// fails here.
		assertTrue(button.performClick());
		idle();
	}

	private static View find(View view, String text) {
		// The whole text must match exactly, the view must be shown, and text fields are excluded.
		// The search is depth-first and returns the first match.
		if (view instanceof TextView && !(view instanceof EditText) && text.contentEquals(((TextView) view).getText())
				&& view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Bed Time on at 23:15, wake-up 06:45, every day, as the Bed Time switch stores and schedules it. */
	static SleepInPeaceGlobal bedTime() throws Exception {
		// The caller lists are cleared and the start work finishes before the preferences are
		// written, so the start work cannot overwrite them.
		started();
		MyApplication.MANUAL = "no"; // a new process starts with these
		MyApplication.SWITCHED_OFF_EARLY = "";
		AppSharedPreference preferences = new AppSharedPreference(app());
		preferences.strictPutString("SLEEP_IN_PEACE_ON", "yes");
		preferences.strictPutBoolean("sleep_in_peace_switch", true);
		// "_1_2_3_4_5_6_7_" lists every day, Monday (1) to Sunday (7).
		preferences.strictPutString("weeklyDays", "_1_2_3_4_5_6_7_");
		SleepInPeaceGlobal global = new SleepInPeaceGlobal(app());
		global.startSleepInPeace(23, 15);
		global.sleepSilentNotify(6, 45);
		// settle waits for the background writes caused by scheduling, before the caller uses the
		// returned object.
		settle();
		return global;
	}

	/** A content provider of the phone's (phone book, media store) that answers only what a test overrides. */
	public abstract static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Returning true marks the provider as ready. All the other methods answer null or 0,
			// meaning nothing found or changed, unless a subclass overrides them.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
