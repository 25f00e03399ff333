package nl.jalvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ContactsProvider;
import standin.MessageServer;

/**
 * Runs the app in Robolectric against the message server stand-in (reached through the proxy
 * setting) and the contacts stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static MessageServer server;
	JalvimexApplication app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = MessageServer.start(0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUpApp() {
		app = (JalvimexApplication) RuntimeEnvironment.getApplication();
		ContactsProvider.setContacts(null);
		Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts");
	}

	/**
	 * Lets the app's background tasks finish: one left running after the test would make Robolectric
	 * create the next test's DataProvider without a context.
	 */
	@After
	public void finishBackgroundTasks() throws Exception {
		FutureTask<Void> last = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get(30, TimeUnit.SECONDS);
	}

	/** Lets the main looper and the app's background tasks run until the condition holds. */
	static void await(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Builds the activity that from started last, as Android would bring it on top. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Gives the display name and registers the number through RegistrationActivity. */
	void register(String name, String number) {
		app.getSharedPreferences(app.getPackageName() + ".ACCOUNT", Context.MODE_PRIVATE).edit()
				.putString("display_name", name).commit();
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		((EditText) reg.findViewById(R.id.phonenumber)).setText(number);
		reg.findViewById(R.id.button_register).performClick();
		await("registration", () -> app.getServer() != null);
	}
}
