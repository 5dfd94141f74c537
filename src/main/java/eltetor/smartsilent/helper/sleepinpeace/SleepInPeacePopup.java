/*
 * Overrides only the end-time hook of SmartSilentPopup; each call builds a SleepInPeaceGlobal on
 * this popup and returns its text.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.helper.smartsilent.SmartSilentPopup;

/**
 * Bed Time twin of SmartSilentPopup: same caller lists, adapters and buttons. Only the end-time
 * text differs; it comes from SleepInPeaceGlobal.
 */
public class SleepInPeacePopup extends SmartSilentPopup {

	@Override
	protected String getBuildTime() {
		return new SleepInPeaceGlobal(this).getBuildTime();
	}
}
