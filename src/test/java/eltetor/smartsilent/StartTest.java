package eltetor.smartsilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Looper;

import eltetor.smartsilent.helper.quotes.InspirationalQuoteStore;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceFragment_Module;
import eltetor.smartsilent.helper.smartsilent.SmartSilent;
import eltetor.smartsilent.helper.smartsilent.SmartSilentFragment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the app starts as a phone starts it, and the launcher screen switches tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsOnBedTimeTabAndSwitchesTabs() throws Exception {
		// MyApplication's start work runs in an AsyncTask: wait until the serial executor is past it
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(5, InspirationalQuoteStore.countQuotes(MyApplication.getMyContext()));

		SmartSilent activity = Robolectric.buildActivity(SmartSilent.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current(activity) instanceof SleepInPeaceFragment_Module);

		activity.findViewById(R.id.btn_smart_silent).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current(activity) instanceof SmartSilentFragment);
		assertTrue(activity.findViewById(R.id.check_15min).isShown());

		activity.findViewById(R.id.btn_sleep_peacefully).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current(activity) instanceof SleepInPeaceFragment_Module);
	}

	private static Fragment current(SmartSilent activity) {
		return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
	}
}
