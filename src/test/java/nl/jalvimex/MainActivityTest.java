package nl.jalvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

	@Test
	public void firstStartShowsTabsAndAsksNameAndRegistration() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		TabHost tabs = (TabHost) main.findViewById(R.id.tabHost);
		assertEquals(2, tabs.getTabWidget().getTabCount());
		assertNotNull(main.findViewById(R.id.left_drawer));
		assertEquals(View.VISIBLE, main.findViewById(R.id.klikhiervoorstat).getVisibility());

		// Registration is started last, so it is on top
		Intent top = shadowOf(main).getNextStartedActivity();
		Intent below = shadowOf(main).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), top.getComponent().getClassName());
		assertEquals(UsernameActivity.class.getName(), below.getComponent().getClassName());
	}
}
