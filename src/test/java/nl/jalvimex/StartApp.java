package nl.jalvimex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.ContactsProvider;

/**
 * The start run, not a test (left out of "mvn test"): opens the app from its launcher activity
 * against the message server stand-in at 127.0.0.1:${start.port}, prints the screen on top and
 * writes it to target/start.png. README: "Start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.setProperty("https.proxyHost", "127.0.0.1");
		// The port comes from the start.port system property, or 8080 when it is unset. Both
		// properties are set before any activity is built.
		System.setProperty("https.proxyPort", System.getProperty("start.port", "8080"));
		Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts");

		ActivityController<? extends Activity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// What Android would do: the last activity started comes on top, the one below pauses
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		// Only one hop is followed: an activity started by the second one is not brought up.
		if (next != null) {
			controller.pause().stop();
			controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup();
		}
		// Thirty rounds of 100 ms of looper time plus 100 ms of real sleep. The sleep gives other
		// threads time to finish, and the next idle runs what they posted to the main looper.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		Activity top = controller.get();
		View root = top.getWindow().getDecorView();
		System.out.println("Screen: " + top.getClass().getSimpleName() + " (" + top.getActionBar().getTitle() + ")");
		print(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty TextView prints its hint in brackets, which shows "[null]" when there is no
			// hint either.
			String text = t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]";
			System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
