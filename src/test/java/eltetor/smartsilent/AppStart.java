/*
 * Starts the SmartSilent activity through Robolectric's full setup, then drains the main looper.
 * It prints every visible, non-empty TextView text and draws the decor view into a PNG. Native
 * graphics mode makes the draw produce real pixels.
 */
package eltetor.smartsilent;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eltetor.smartsilent.helper.smartsilent.SmartSilent;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app as Android does, under Robolectric, prints the
 * texts of the main screen and writes target/smartsilent.png. Surefire does not run it by default.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		SmartSilent activity = Robolectric.buildActivity(SmartSilent.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's laid-out size, so setup() must have measured the
		// window; a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and the target folder must
		// already exist.
		try (FileOutputStream out = new FileOutputStream("target/smartsilent.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/smartsilent.png");
	}

	/**
	 * Depth-first in child order. Because isShown also checks ancestors, returning on a hidden
	 * view skips its whole subtree.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
