/*
 * Drives the Enrolment screen under Robolectric: its form checks, its help and remove actions, and
 * enrolment against a local PortalServer or against one-off handlers that give failing, late or
 * partial replies. Before each test, setUp launches MainActivity with the phone-state permission
 * granted and the restart already done. Each test then opens a fresh Enrolment with open. enrol
 * fills the form, taps Enrol and pumps the main looper until a toast appears, so most checks
 * compare toast text. Stored enrolments are read back from the app's own preferences file and, in
 * the copy and remove tests, from the other package's file.
 */
package com.zalbelor.remoteswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import com.sun.net.httpserver.HttpServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest {

	/**
	 * Application context whose preferences the tests seed and read back; Device writes through
	 * the same one.
	 */
	private Context app;

	/**
	 * Runs before each test, so each test starts from an app whose rebootedFlag is already 1.
	 */
	@Before
	public void setUp() {
		// The menu that opens Enrolment shows only once the permission is granted.
		Device.startGranted();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Each call builds and runs setup on a new Enrolment, so it reads the stored enrolment afresh;
	 * tests call it again after they change the preferences.
	 */
	private static Enrolment open() {
		return Robolectric.buildActivity(Enrolment.class).setup().get();
	}

	/**
	 * Reports whether the form is up, judged by the Enrol button, and asserts that the rest of the
	 * screen agrees. The ten form fields and labels share the button's visibility, while textView6
	 * and button2 show only when the form is hidden. A half-switched screen fails here instead of
	 * giving a misleading answer.
	 */
	private static boolean showsForm(Enrolment screen) {
		boolean form = screen.findViewById(R.id.button1).getVisibility() == View.VISIBLE;
		for (int id : new int[] {R.id.eid, R.id.textView5, R.id.Dn, R.id.textView4, R.id.epin, R.id.textView3,
				R.id.upin, R.id.textView1, R.id.upinc, R.id.textView2}) {
			assertEquals(form, screen.findViewById(id).getVisibility() == View.VISIBLE);
		}
		assertEquals(!form, screen.findViewById(R.id.textView6).getVisibility() == View.VISIBLE);
		assertEquals(!form, screen.findViewById(R.id.button2).getVisibility() == View.VISIBLE);
		return form;
	}

	/** Fills in the form and taps Enrol. */
	private static void submit(Enrolment screen, String... fields) {
		// The order of these ids fixes the order of fields: user id, dn, enrolment PIN, new PIN,
		// then its repeat. Fewer than five fields throws ArrayIndexOutOfBoundsException.
		int[] ids = {R.id.eid, R.id.Dn, R.id.epin, R.id.upin, R.id.upinc};
		for (int i = 0; i < ids.length; i++) {
			((EditText) screen.findViewById(ids[i])).setText(fields[i]);
		}
		// Cleared before the tap so that enrol's wait sees only a toast raised by this submission;
		// otherwise a toast from an earlier call would end the wait at once.
		ShadowToast.reset();
		screen.findViewById(R.id.button1).performClick();
	}

	/** Fills in the form, taps Enrol and answers the toast that the app shows. */
	private static String enrol(Enrolment screen, String... fields) throws InterruptedException {
		submit(screen, fields);
		// Polls for up to 20 seconds, idling the main looper every 20 ms so that results posted
		// from the request get delivered. The limit is longer than the 11-second delay of the late
		// reply in failedRequestsShowTheirErrors.
		for (long end = System.currentTimeMillis() + 20000; ShadowToast.getLatestToast() == null
				&& System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The spinner must be hidden again once a result is shown, whether the result is a
		// validation error, a refusal or a success.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar1).getVisibility());
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Storing an enrolment directly switches a newly opened screen from the form to the enrolment
	 * view.
	 */
	@Test
	public void screenShowsTheFormOrTheEnrolment() {
		assertTrue(showsForm(open()));
		Device.enrol(app, "Zalbelor_RS_Enrol");
		assertFalse(showsForm(open()));
	}

	/**
	 * Only the other package holds an enrolment, so opening the screen must copy it into the app's
	 * own file; the copied dn then reads back and isEnroled holds.
	 */
	@Test
	public void enrolmentInSiteDiagnosticsIsCopied() throws Exception {
		Device.enrol(Device.installSiteDiagnostics(), "Zalbelor_SD_Enrol");
		assertFalse(showsForm(open()));
		assertEquals("Lobby", MainActivity.RetriveData("dn", app, "Zalbelor_RS_Enrol"));
		assertTrue(new MainActivity().isEnroled(app, "Zalbelor_RS_Enrol"));
	}

	/**
	 * The help item opens a VIEW intent on the enrolment help PDF.
	 */
	@Test
	public void helpOpensTheEnrolmentHelp() {
		Enrolment screen = open();
		shadowOf(screen).clickMenuItem(R.id.help);
		Intent help = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("https://portal.example:18045/apps/help/EnrolmentHelp.pdf", help.getDataString());
	}

	/**
	 * Cancelling the dialog must keep both enrolments and the enrolment view. Confirming must
	 * empty both preference files and bring the form back. idle runs the work that each dialog
	 * click posts before the checks.
	 */
	@Test
	public void removeAsksThenClearsBothEnrolments() throws Exception {
		Context siteDiagnostics = Device.installSiteDiagnostics();
		Device.enrol(siteDiagnostics, "Zalbelor_SD_Enrol");
		Enrolment screen = open();

		screen.findViewById(R.id.button2).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(showsForm(screen));

		screen.findViewById(R.id.button2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(showsForm(screen));
		assertTrue(app.getSharedPreferences("Zalbelor_RS_Enrol", Context.MODE_PRIVATE).getAll().isEmpty());
		assertTrue(siteDiagnostics.getSharedPreferences("Zalbelor_SD_Enrol", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	/**
	 * Each row passes every earlier check and fails exactly one: an empty dn, then mismatched
	 * PINs, then new PINs of 3 and 21 characters, just outside the 4-to-20 range that PortalServer
	 * enforces. This pins the order of the checks as emptiness, match, length.
	 */
	@Test
	public void formIsCheckedInOrderBeforeItIsSent() throws Exception {
		Enrolment screen = open();
		assertEquals(app.getString(R.string.empty_field), enrol(screen, "1001", "", "4321", "12", "34"));
		assertEquals(app.getString(R.string.pin_mismatch), enrol(screen, "1001", "Lobby", "4321", "12", "34"));
		assertEquals(app.getString(R.string.pin_length_err), enrol(screen, "1001", "Lobby", "4321", "123", "123"));
		String pin21 = "123456789012345678901";
		assertEquals(app.getString(R.string.pin_length_err), enrol(screen, "1001", "Lobby", "4321", pin21, pin21));
	}

	/** Enrols as enrol does, with the portal's stand-in serving. */
	private static String enrolWithPortal(Enrolment screen, String... fields) throws Exception {
		// PORT is fixed, so only one portal can listen at a time. stop(0) in finally frees the
		// port even when enrol's assertion fails, so the next test can bind it.
		HttpServer portal = PortalServer.listen(new PortalServer());
		try {
			return enrol(screen, fields);
		} finally {
			portal.stop(0);
		}
	}

	/**
	 * The dn contains & so that it must survive the form post, the XML reply (where PortalServer
	 * escapes it as &amp;) and the later page URL (where it must appear as %20%26%20).
	 */
	@Test
	public void enrolsWithThePortal() throws Exception {
		Enrolment screen = open();
		assertEquals("Device enrolled", enrolWithPortal(screen, "1001", "Lobby & hall", "4321", "2468", "2468"));
		assertEquals("Lobby & hall", MainActivity.RetriveData("dn", app, "Zalbelor_RS_Enrol"));
		assertEquals("Sample Systems Ltd", MainActivity.RetriveData("company_name", app, "Zalbelor_RS_Enrol"));
		// A success must start MainActivity and finish the enrolment screen.
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(screen.isFinishing());

		// et is a token the server derives, so it is read back and matched literally. A new start
		// must load the enrolled page with it and a 32-hex hwhash.
		String et = MainActivity.RetriveData("et", app, "Zalbelor_RS_Enrol");
		String url = shadowOf(Device.startGranted().get().webview).getLastLoadedUrl();
		assertTrue(url, url.matches(".*\\?device=0&enroled=1&uid=1001&dn=Lobby%20%26%20hall&hwhash=[0-9a-f]{32}&et=" + et));
	}

	/**
	 * 1111 is not the account's enrolment PIN (4321 succeeds above), so the server answers 401.
	 * The toast shows the status in brackets, two spaces, then the message, and nothing is stored.
	 */
	@Test
	public void refusedEnrolmentShowsTheStatusAndStoresNothing() throws Exception {
		Enrolment screen = open();
		assertEquals("[401]  Wrong enrolment PIN", enrolWithPortal(screen, "1001", "Lobby", "1111", "2468", "2468"));
		assertFalse(new MainActivity().isEnroled(app, "Zalbelor_RS_Enrol"));
		assertFalse(screen.isFinishing());
	}

	/**
	 * A status-200 reply that stops after et, with no description or company, must not count as an
	 * enrolment.
	 */
	@Test
	public void replyWithoutTheWholeEnrolmentStoresNothing() throws Exception {
		Enrolment screen = open();
		byte[] body = "<enrolment><cv>1</cv><status>200</status><message>Device enrolled</message><et>1a2b</et></enrolment>".getBytes();
		HttpServer portal = PortalServer.listen(exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// The request then runs within the tap, so its reply is waiting on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// No toast wait is used here; idle delivers the posted result, and the test checks only
		// the stored state and that the screen stays open.
		try {
			submit(screen, "1001", "Lobby", "4321", "2468", "2468");
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			portal.stop(0);
		}
		assertFalse(new MainActivity().isEnroled(app, "Zalbelor_RS_Enrol"));
		assertFalse(screen.isFinishing());
	}

	/**
	 * First with nothing listening on PORT, then with a 500 reply, a non-XML page and a reply held
	 * back 11 seconds. Each case must show its own error string in brackets. The late case expects
	 * the app to give up before the reply arrives.
	 */
	@Test
	public void failedRequestsShowTheirErrors() throws Exception {
		Enrolment screen = open();
		String[] form = {"1001", "Lobby", "4321", "2468", "2468"};
		assertEquals("[" + app.getString(R.string.error6) + "]", enrol(screen, form));
		String[] replies = {"500", "<html><body>Bad gateway</html>", "late"};
		String[] errors = {"[" + app.getString(R.string.error_general) + "]", "[" + app.getString(R.string.error4) + "]",
				"[" + app.getString(R.string.error3) + "]"};
		for (int i = 0; i < replies.length; i++) {
			// Copied into a local that the handler lambda can capture, since i changes.
			String reply = replies[i];
			HttpServer portal = PortalServer.listen(exchange -> {
				if (reply.equals("late")) {
					try {
						Thread.sleep(11000);
					} catch (InterruptedException e) {
						return;
					}
				}
				byte[] body = reply.getBytes();
				// Only the "500" case sends that status; the other replies carry 200, so they must
				// be rejected by their content or their timing.
				exchange.sendResponseHeaders(reply.equals("500") ? 500 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			try {
				assertEquals(errors[i], enrol(screen, form));
			} finally {
				portal.stop(0);
			}
		}
	}
}
