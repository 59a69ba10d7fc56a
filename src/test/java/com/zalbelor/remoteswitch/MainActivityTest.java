/*
 * Exercises MainActivity under Robolectric, with Device playing the launcher, the restart alarm
 * and the user's permission answers. The first start stores defaults, sets a restart alarm and
 * ends the process. The second start asks for READ_PHONE_STATE, and the answer picks between the
 * web page with a four-item menu and the denied view. Later tests begin from startGranted and
 * check the loaded URL, the enrolment and hardware-hash rules, the menu and page callbacks, and
 * the logout decision made on resume from RS_Logout, RS_UserTimeout and RS_Time.
 */
package com.zalbelor.remoteswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Base page URL; each load appends device and enroled flags as a query.
	 */
	private static final String PAGE = "https://portal.example:18045/apps/vendor/remote_switch";
	/**
	 * Regex for the enrolled page, built from the values that Device.enrol stores. The ? is
	 * escaped, and hwhash is matched by shape because it depends on the device id.
	 */
	private static final String ENROLLED_PAGE = PAGE
			+ "\\?device=0&enroled=1&uid=1001&dn=Lobby&hwhash=[0-9a-f]{32}&et=0123456789abcdef0123456789abcdef";

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Compares exact visibility constants, so GONE and INVISIBLE differ: the spinner ends GONE
	 * after a full load but INVISIBLE on the denied view.
	 */
	private static void assertShows(MainActivity activity, int page, int spinner, int permissionText) {
		assertEquals(page, activity.findViewById(R.id.webView1).getVisibility());
		assertEquals(spinner, activity.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(permissionText, activity.findViewById(R.id.textView).getVisibility());
	}

	private static String url(MainActivity activity) {
		return shadowOf(activity.webview).getLastLoadedUrl();
	}

	/**
	 * With no rebootedFlag set, setup must end the process after storing RS_Time 0 and
	 * rebootedFlag 1 and setting an alarm for the same launcher component. Firing that alarm gives
	 * a start that does not end and that asks for the phone-state permission.
	 */
	@Test
	public void firstStartRestartsTheAppThenStartsUp() {
		ActivityController<MainActivity> first = Device.launcherStart();
		long before = System.currentTimeMillis();
		assertTrue(Device.endsProcess(first::setup));
		MainActivity activity = first.get();
		// The footer carries the current year and is set before the process ends.
		assertEquals("© Sample Systems Ltd " + Calendar.getInstance().get(Calendar.YEAR),
				((TextView) activity.findViewById(R.id.textView2)).getText().toString());
		assertEquals("0", MainActivity.RetriveSettingsData("RS_Time", app));
		assertEquals("1", MainActivity.RetriveRebootData("rebootedFlag", app));
		ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		// The alarm must be about 10 ms after a moment during setup; for example, before=1000 with
		// setup done by 1004 allows 1010 to 1014.
		assertTrue(alarm.triggerAtTime >= before + 10 && alarm.triggerAtTime <= System.currentTimeMillis() + 10);
		assertEquals(first.getIntent().getComponent(), shadowOf(alarm.operation).getSavedIntent().getComponent());

		ActivityController<MainActivity> second = Device.fireRestartAlarm();
		assertFalse(Device.endsProcess(second::setup));
		assertEquals(Manifest.permission.READ_PHONE_STATE,
				shadowOf(second.get()).getLastRequestedPermission().requestedPermissions[0]);
	}

	/**
	 * The menu stays empty until the grant and then has four items; right after the grant the
	 * spinner shows while the page loads.
	 */
	@Test
	public void grantedPermissionStartsUp() {
		MainActivity activity = Device.launch().get();
		assertEquals(0, Device.menu(activity).size());
		Device.answer(activity, true);
		assertShows(activity, View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
		assertEquals(4, Device.menu(activity).size());
	}

	/**
	 * A denial hides the page and the spinner, shows the permission text, and leaves the menu
	 * empty.
	 */
	@Test
	public void deniedPermissionShowsTheDeniedView() {
		MainActivity activity = Device.launch().get();
		Device.answer(activity, false);
		assertShows(activity, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
		assertEquals(0, Device.menu(activity).size());

		// Cancelled: no result at all.
		activity.onRequestPermissionsResult(MainActivity.REQUEST_READ_PHONE, new String[0], new int[0]);
		assertShows(activity, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);

		// Asked before: the denied view at once, with no request.
		MainActivity again = Device.launcherStart().setup().get();
		assertNull(shadowOf(again).getLastRequestedPermission());
		assertShows(again, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);

		// While no rationale is due, tapping the text only toasts a pointer to Settings; once a
		// rationale is due, the same tap requests the permission again.
		again.findViewById(R.id.textView).performClick();
		assertEquals("Please allow in Android Settings", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(again).getLastRequestedPermission());
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		again.findViewById(R.id.textView).performClick();
		assertNotNull(shadowOf(again).getLastRequestedPermission());
	}

	/**
	 * When a rationale is already due, launch makes no request and goes straight to the denied
	 * view.
	 */
	@Test
	public void rationaleShowsTheDeniedViewAtOnce() {
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		MainActivity activity = Device.launch().get();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertShows(activity, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
	}

	/**
	 * An unenrolled start loads PAGE with enroled=0, JavaScript on, no cache and a jscallback
	 * interface. Only progress 100 swaps the spinner for the page, so 99 leaves the spinner up.
	 */
	@Test
	public void loadsThePageUntilItIsReady() {
		MainActivity activity = Device.startGranted().get();
		WebView page = activity.webview;
		assertEquals(PAGE + "?device=0&enroled=0", url(activity));
		assertTrue(page.getSettings().getJavaScriptEnabled());
		assertEquals(WebSettings.LOAD_NO_CACHE, page.getSettings().getCacheMode());
		assertNotNull(shadowOf(page).getJavascriptInterface("jscallback"));
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 99);
		assertShows(activity, View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		assertShows(activity, View.VISIBLE, View.GONE, View.INVISIBLE);
	}

	@Test
	public void loadsTheEnrolledPage() {
		Device.enrol(app, "Zalbelor_RS_Enrol");
		String url = url(Device.startGranted().get());
		assertTrue(url, url.matches(ENROLLED_PAGE));
	}

	/**
	 * The other package's enrolment is copied on start, so the enrolled page loads and the app's
	 * own file counts as enrolled.
	 */
	@Test
	public void copiesTheEnrolmentOfSiteDiagnostics() throws Exception {
		Device.enrol(Device.installSiteDiagnostics(), "Zalbelor_SD_Enrol");
		MainActivity activity = Device.startGranted().get();
		assertTrue(url(activity), url(activity).matches(ENROLLED_PAGE));
		assertTrue(activity.isEnroled(app, "Zalbelor_RS_Enrol"));
	}

	/**
	 * Each pass re-enrols and then removes one of et, enrolment_description and company_name;
	 * losing any one makes isEnroled false. Those three keys alone, without uid or dn, are enough.
	 */
	@Test
	public void enrolmentNeedsTokenDescriptionAndCompany() {
		MainActivity activity = Device.startGranted().get();
		for (String key : new String[] {"et", "enrolment_description", "company_name"}) {
			Device.enrol(app, "Zalbelor_RS_Enrol");
			app.getSharedPreferences("Zalbelor_RS_Enrol", Context.MODE_PRIVATE).edit().remove(key).commit();
			assertFalse(key, activity.isEnroled(app, "Zalbelor_RS_Enrol"));
		}
		app.getSharedPreferences("Zalbelor_RS_Enrol", Context.MODE_PRIVATE).edit().clear().putString("et", "t")
				.putString("enrolment_description", "d").putString("company_name", "c").commit();
		assertTrue(activity.isEnroled(app, "Zalbelor_RS_Enrol"));
	}

	/**
	 * Tries device ids 0 to 999 until a hash starts with 0. Every hash seen must be exactly 32
	 * lower-case hex digits, so a leading zero must be kept rather than dropped.
	 */
	@Test
	public void hardwareHashIsThirtyTwoHexDigitsZeroPadded() {
		MainActivity activity = Device.startGranted().get();
		Context context = activity.getApplicationContext();
		String hash = "";
		for (int id = 0; id < 1000 && !hash.startsWith("0"); id++) {
			shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId(String.valueOf(id));
			hash = activity.hardwarehash(context);
			assertTrue(hash, hash.matches("[0-9a-f]{32}"));
		}
		assertTrue(hash.startsWith("0"));
	}

	/**
	 * Settings starts Settings, help views helpURL, and logout runs logout() in the page. The
	 * enrolment item resets rebootedFlag to 0 before it starts Enrolment.
	 */
	@Test
	public void menuItems() {
		MainActivity activity = Device.startGranted().get();
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.help);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(MainActivity.helpURL, help.getDataString());
		shadowOf(activity).clickMenuItem(R.id.logout);
		assertEquals("javascript:logout();", url(activity));
		shadowOf(activity).clickMenuItem(R.id.enrolment);
		assertEquals("0", MainActivity.RetriveRebootData("rebootedFlag", app));
		assertEquals(Enrolment.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Back is consumed and passed on to the page's androidbackbtn; sendToAndroid(2) leaves the
	 * activity running while 1 finishes it.
	 */
	@Test
	public void backKeyAndPageCallsGoToThePage() {
		MainActivity activity = Device.startGranted().get();
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:androidbackbtn();", url(activity));
		MainActivity.IJavascriptHandler page =
				(MainActivity.IJavascriptHandler) shadowOf(activity.webview).getJavascriptInterface("jscallback");
		page.sendToAndroid(2);
		assertFalse(activity.isFinishing());
		page.sendToAndroid(1);
		assertTrue(activity.isFinishing());
	}

	/** Leaves the ready page for the given time and answers whether the return started up again. */
	private boolean startsUpAfter(ActivityController<MainActivity> main, String mode, String timeout, long away) {
		WebView page = main.get().webview;
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		MainActivity.PersistSettingsData("RS_Logout", mode, app);
		MainActivity.PersistSettingsData("RS_UserTimeout", timeout, app);
		main.pause();
		// RS_Time is held in whole seconds since the epoch.
		MainActivity.PersistSettingsData("RS_Time", String.valueOf(System.currentTimeMillis() / 1000 - away), app);
		main.resume();
		return main.get().findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE;
	}

	/**
	 * Mode 1 logs out somewhere between 295 and 305 seconds away. Mode 2 uses RS_UserTimeout, here
	 * 60, probed at 55 and 65. Mode 0 starts up again on every resume, even after 0 seconds.
	 */
	@Test
	public void logsOutOnResumeByTheStoredMode() {
		ActivityController<MainActivity> main = Device.startGranted();
		long now = System.currentTimeMillis() / 1000;
		main.pause();
		// Pausing must store the current time in seconds.
		long paused = Long.parseLong(MainActivity.RetriveSettingsData("RS_Time", app));
		assertTrue(paused >= now && paused <= System.currentTimeMillis() / 1000);
		main.resume();

		assertFalse(startsUpAfter(main, "1", "0", 295));
		assertTrue(startsUpAfter(main, "1", "0", 305));
		assertFalse(startsUpAfter(main, "2", "60", 55));
		assertTrue(startsUpAfter(main, "2", "60", 65));
		assertTrue(startsUpAfter(main, "0", "0", 0));

		// With rebootedFlag back at 0, the next resume ends the process instead of applying the
		// logout rules.
		MainActivity.PersistRebootData("rebootedFlag", "0", app);
		main.pause();
		assertTrue(Device.endsProcess(main::resume));
	}
}
