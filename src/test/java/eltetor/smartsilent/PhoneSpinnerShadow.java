package eltetor.smartsilent;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Robolectric's own AbsSpinner shadow calls onItemSelected on every setSelection, even for the
 * item already selected; a phone calls it only when the selection changes, after layout. This
 * shadow leaves AbsSpinner's real code in place, as on a phone (set in robolectric.properties).
 */
@Implements(AbsSpinner.class)
public class PhoneSpinnerShadow extends ShadowAdapterView {
}
