/*
 * Hosts a remote web app in a WebView once the READ_PHONE_STATE permission question is settled,
 * putting enrolment values and a device hash into the page URL. Startup runs startUpMethod, then
 * checkPermissions, then either startUpMethod_HasPermission, which builds the URL and loads the
 * page, or startUpMethod_PermissionDenied, which shows a notice instead. Enrolment values live in
 * the Zalbelor_RS_Enrol preferences file and are copied once from the site diagnostics app when
 * that app holds them. Logout settings and the pause time live in ZalbelorRS, and the restart
 * marker lives in ZalbelorRSReboot. onPause stamps the time, and onResume compares it with the
 * chosen logout mode, then either restarts the process through rebootApp or calls startUpMethod,
 * its only caller here.
 */
package com.zalbelor.remoteswitch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends ActionBarActivity {
	
	/**
	 * Static so the Settings screen's help item opens the same address.
	 */
	static String helpURL = "https://portal.example:18045/apps/vendor/help/RemoteSwitchHelp.pdf";
	
	
	WebView webview;
	ProgressBar loading_spinner;
	
	Context eswitchContext;
	Context enrolmentContext;
	Context siteDiagContext;
	/**
	 * Package name passed to createPackageContext to read the other app's enrolment file.
	 */
	String sitediagurl = "com.zalbelor.sitediagnostics";
	String eswitchurl = "com.zalbelor.eswitch";
	
	/**
	 * Replaced in startUpMethod_HasPermission before any page is loaded.
	 */
	String webURL = "https://portal.example:18045/apps/vendor/remote_switch/index.html?device=0&enroled=0";
	String baseWebURL = "https://portal.example:18045/apps/vendor/remote_switch";
	
	/**
	 * Set on each startUpMethod_HasPermission run and used there to choose between the enrolled
	 * and unenrolled URL.
	 */
	boolean user_enroled = false;
	
	/**
	 * Matched in onRequestPermissionsResult to tell this request from others.
	 */
	static int REQUEST_READ_PHONE = 1;
	Activity activity = this;
	
	TextView copyrightLabel;

	/**
	 * Notice shown only when the permission is denied, and hidden again once it is granted.
	 */
	TextView permissionText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		copyrightLabel = (TextView) findViewById(R.id.textView2);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		copyrightLabel.setText("© Sample Systems Ltd "+year);
		permissionText = (TextView) findViewById(R.id.textView);
		
		// Resetting to "0" makes the first onResume of a process see the elapsed time as the whole
		// epoch in seconds, far above 300 and any timeout Settings accepts, so a timed mode always
		// takes its logout branch.
		PersistSettingsData("RS_Time", "0", this);
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {	
		// Recorded for every result, in Zalbelor_RS_Enrol because PersistData always writes there;
		// checkPermissions reads it so the system dialog is not shown again from startup.
		PersistData("hasAskedForPermission", "yes", this);
		
		
		
		if (requestCode == REQUEST_READ_PHONE) {
				try {		
		            // An empty grantResults array, which an interrupted request gives, counts as
		            // denied.
		            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            	startUpMethod_HasPermission();
		            } else {
		            	startUpMethod_PermissionDenied();
		            }
				} catch (Exception e) {
					// A failure while starting up is only logged, leaving the screen as it was.
					Log.i("rsdebug", "caught!"+e.getMessage());
				}
	        
	
	    } else {
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
	
	/**
	 * Decision order on API 23 and up: granted loads the page; a rationale case or an earlier
	 * answer shows the notice; otherwise the system dialog is shown and its answer arrives in
	 * onRequestPermissionsResult. Below API 23 the permission is granted at install, so the page
	 * loads directly.
	 */
	public void checkPermissions() {
		Log.i("rsdebug", "incheckpermissions");
		if (Build.VERSION.SDK_INT >= 23) {
	        int hasPhone = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
	        if(hasPhone == PackageManager.PERMISSION_GRANTED) {
	            startUpMethod_HasPermission();
	        } else {
	        	Log.i("rsdebug", "we do NOT have permission");
	        	if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
	        		startUpMethod_PermissionDenied();
	        	} else {
	        		// RetriveData returns "error" when the key is absent, so the first run falls
	        		// through to the request below.
	        		if (RetriveData("hasAskedForPermission", this, "Zalbelor_RS_Enrol").equals("yes")) {
	        			startUpMethod_PermissionDenied();
	        		} else {
	        			ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE);

	        		}
	        		
	        	}
	            
	        }
	    } else {
	        startUpMethod_HasPermission();
	    }
	}
	
	/**
	 * Takes a View, so it can be bound as a layout click handler. It does nothing when the
	 * permission is already held or below API 23. When a rationale is not due, the system dialog
	 * may not appear, so the user is sent to Android Settings instead.
	 */
	public void promptPermissions (View view) {
		Log.i("rsdebug", "inside prompting for permissions here");
		if (Build.VERSION.SDK_INT >= 23) {
		    int hasPhone = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
		    if(hasPhone != PackageManager.PERMISSION_GRANTED) {
		        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                    ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE);
                } else {
                	Toast.makeText(this, "Please allow in Android Settings", Toast.LENGTH_SHORT).show();
                }
		        
		        
		    }
		}
	}
	
	/**
	 * The WebView is hidden rather than loaded, and invalidateOptionsMenu reruns
	 * onCreateOptionsMenu, which then adds no items.
	 */
	public void startUpMethod_PermissionDenied() {
		Log.i("rsdebug", "startupmethod permission denied");
		
		webview = (WebView) findViewById(R.id.webView1);
		loading_spinner = (ProgressBar) findViewById(R.id.progressBar1);
		
		webview.setVisibility(View.INVISIBLE);
		loading_spinner.setVisibility(View.INVISIBLE);
		permissionText.setVisibility(View.VISIBLE);
		
		invalidateOptionsMenu();
		
	}
	
	public void startUpMethod() {
		checkPermissions();
		
	}
	
	
	/**
	 * Shows the spinner while the page loads. It works out enrolment, first from this app's file
	 * and then from the site diagnostics app, builds webURL, and loads it.
	 */
	public void startUpMethod_HasPermission() {
		invalidateOptionsMenu();
		Log.i("rsdebug", "start up");
		
		webview = (WebView) findViewById(R.id.webView1);
		loading_spinner = (ProgressBar) findViewById(R.id.progressBar1);
		
		webview.setVisibility(View.INVISIBLE);
		loading_spinner.setVisibility(View.VISIBLE);
		
		permissionText.setVisibility(View.INVISIBLE);
		
		
		if (isEnroled(this, "Zalbelor_RS_Enrol")) {
			user_enroled = true;
		} else {
			// Copy an existing enrolment from the site diagnostics app, if installed
			try {
				// Throws NameNotFoundException when the site diagnostics app is not installed,
				// which the catch below treats as not enrolled.
				siteDiagContext  = createPackageContext(sitediagurl, 0);
				if (isEnroled(siteDiagContext, "Zalbelor_SD_Enrol")) {
					String uid = RetriveData("uid", siteDiagContext, "Zalbelor_SD_Enrol");
					String dn = RetriveData("dn", siteDiagContext, "Zalbelor_SD_Enrol");
					String et = RetriveData("et", siteDiagContext, "Zalbelor_SD_Enrol");
					String ed = RetriveData("enrolment_description", siteDiagContext, "Zalbelor_SD_Enrol");
					String cn = RetriveData("company_name", siteDiagContext, "Zalbelor_SD_Enrol");
					
					// PersistData always writes to Zalbelor_RS_Enrol. Later runs then pass the first
					// isEnroled check without the other app.
					PersistData("uid", uid, this);
					PersistData("dn", dn, this);
					PersistData("et", et, this);
					PersistData("enrolment_description", ed, this);
					PersistData("company_name", cn, this);
					Log.i("rsdebug", "ENROLLED IS TRUE");
					user_enroled = true;
				} else {
					Log.i("rsdebug", "ENROLLED IS FALSE");
					user_enroled = false;
				}
				Log.i("rsdebug", "END OF TRY IN ENROLLED");
			} catch (PackageManager.NameNotFoundException e) {
				Log.i("rsdebug", "CATCHHHHHHHHHHHHHD"+e.getMessage());
				user_enroled = false;
			}
		}
		
		if (user_enroled) {
			// Read back from this app's file in both cases, because a successful copy above has
			// already written them there.
			String dn = RetriveData("dn", this, "Zalbelor_RS_Enrol");
			String uid = RetriveData("uid", this, "Zalbelor_RS_Enrol");
			String hwhash = hardwarehash(this.getApplicationContext());
			String et = RetriveData("et", this, "Zalbelor_RS_Enrol");
			
			// The stored values are encoded, so spaces, '&' or '=' stay within their own value. If
			// any key is missing it is sent as "error".
			webURL = baseWebURL + "?device=0&enroled=1" + "&uid="+Uri.encode(uid)+"&dn="+Uri.encode(dn)+"&hwhash="+hwhash+"&et="+Uri.encode(et);
		} else {
			webURL = baseWebURL + "?device=0&enroled=0";
		}
		
		
		// With no cache, each load fetches the page again with the current query string.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setAppCacheEnabled(false);
		
		
		
		webview.getSettings().setJavaScriptEnabled(true);
		// The page can call jscallback.sendToAndroid(1) to close this activity.
		webview.addJavascriptInterface(new IJavascriptHandler(), "jscallback");
		
		webview.loadUrl(webURL);
        webview.setWebViewClient(new WebViewClient());
        
        webview.setWebChromeClient(new WebChromeClient() {
           
        });
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The spinner is removed from layout and the page is revealed only once loading
                // reports 100.
                if (progress == 100) {
                    loading_spinner.setVisibility(View.GONE);
                    webview.setVisibility(View.VISIBLE);
                }
            }
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                 view.loadUrl(url);
                return false;
           }
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (hasPermission(this)) {
			// Items appear only with the permission; both startup methods call
			// invalidateOptionsMenu so this runs again once the answer is known.
			getMenuInflater().inflate(R.menu.main, menu);
		}
		
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		
		
		
		if (id == R.id.settings) {
			startActivity(new Intent(this, Settings.class));
		} else if (id == R.id.help) {
			Uri uriUrl = Uri.parse(helpURL);
   			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
   			startActivity(launchBrowser);
			return true;
		} else if (id == R.id.logout) {
			// Runs the page's own logout() function.
			webview.loadUrl("javascript:logout();");
			return true;
		} else if (id == R.id.enrolment) {
			// Clearing the marker means the next onResume that reaches a logout branch restarts
			// the process instead of reloading the page in place.
			PersistRebootData("rebootedFlag", "0", this);
			startActivity(new Intent(this, Enrolment.class));
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
	        switch (keyCode) {
	            case KeyEvent.KEYCODE_BACK:     
	            	Log.i("rsdebug", "something in back btn keycode");
	            							// Without the permission no page is loaded, so the
	            							// activity handles back itself. Otherwise back is handed
	            							// to the page's androidbackbtn() and consumed. Other keys
	            							// return false.
	            							if (!hasPermission(this)) {
	            								return super.onKeyDown(keyCode, event);
	            							}
	            							webview.loadUrl("javascript:androidbackbtn();");
										
	                return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Needs et, enrolment_description and company_name all present; uid and dn are not checked. A
	 * stored value that is literally "error" counts as absent.
	 */
	public Boolean isEnroled(Context con, String file_name) {
		Log.i("rsdebug", "check is enroled context = "+con.toString());
		String et = RetriveData("et", con, file_name);
		String ed = RetriveData("enrolment_description", con, file_name);
		String cn = RetriveData("company_name", con, file_name);
		Log.i("rsdebug", "in is enroled");
		Log.i("rsdebug", "et = "+et);
		Log.i("rsdebug", "ed = "+ed);
		Log.i("rsdebug", "cn = "+cn);
		if (et.equals("error") || ed.equals("error") || cn.equals("error")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the sentinel "error" for a missing key; several callers compare against that string.
	 */
	public static String RetriveData(String y, Context con, String file_name) {

		SharedPreferences myPrefs;
		myPrefs = con.getSharedPreferences(file_name, Context.MODE_PRIVATE);
		String element = myPrefs.getString(y, "error");
		return element;
	}

	/**
	 * Unlike RetriveData, it takes no file name.
	 */
	public static void PersistData(String x, String y, Context con) {
		// String x = name.. i.e. uid, dn etc
		// String y = element.. i.e. the value
		SharedPreferences myPrefs;
		// Always the Zalbelor_RS_Enrol file, whatever the caller. commit writes synchronously.
		myPrefs = con.getSharedPreferences("Zalbelor_RS_Enrol", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString(x, y);
		prefsEditor.commit();
	}
	
	/**
	 * Read and write the ZalbelorRS file, which holds RS_Time, RS_Logout and RS_UserTimeout;
	 * Settings writes the last two.
	 */
	public static String RetriveSettingsData(String y, Context con) {

		SharedPreferences myPrefs;
		myPrefs = con.getSharedPreferences("ZalbelorRS", Context.MODE_PRIVATE);
		String element = myPrefs.getString(y, "error");
		return element;
	}

	public static void PersistSettingsData(String x, String y, Context con) {
		SharedPreferences myPrefs;
		myPrefs = con.getSharedPreferences("ZalbelorRS", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString(x, y);
		prefsEditor.commit();
	}
	
	/**
	 * Read and write ZalbelorRSReboot, which holds rebootedFlag for the restart sequence in
	 * onResume.
	 */
	public static String RetriveRebootData(String y, Context con) {

		SharedPreferences myPrefs;
		myPrefs = con.getSharedPreferences("ZalbelorRSReboot", Context.MODE_PRIVATE);
		String element = myPrefs.getString(y, "error");
		return element;
	}

	public static void PersistRebootData(String x, String y, Context con) {
		SharedPreferences myPrefs;
		myPrefs = con.getSharedPreferences("ZalbelorRSReboot", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString(x, y);
		prefsEditor.commit();
	}

	/**
	 * Empties the file named "Zalbelor", which is none of the files used above.
	 */
	public void ClearPrefs(Context con) {
		SharedPreferences myPrefs;
		myPrefs = con.getSharedPreferences("Zalbelor", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.clear();
		prefsEditor.commit();
	}
	
	/**
	 * Joins IMEI, SIM serial, build serial, ANDROID_ID and Wi-Fi MAC, with each null replaced by
	 * "0", and returns the MD5 of that as 32 lowercase hex characters.
	 */
	public String hardwarehash(Context con) {
		// hashed serial id
		TelephonyManager tManager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
		String strImeid = tManager.getDeviceId();
		if (strImeid == null) {
			strImeid = "0";
		}
		String subscriber = tManager.getSimSerialNumber();
		if (subscriber == null) {
			subscriber = "0";
		}
		String androidBuild = Build.SERIAL;
		if (androidBuild == null) {
			androidBuild = "0";
		}
		String android_id = android.provider.Settings.System.getString(con.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if (android_id == null) {
			android_id = "0";
		}
		String macAddress;
		WifiManager wifimanager = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info;
		info = wifimanager.getConnectionInfo();
		macAddress = info.getMacAddress();
		if (macAddress == null) {
			macAddress = "0";
		}
		// Concatenated with no separator, so the parts are order-dependent.
		String secretidentifier = strImeid + subscriber + androidBuild + android_id + macAddress;
		byte[] bytesOfMessage;
		String hexadecHash = null;
		try {
			bytesOfMessage = secretidentifier.getBytes();
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytesOfMessage, 0, secretidentifier.length());
			byte[] digest = md.digest();
			// The positive BigInteger drops leading zeros; a digest whose first byte is 0x0a
			// prints as 31 characters.
			hexadecHash = new BigInteger(1, digest).toString(16);
		} catch (Exception e) {

		}

		// Pads back to 32, so that example gains one leading "0". Hex needs no URL encoding.
		while (hexadecHash.length() < 32) {
			hexadecHash = "0" + hexadecHash;
		}
		return hexadecHash;
	}
	
	/**
	 * Schedules the same launch intent 10 ms ahead, then ends the process; AlarmManager then
	 * relaunches the app, which runs onCreate and onResume afresh.
	 */
	public void rebootApp() {
		Log.i("rsdebug", "rebooted");
		Integer delay = 10;
		Context c = getBaseContext();
		PendingIntent pi = PendingIntent.getActivity(c, 0,
				new Intent(getIntent()), getIntent().getFlags());
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pi);
		System.exit(0);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("rsdebug", "on pause up");
		// Seconds, not milliseconds, matching the comparison in onResume.
		PersistSettingsData("RS_Time", String.valueOf(System.currentTimeMillis()/1000), this);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("rsdebug", "on resume");
		String time = RetriveSettingsData("RS_Time", this);
		String action = RetriveSettingsData("RS_Logout", this);
		String timer = RetriveSettingsData("RS_UserTimeout", this);
		long currenttime = System.currentTimeMillis()/1000;
		int savedTime = 0;
		int userTime;
		try {
			// If RS_Time does not parse, savedTime stays 0; if RS_UserTimeout does not parse,
			// userTime becomes 0.
			savedTime = Integer.parseInt(time);
			userTime = Integer.parseInt(timer);
		} catch (Exception e) {
			userTime = 0;
		}
		
		
		// RS_Logout is written by Settings into the same ZalbelorRS file.
		if (action.equals("1")) {
			// Mode "1" uses a fixed 300-second limit. If the app was away for less, nothing is
			// reloaded. Example: paused at 1000 s and resumed at 1350 s gives 350, which is over
			// the limit.
			if (currenttime - savedTime > 300) {
				// logout app. I.e. reboot
				if (RetriveRebootData("rebootedFlag", this).equals("1")) {

					// This method will be called second time. it should load the webapp
					try {
						// On a fresh process webview is still null here, and the catch absorbs
						// that.
						webview.loadUrl("javascript:logout();");
					} catch (Exception e) {
						
					}
					
					startUpMethod();
				} else {
					// This method will be called first time.. should save that
					// it has rebooted.. then reboot
					PersistRebootData("rebootedFlag", "1", this);
					rebootApp();
				}
			}
			
		} else if (action.equals("2")) {
			// do custom actions, defined by user
			if (currenttime - savedTime > userTime) {
				// logout app. I.e. reboot
				if (RetriveRebootData("rebootedFlag", this).equals("1")) {
					// This method will be called second time. it should load the webapp
					try {
						webview.loadUrl("javascript:logout();");
					} catch (Exception e) {
						
					}
					
					startUpMethod();
				} else {
					// This method will be called first time..
					// should save that it has rebooted.. then reboot
					PersistRebootData("rebootedFlag", "1", this);
					rebootApp();
				}
			}
		} else {
			// Any other mode, including an unset RS_Logout, reaches this restart-or-reload choice
			// on every resume, with no time check.
			if (RetriveRebootData("rebootedFlag", this).equals("1")) {
				// This method will be called second time. it should load the webapp
				try {
					webview.loadUrl("javascript:logout();");
				} catch (Exception e) {
					
				}
				
				startUpMethod();
			} else {
				Log.i("rsdebug", "on resume - rebooted flag is NOT 1");
				// This method will be called first time.. should save that it has rebooted.. then reboot
				PersistRebootData("rebootedFlag", "1", this);
				rebootApp();
			}
		}
	}
	
	/**
	 * Same check as checkPermissions, with no side effects; the menu and back-key handling use it.
	 */
	public Boolean hasPermission(Context context) {
		if (Build.VERSION.SDK_INT >= 23) {
	        int hasPhone = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
	        if (hasPhone == PackageManager.PERMISSION_GRANTED) {
	        	return true;
	        } else {
	        	return false;
	        }
		} else {
			return true;
		}
	}
	
	final class IJavascriptHandler
	{
	  @JavascriptInterface 
	  public void sendToAndroid(int val)
	  {
			  Log.i("rsdebug", "val = "+String.valueOf(val));

			  // Any value other than 1 is only logged.
			  if (val==1) {
				  MainActivity.this.finish();
				 
			  }
	  }
	}
}
