/*
 * Checks the Settings screen against the RS_Logout and RS_UserTimeout values it shares with
 * MainActivity. open stores both values and then builds a fresh screen; save picks a radio, types
 * a timeout and taps Save. Modes 0, 1 and 2 map to radio0, radio1 and radio2, and only mode 2
 * keeps the typed timeout; the other modes store 0.
 */
package com.zalbelor.remoteswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * The values are stored before setup because the screen shows whatever is stored when it is
	 * created.
	 */
	private Settings open(String mode, String timeout) {
		MainActivity.PersistSettingsData("RS_Logout", mode, app);
		MainActivity.PersistSettingsData("RS_UserTimeout", timeout, app);
		return Robolectric.buildActivity(Settings.class).setup().get();
	}

	private static boolean checked(Settings screen, int radio) {
		return ((RadioButton) screen.findViewById(radio)).isChecked();
	}

	/** Chooses a radio, types the timeout and taps Save. */
	private static void save(Settings screen, int radio, String timeout) {
		screen.findViewById(radio).performClick();
		((EditText) screen.findViewById(R.id.editText1)).setText(timeout);
		screen.findViewById(R.id.save).performClick();
	}

	@Test
	public void showsTheStoredMode() {
		assertTrue(checked(open("1", "0"), R.id.radio1));
		Settings custom = open("2", "120");
		assertTrue(checked(custom, R.id.radio2));
		assertEquals("120", ((EditText) custom.findViewById(R.id.editText1)).getText().toString());
		assertTrue(checked(open("0", "0"), R.id.radio0));
	}

	/**
	 * Each pass starts from mode 2 with 60, so every choice must overwrite both values; 120 is
	 * typed each time but is kept only for radio2.
	 */
	@Test
	public void savesTheChosenMode() {
		int[] radios = {R.id.radio0, R.id.radio1, R.id.radio2};
		String[][] stored = {{"0", "0"}, {"1", "0"}, {"2", "120"}};
		for (int i = 0; i < radios.length; i++) {
			Settings screen = open("2", "60");
			save(screen, radios[i], "120");
			assertEquals(stored[i][0], MainActivity.RetriveSettingsData("RS_Logout", app));
			assertEquals(stored[i][1], MainActivity.RetriveSettingsData("RS_UserTimeout", app));
			assertTrue(screen.isFinishing());
		}
	}

	/**
	 * 300 itself is refused, so the limit is strict, and a non-number is refused too; the stored
	 * mode stays 1 and the screen stays open.
	 */
	@Test
	public void refusesACustomTimeoutThatIsNotANumberUnder300() {
		for (String timeout : new String[] {"300", "abc"}) {
			Settings screen = open("1", "0");
			save(screen, R.id.radio2, timeout);
			assertEquals("You must enter a numeric value under 300s for custom timeout", ShadowToast.getTextOfLatestToast());
			assertEquals("1", MainActivity.RetriveSettingsData("RS_Logout", app));
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void helpOpensTheHelpPdf() {
		Settings screen = open("0", "0");
		shadowOf(screen).clickMenuItem(R.id.help);
		Intent help = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(MainActivity.helpURL, help.getDataString());
	}
}
