/*
 * Robolectric test that starts the app, checks that the quote store holds five quotes, then builds
 * the SmartSilent activity and checks which fragment fills fragment_container as each tab button
 * is clicked. It ends by setting APP_LANG and checking the locale that a configuration change
 * applies.
 */
package eltetor.smartsilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.res.Configuration;

import eltetor.smartsilent.helper.quotes.InspirationalQuoteStore;
import eltetor.smartsilent.helper.sleepinpeace.SleepInPeaceFragment_Module;
import eltetor.smartsilent.helper.smartsilent.SmartSilent;
import eltetor.smartsilent.helper.smartsilent.SmartSilentFragment;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts as a phone starts it, and the launcher screen switches tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsOnBedTimeTabAndSwitchesTabs() throws Exception {
		Phone.started();
		assertEquals(5, InspirationalQuoteStore.countQuotes(MyApplication.getMyContext()));

		SmartSilent activity = Robolectric.buildActivity(SmartSilent.class).setup().get();
		Phone.idle();
		assertTrue(current(activity) instanceof SleepInPeaceFragment_Module);

		activity.findViewById(R.id.btn_smart_silent).performClick();
		Phone.idle();
		assertTrue(current(activity) instanceof SmartSilentFragment);
		// isShown also needs every parent visible, so this checks that the Smart Silent layout is
		// on screen and not just that its fragment is attached.
		assertTrue(activity.findViewById(R.id.check_15min).isShown());

		activity.findViewById(R.id.btn_sleep_peacefully).performClick();
		Phone.idle();
		assertTrue(current(activity) instanceof SleepInPeaceFragment_Module);

		MyApplication.APP_LANG = "hi_IN";
		Phone.app().onConfigurationChanged(new Configuration());
		// The expected locale pairs language "hi" with country "IN", the two parts of "hi_IN" on
		// either side of the underscore.
		assertEquals(new Locale("hi", "IN"), Phone.app().getResources().getConfiguration().locale);
	}

	/**
	 * Looks the fragment up through the platform FragmentManager, so it sees only
	 * android.app.Fragment instances placed in fragment_container.
	 */
	private static Fragment current(SmartSilent activity) {
		return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
	}
}
