/*
 * Lets the user choose how MainActivity logs out when it resumes, storing RS_Logout and
 * RS_UserTimeout in the ZalbelorRS preferences file that MainActivity.onResume reads. onCreate
 * reflects the stored mode in three radio buttons, and submit validates and writes the choice.
 * Mode "0" is held in auto, "1" in never and "2" in time with a seconds value.
 */
package com.zalbelor.remoteswitch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Edits the logout mode (RS_Logout) and custom timeout (RS_UserTimeout) in the ZalbelorRS file that
 * MainActivity.onResume reads.
 */
public class Settings extends ActionBarActivity {
	
	EditText timeValue;
	RadioButton auto;
	RadioButton time;
	RadioButton never;
	TextView copyrightLabel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		auto = (RadioButton) findViewById(R.id.radio0);
		time = (RadioButton) findViewById(R.id.radio2);
		never = (RadioButton) findViewById(R.id.radio1);
		timeValue = (EditText) findViewById(R.id.editText1);
		copyrightLabel = (TextView) findViewById(R.id.textView2);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		copyrightLabel.setText("© Sample Systems Ltd "+year);
		// This class's RetriveData returns "err" for a missing key, so a first visit selects auto.
		String RS_Logout = RetriveData("RS_Logout", this);
		if (RS_Logout.equals("1")) {
			never.setChecked(true);
			timeValue.setText("");
		} else if (RS_Logout.equals("2")) {
			time.setChecked(true);
			timeValue.setText(RetriveData("RS_UserTimeout", this));
		} else {
			auto.setChecked(true);
			timeValue.setText("");
		}
	}
	
	/**
	 * Saves nothing unless the input is valid. For auto or never, RS_UserTimeout is written as
	 * "0". For the custom mode the text must parse as an int below 300: "120" saves mode "2" with
	 * "120", while "300" or "abc" only shows the toast.
	 */
	public void submit(View view) {
		int editable = 1;
		String setting = "0";
		String rs_usertimeout = "0";
		if (never.isChecked()) {
			Log.i("rsdebug", "never is checked");
			setting = "1";
		} else if (time.isChecked()) {
			Log.i("rsdebug", "time is checked");
			setting = "2";
			rs_usertimeout = String.valueOf(timeValue.getText());
			Log.i("rsdebug", "user time = "+rs_usertimeout);
			try {  
			    Log.i("rsdebug", "in try 300");
				Integer.parseInt(rs_usertimeout);
			    Log.i("rsdebug", "about to do if in try");
			    // Only the upper bound is checked, so zero or negative numbers pass.
			    if (Integer.parseInt(rs_usertimeout) < 300) {
			    	Log.i("rsdebug", "less than 300");
			    } else {
			    	Log.i("rsdebug", "less than else 300");
			    	editable = 0;
			    }
			} catch(NumberFormatException e) {  
				Log.i("rsdebug", "in catch");
				editable = 0;
			}
		} else {
			Log.i("rsdebug", "else is checked");
		}
		
		if (editable == 1) {
			PersistData("RS_Logout", setting, this);
			PersistData("RS_UserTimeout", rs_usertimeout, this);
			// With a successful commit, the screen closes and MainActivity.onResume reads the new
			// values.
			if (RetriveData("RS_Logout", this) == "error") {	
				Toast.makeText(getBaseContext(),"An Error Occured", Toast.LENGTH_SHORT).show();
			} else {
				finish();
			}
		} else {
			Toast.makeText(getBaseContext(),"You must enter a numeric value under 300s for custom timeout", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Same ZalbelorRS file as MainActivity.RetriveSettingsData, but with the default "err" instead
	 * of "error".
	 */
	public String RetriveData(String y, Context con) {
		
		SharedPreferences myPrefs;
		myPrefs = con.getSharedPreferences("ZalbelorRS", Context.MODE_PRIVATE);
		String element = myPrefs.getString(y, "err");
		return element;
	}

	public void PersistData(String x, String y, Context con) {
		SharedPreferences myPrefs;
		myPrefs = con.getSharedPreferences("ZalbelorRS", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString(x, y);
		prefsEditor.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The help item opens the shared MainActivity.helpURL in an external viewer.
		if (id == R.id.help) {
			Log.i("rsdebug", "what is main activity help url");
			Log.i("rsdebug", MainActivity.helpURL);
			Uri uriUrl = Uri.parse(MainActivity.helpURL);
   			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
   			startActivity(launchBrowser);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
