package eltetor.smartsilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.widget.CheckBox;
import android.widget.TextView;

import eltetor.smartsilent.helper.smartsilent.SmartReceiver;
import eltetor.smartsilent.helper.smartsilent.SmartSilent;
import eltetor.smartsilent.helper.smartsilent.SmartSilentModePopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2 to J4: Smart Silent on, off and from the ringer. */
@RunWith(RobolectricTestRunner.class)
public class SmartSilentTest {

	@Test
	public void thirtyMinutesSilencesRingerSetsEndAlarmAndNotifies() throws Exception {
		Phone.started();
		SmartSilent home = Robolectric.buildActivity(SmartSilent.class).setup().get();
		home.findViewById(R.id.btn_smart_silent).performClick();
		Phone.idle();
		((CheckBox) home.findViewById(R.id.check_30min)).performClick();
		long before = System.currentTimeMillis();
		home.findViewById(R.id.btn_ok).performClick();
		Phone.idle();

		assertEquals(AudioManager.RINGER_MODE_VIBRATE, Phone.audio().getRingerMode());
		long end = Phone.alarmFor(SmartReceiver.class).triggerAtTime;
		assertTrue(Math.abs(end - before - 30 * 60 * 1000) < 5000);
		NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(555));
		SmartSilentModePopup popup = Phone.open(SmartSilentModePopup.class);
		assertTrue(((TextView) popup.findViewById(R.id.edt_message)).getText().toString().contains("urgent"));
	}
}
