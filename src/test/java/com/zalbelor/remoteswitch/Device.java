package com.zalbelor.remoteswitch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Menu;
import java.nio.file.Files;
import java.security.Permission;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays Android's part around the app under Robolectric: the launcher, the end of the process in
 * rebootApp with the alarm that starts the app again, and the user's answer to a permission request.
 */
final class Device {

	/** Thrown in place of ending the JVM when the app ends its process. */
	static final class ProcessEnded extends SecurityException {
	}

	/** Runs a step of the app and tells whether the app ended its process in it. */
	static boolean endsProcess(Runnable step) {
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ProcessEnded();
			}
		});
		try {
			step.run();
			return false;
		} catch (RuntimeException e) {
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof ProcessEnded) {
					return true;
				}
			}
			throw e;
		} finally {
			System.setSecurityManager(old);
		}
	}

	/** MainActivity as the launcher starts it, not yet created. */
	static ActivityController<MainActivity> launcherStart() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, intent);
	}

	/** Fires the alarm that rebootApp set and starts the activity that it names. */
	static ActivityController<MainActivity> fireRestartAlarm() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity());
	}

	/** Launches the app as its user does: from the launcher, through the restart of its first start. */
	static ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> first = launcherStart();
		return endsProcess(first::setup) ? fireRestartAlarm().setup() : first;
	}

	/** Starts the app after its first start and restart, with the phone-state permission granted. */
	static ActivityController<MainActivity> startGranted() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity.PersistRebootData("rebootedFlag", "1", app);
		return launcherStart().setup();
	}

	/** Installs the site diagnostics app and answers its context, whose preferences are its own. */
	static Context installSiteDiagnostics() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.zalbelor.sitediagnostics";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.dataDir = Files.createTempDirectory("sitediagnostics").toString();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).installPackage(info);
		return app.createPackageContext(info.packageName, 0);
	}

	/** Stores an enrolment in the given preferences file, as an enrolment in that app does. */
	static void enrol(Context context, String file) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString("uid", "1001").putString("dn", "Lobby")
				.putString("et", "0123456789abcdef0123456789abcdef").putString("enrolment_description", "Lobby")
				.putString("company_name", "Sample Systems Ltd").commit();
	}

	/** The options menu as the system builds it when the user opens it. */
	static Menu menu(MainActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Answers the activity's last permission request as the user does in the system dialog. */
	static void answer(MainActivity activity, boolean allow) {
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (allow) {
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
	}
}
