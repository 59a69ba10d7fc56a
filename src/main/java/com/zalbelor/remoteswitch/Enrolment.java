/*
 * Enrols this device with a remote server, or shows an existing enrolment and lets the user remove
 * it. onCreate binds the screen's views into static fields and calls reloadEnrolPage.
 * reloadEnrolPage treats the user as enrolled if this app's enrolment preferences say so, or
 * copies the enrolment from the sitediagnostics package when that package has one. It then shows
 * either the enrolment form or the remove button. The submit button validates the form and starts
 * the enrolapirequest task, which POSTs the values and turns the XML reply into a list of text
 * values. onPostExecute picks its action from the size of that list. Removal clears both apps'
 * enrolment preferences and redraws the page.
 */
package com.zalbelor.remoteswitch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Enrolment extends ActionBarActivity {
	
	/**
	 * Assigned in onCreate and read by reloadEnrolPage and the enrolapirequest task, so they refer
	 * to the views of whichever instance last ran onCreate.
	 */
	public static ProgressBar spinnerload;
	public static TextView copyrightLabel;

	public static TextView alreadyenroledTxt;
	public static Button removeEnrol;
	public static Button submitBtn;

	
	public static EditText  uidET;
	public static TextView uidT;
	
	public static EditText  dnET;
	public static TextView ddT;
	
	public static EditText  epinET;
	public static TextView epinT;
	
	public static EditText  usrpinET;
	public static TextView usrpinT;
	
	public static EditText  usrpincheckET;
	public static TextView usrpincheckT;
	
	
	/**
	 * Set by clickbtnEnrol just before the task starts and read by doInBackground to build the
	 * POST body; uid and dn are also saved when enrolment succeeds.
	 */
	String command;
	String hwhash;
	String uid;
	String dn;
	String authpin;
	String newpin;
	String newpinc;
	
	
	String enrolHelpURL = "https://portal.example:18045/apps/help/EnrolmentHelp.pdf"; 
	
	/**
	 * Set only by reloadEnrolPage and decides which set of views is visible.
	 */
	boolean user_enroled = false;
	
    Context eswitchContext;
    Context siteDiagContext;
    
    /**
     * Package names passed to createPackageContext to reach those apps' preference files.
     */
    String sitediagurl = "com.zalbelor.sitediagnostics";
    String eswitchurl = "com.zalbelor.eswitch";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enrolment);

		 copyrightLabel   = (TextView) findViewById(R.id.copyright);

		  
		  Calendar now = Calendar.getInstance();
		  int yearOut = now.get(Calendar.YEAR); 
		  String tt = "\u00a9 Sample Corp " + yearOut;
		  
		  copyrightLabel.setText(tt);
		  
		 // Runs on every creation of this screen, before the enrolment check.
		 MainActivity.PersistSettingsData("RS_Time","946684801", this);
		 // Replaces the main thread's StrictMode policy with one that permits every operation, so
		 // disk or network access on the main thread is not flagged.
		 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	     StrictMode.setThreadPolicy(policy); 
	     
	     spinnerload = (ProgressBar) findViewById(R.id.progressBar1);
	     
	     alreadyenroledTxt = (TextView) findViewById(R.id.textView6);
		 removeEnrol = (Button) findViewById(R.id.button2);
		 submitBtn = (Button) findViewById(R.id.button1);
		
		 uidET = (EditText) findViewById(R.id.eid);
		 uidT = (TextView) findViewById(R.id.textView5);
		 
		 dnET  = (EditText) findViewById(R.id.Dn); 
		 ddT = (TextView) findViewById(R.id.textView4);
		 
		 epinET  = (EditText) findViewById(R.id.epin); 
		 epinT = (TextView) findViewById(R.id.textView3);
		 
		 usrpinET  = (EditText) findViewById(R.id.upin); 
		 usrpinT = (TextView) findViewById(R.id.textView1);
		 
		 usrpincheckET  = (EditText) findViewById(R.id.upinc); 
		 usrpincheckT = (TextView) findViewById(R.id.textView2);
		 
		 
		 
		 
		// The spinner stays hidden until a submit is in progress.
		spinnerload.setVisibility(View.INVISIBLE);
				 
		// Must run after every view field above is bound, because it changes their visibility.
		reloadEnrolPage();
		
	}
	
	/**
	 * Checks this app's "Zalbelor_RS_Enrol" preferences first and only looks at the
	 * sitediagnostics app when those show no enrolment. MainActivity is created with new here and
	 * used only as a helper for its methods.
	 */
	public void reloadEnrolPage()
	{
		
		MainActivity mainacts = new MainActivity();
		boolean isenroledInswitch = mainacts.isEnroled(this, "Zalbelor_RS_Enrol");
		
		if( isenroledInswitch )
		{
			user_enroled = true;
		}else{
			
	 		try {
	 			 
	 			  siteDiagContext = this.createPackageContext(sitediagurl, Context.MODE_PRIVATE);
	 			  boolean isenroledInsitediag = mainacts.isEnroled(siteDiagContext, "Zalbelor_SD_Enrol");
	 			  
	 			  if(isenroledInsitediag)
	 			    {
	 				  
	 				 
	 				  // The five enrolment values found in the other app are copied through
	 				  // MainActivity.PersistData, so later checks can find this enrolment without
	 				  // the other app.
	 				  String sduid = MainActivity.RetriveData("uid", siteDiagContext, "Zalbelor_SD_Enrol");
	 				  String sddn = MainActivity.RetriveData("dn", siteDiagContext, "Zalbelor_SD_Enrol");
	 				  String sdet = MainActivity.RetriveData("et", siteDiagContext, "Zalbelor_SD_Enrol");
	 				  String sddes = MainActivity.RetriveData("enrolment_description", siteDiagContext, "Zalbelor_SD_Enrol");
	 				  String sdcomp = MainActivity.RetriveData("company_name", siteDiagContext, "Zalbelor_SD_Enrol");
	 				  
	 				  MainActivity.PersistData("uid", sduid, this);
	 				  MainActivity.PersistData("dn", sddn, this);
	 				  MainActivity.PersistData("et", sdet, this);
	 				  MainActivity.PersistData("enrolment_description", sddes,this);
	 				  MainActivity.PersistData("company_name", sdcomp, this);
	 				  
	 				  
	 				  
	 			      user_enroled = true;
	 			    }else{
	 			    	user_enroled = false;
	 			    }
	 			    
	 			 
	          }catch (PackageManager.NameNotFoundException e) {
	        	  
				// createPackageContext throws this when the sitediagnostics package is not
				// installed, and the device then counts as not enrolled.
				user_enroled = false;
	        	  
	          }
	     }
		
		
		// When enrolled, the notice and the remove button are shown and the form and submit button
		// are hidden; when not enrolled, it is the other way round.
		if(user_enroled)
		{
			Log.i("rs_log","USER ENROLED");
			
			// Invisible views still take up layout space.
			alreadyenroledTxt.setVisibility(View.VISIBLE);
			removeEnrol.setVisibility(View.VISIBLE);
			submitBtn.setVisibility(View.INVISIBLE);
			
			uidET.setVisibility(View.INVISIBLE);
			uidT.setVisibility(View.INVISIBLE);
			
			dnET.setVisibility(View.INVISIBLE);
			ddT.setVisibility(View.INVISIBLE);
			
			epinET.setVisibility(View.INVISIBLE);
			epinT.setVisibility(View.INVISIBLE);
			
			usrpinET.setVisibility(View.INVISIBLE);
			usrpinT.setVisibility(View.INVISIBLE);
			
			usrpincheckET.setVisibility(View.INVISIBLE);
			usrpincheckT.setVisibility(View.INVISIBLE);
			
			
		}else{
			
			Log.i("rs_log","USER NOT");
			
			alreadyenroledTxt.setVisibility(View.INVISIBLE);
			removeEnrol.setVisibility(View.INVISIBLE);
			
			submitBtn.setVisibility(View.VISIBLE);
			
			uidET.setVisibility(View.VISIBLE);
			uidT.setVisibility(View.VISIBLE);
			
			dnET.setVisibility(View.VISIBLE);
			ddT.setVisibility(View.VISIBLE);
			
			epinET.setVisibility(View.VISIBLE);
			epinT.setVisibility(View.VISIBLE);
			
			usrpinET.setVisibility(View.VISIBLE);
			usrpinT.setVisibility(View.VISIBLE);
			
			usrpincheckET.setVisibility(View.VISIBLE);
			usrpincheckT.setVisibility(View.VISIBLE);
			
			
		}
		
		
		
	}
	
	
	/**
	 * The View parameter gives this method the signature Android needs for a layout onClick
	 * handler. It only asks for confirmation and removes nothing itself.
	 */
	public void removeEnrolment(View view)
	{
		alertbox(this);
		
	}
	
	/**
	 * Only the positive button calls delenrolment. Cancel, the back key or a touch outside the
	 * dialog closes it and keeps the enrolment, because the dialog is cancelable.
	 */
	public void alertbox(Context c)
	{
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);

		alertDialogBuilder.setTitle(getString(R.string.remove_enrol_check));
 
			alertDialogBuilder
				.setMessage(getString(R.string.remove_enrol_warning))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.remove_enrol_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						
						delenrolment();
						//Remove Enrolment Here//
						
					}
				  })
				.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						  dialog.cancel();
					}
				});
 			
 			
 				AlertDialog alertDialog = alertDialogBuilder.create();
 			 
 				alertDialog.show();
		
	}
	
	
	
	/**
	 * Clears this app's enrolment file first, then the sitediagnostics file, then redraws. commit
	 * writes synchronously, so reloadEnrolPage already sees both files empty and shows the form
	 * again.
	 */
	public void delenrolment()
	{
		SharedPreferences settingsw = this.getSharedPreferences("Zalbelor_RS_Enrol",this.MODE_PRIVATE); 
        SharedPreferences.Editor editorsw = settingsw.edit();
        editorsw.clear();
        editorsw.commit(); 
		 
		 try {
			 
			       siteDiagContext = this.createPackageContext(sitediagurl, Context.MODE_PRIVATE);
			       
			      
			       SharedPreferences sitediagpref = siteDiagContext.getSharedPreferences("Zalbelor_SD_Enrol", this.MODE_PRIVATE); 
			       SharedPreferences.Editor editorsitediag = sitediagpref.edit();
			       editorsitediag.clear();
			       editorsitediag.commit();
			       
			       Log.i("rs_log","we have remvoed enrolment from sd");
			       
			    }catch (PackageManager.NameNotFoundException e) {
			    	
			    	// If the other package is missing, the failure is only logged, and this app's
			    	// own enrolment is still cleared.
			    	Log.i("rs_log","failed to remove  enrolment from SD: " + e.getMessage());
			    	
			    }
	

	 	reloadEnrolPage();

		
	}
	
	
	/**
	 * Shows the spinner and then applies the checks in order: any empty field, then differing
	 * PINs, then a PIN length outside 4 to 20. Each failing check hides the spinner again and
	 * shows its own toast.
	 */
	public void clickbtnEnrol(View view){
		
		Log.i("rs_log","WE ARE INSIDE THE BUTTON CLICK ENROL YAHHOOO");
		
		spinnerload.setVisibility(View.VISIBLE);
		
		MainActivity mainacts = new MainActivity();
		EditText ET_UID   = (EditText) findViewById(R.id.eid);
		EditText ET_DN  = (EditText) findViewById(R.id.Dn); 
	    EditText ET_APIN = (EditText) findViewById(R.id.epin);
		EditText ET_NPIN = (EditText) findViewById(R.id.upin);
	    EditText ET_NPINC = (EditText) findViewById(R.id.upinc);
		
		command = "authenrol";
		// MainActivity.hardwarehash produces the hwhash value sent to the server.
		hwhash  = mainacts.hardwarehash(this.getApplicationContext());
		  
		  
		uid = ET_UID.getText().toString();
		dn  = ET_DN.getText().toString();
		authpin = ET_APIN.getText().toString();
		newpin  = ET_NPIN.getText().toString();
		newpinc = ET_NPINC.getText().toString();
		
		// For example, PIN "123" entered twice passes the empty and match checks, then fails the
		// length check because 3 < 4. A 20-character PIN passes.
		if(uid.length()==0 || dn.length()==0 ||  authpin.length()==0 || newpin.length()==0 ||  newpinc.length()==0)
		{ 
			//Toast Message for Empty Field //
			
			spinnerload.setVisibility(View.INVISIBLE);
			
			
			Toast.makeText(this.getApplicationContext(),getString(R.string.empty_field),Toast.LENGTH_SHORT).show();
		    
		}else if(!newpin.equals(newpinc)){
			
			spinnerload.setVisibility(View.INVISIBLE);
			//Toast Message for Miss Matching pin//
			
			Toast.makeText(this.getApplicationContext(),getString(R.string.pin_mismatch),Toast.LENGTH_SHORT).show();
		    
		}else if(newpin.length() < 4 || newpin.length() > 20)
			 {
			     
			     spinnerload.setVisibility(View.INVISIBLE);
				 //Toast Message for length//
				
				Toast.makeText(this.getApplicationContext(),getString(R.string.pin_length_err),Toast.LENGTH_SHORT).show();

		 }else{
			
			 Log.i("rs_log","inside else about to do apu request");
			 
			 // Executed with no arguments; doInBackground never reads its sUrl parameter.
			 new enrolapirequest().execute(); 
			 
		 }
		
	}
	

	/**
	 * A non-static inner class, so it reads the outer command, uid, dn and PIN fields and calls
	 * getString, startActivity and finish on the activity.
	 */
	public class enrolapirequest extends AsyncTask<String,Integer,List<String>> 
		{
		
		 /**
		  * Taken when the task is created and used by onPostExecute to save data and build the
		  * Intent. The local con in doInBackground hides this field inside that method.
		  */
		 Context con = getBaseContext();
		 
		 MainActivity coreObj = new MainActivity();
		
	    @Override
	    protected List<String> doInBackground(String... sUrl) {
	    	
	    	 // Each catch branch adds exactly one message, so a failed request always returns a
	    	 // one-element list.
	    	 List<String> xmlreturned = new ArrayList<String>();
	    	 String urlStr;	
	    	 
	    	 HttpURLConnection con = null;	
	    	 try {	
	    		 
	    		 	// Each value is URL-encoded as UTF-8, so a dn such as "A&B" is sent as "A%26B"
	    		 	// and cannot break the form's field separators.
	    		 	String query = String.format("c=%s&uid=%s&dn=%s&hwhash=%s&authpin=%s&newpin=%s",
				                 URLEncoder.encode(command, "UTF-8"),
				                 URLEncoder.encode(uid, "UTF-8"),
				                 URLEncoder.encode(dn, "UTF-8"),
				                 URLEncoder.encode(hwhash, "UTF-8"),
					    		 URLEncoder.encode(authpin, "UTF-8"),
					    		 URLEncoder.encode(newpin, "UTF-8"));
			     	 
	    		 	
	    		 	urlStr = "https://portal.example:18045/api/1/";  
			    	
			    	URL url = new URL(urlStr);	    	
			    	
					con = (HttpURLConnection) url.openConnection();
		            con.setRequestMethod("POST");
		            con.setConnectTimeout(4000); //set timeout to 4 seconds
		            con.setReadTimeout(10000); //set timeout to 10 seconds
		           
		            // Needed before getOutputStream for a POST body. The try-with-resources closes
		            // the body stream before the response is read.
		            con.setDoOutput(true);
		            con.setRequestProperty("Accept-Charset", "UTF-8");
		            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + "UTF-8");
		
		            
		            try (OutputStream output = con.getOutputStream()) {
		                output.write(query.getBytes("UTF-8"));
		            }
		 
		            // Reading the status code completes the request. Any status other than 200 is
		            // thrown as a plain Exception, which reaches the error_general branch rather
		            // than the IOException one.
		            int responseCode    = con.getResponseCode();
		            String responseMsg  = con.getResponseMessage();
		
	            if(responseCode != HttpURLConnection.HTTP_OK)
	             {
	        	    throw new Exception("HTTP Error:" + responseCode + " - " + responseMsg);
	             } 
	
	            InputStream source = con.getInputStream();
	            // Lines are joined without their line breaks, so line breaks inside text values
	            // are lost before parsing.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(source));
	            StringBuilder strtemp = new StringBuilder();
	            String line;
	            while ((line = reader.readLine()) != null)
	             {
	               strtemp.append(line);
	             } 
	
	            reader.close();
	
	            //use parser to read the retrieved xml response
	            xmlreturned.addAll(parser(strtemp.toString()));
	            
	             
	    
	            return xmlreturned;
	    	
	    	 }catch(ConnectTimeoutException e){
		    		
	    		 // ConnectTimeoutException and SocketTimeoutException both extend IOException, so
	    		 // they must come before the IOException catch to keep their own messages.
	    		 Log.i("rs_log",e.getMessage());
		    		
			    xmlreturned.add(getString(R.string.error2));  
			    return xmlreturned;
					    		
			}
			catch (SocketTimeoutException e) {
			   
				xmlreturned.add(getString(R.string.error3));  //Time out please try again.
				return xmlreturned;
			
			}
	    	catch (XmlPullParserException e) 
	        {
				 
				// Thrown by parser when the reply body is not well-formed XML.
				xmlreturned.add(getString(R.string.error4));  
				return xmlreturned;
				
			}
	    	catch (IOException e)
	    	 {	
		       xmlreturned.add(getString(R.string.error6));
	           Log.i("rs_log","Exception: " + e);
	           
	           return xmlreturned;
	         }catch (Exception e){
	        	  
	        	  xmlreturned.add(getString(R.string.error_general));
		          Log.i("rs_log","Exception: " + e);
		          
		          return xmlreturned;
	    	}finally{
	    		
	    		  // Runs after every return above, so the connection is released on success and on
	    		  // each error path.
	    		  if(con != null) con.disconnect();
	    	}
			
	    }
	    
   

	

	/**
	 * Collects the text of every TEXT event in document order and ignores tag names, so callers
	 * can tell values apart only by their position. For example, "<r><a>x</a><b>y</b></r>" gives
	 * ["x", "y"]. An empty element such as "<a></a>" adds no entry and moves every later value
	 * forward one place. Whitespace between tags, if the reply has any, would also become an
	 * entry.
	 */
	public  List<String> parser(String xml) throws XmlPullParserException, IOException 
	 {
		
	      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	      factory.setNamespaceAware(true);
	      XmlPullParser pullParser = factory.newPullParser();
	      
	      List<String> xmlreturned = new ArrayList<String>();
	
	      pullParser.setInput(new StringReader(xml));
		  int event = pullParser.getEventType();
		  while (event != XmlPullParser.END_DOCUMENT) 
		  {
		     switch (event) 
		      {
		            case XmlPullParser.START_DOCUMENT:
		                break;
		            
		            case XmlPullParser.START_TAG:
		                break;
		      
		            case XmlPullParser.TEXT:
		            	 xmlreturned.add(pullParser.getText());
		                break;
		      
		            case XmlPullParser.END_TAG:
		                break;
		      }     
		      event = pullParser.next();
		  }
		
		  return xmlreturned;
	}
		   


	//to display the result / pass error message 
	  	 @Override
	  	 protected void onPostExecute(List<String> result) 
	  	  {
	  		
	  		// Runs on the UI thread. Handles a list of size 1, size 3 or size 6 and above.
	  		super.onPostExecute(result);
	  			
	  		//check whether the host url was reached
	  				
	  		if(result.size()==1)
	  			{
	  				spinnerload.setVisibility(View.INVISIBLE);
	  				// A one-element list is shown with List.toString, so an error message M
	  				// appears on screen wrapped in brackets, as "[M]".
	  				Toast.makeText(getApplicationContext(),result.toString(), Toast.LENGTH_LONG).show();
	  			}
	  		
	  		// A reply with at least six text values counts as success. Index 2 is the message
	  		// shown, and indices 3 to 5 are saved as et, enrolment_description and company_name,
	  		// along with the uid and dn the user typed.
	  		if(result.size()>5)
	  			{
	  			    spinnerload.setVisibility(View.INVISIBLE);
	  			    String cv      = result.get(0);
	  			    String status     = result.get(1);
		 		    String statusmsg  = result.get(2);
		 		    String et         = result.get(3);
		 		    String description = result.get(4);
		 		    String company = result.get(5);
	  			   
		 		    MainActivity.PersistData("uid", uid, con);
		 		    MainActivity.PersistData("dn", dn,  con);
		 		    MainActivity.PersistData("et", et , con);
		 		    MainActivity.PersistData("enrolment_description", description, con);
		 		    MainActivity.PersistData("company_name", company, con);
		 		    
	  				Toast.makeText(getApplicationContext(),statusmsg, Toast.LENGTH_LONG).show();
	  				
	  				Intent intent = new Intent(con, MainActivity.class);
	  				// If MainActivity is already in the task, CLEAR_TOP removes the activities
	  				// above it and SINGLE_TOP hands this intent to that instance instead of
	  				// creating a new one. finish then closes this screen.
	  				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	  				startActivity(intent);
	  				
	  				finish();
	  				
	  				
	  			}
	  		
	  		// A three-value reply is shown as status and message. For example, status "E1" with
	  		// message "Bad PIN" appears as "[E1]  Bad PIN".
	  		if(result.size()==3)
	  		{
	  			  spinnerload.setVisibility(View.INVISIBLE);
	  			  String cv  = result.get(0);
	  			  String status = result.get(1);
	 		      String msg  = result.get(2);
	  			 
	  			  Toast.makeText(getApplicationContext(), "[" + status + "]  " + msg, Toast.LENGTH_LONG).show();
	  		}
	  }         

  }
	 

	
	/**
	 * Adds the enrolment menu, which holds the help item handled below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.enrolment, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.help) {
			
			 // The help item opens enrolHelpURL in whatever app handles ACTION_VIEW for that
			 // address. Every other item is passed to the superclass.
			 Uri uri = Uri.parse(enrolHelpURL);
			 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			 startActivity(intent);
			 
		     return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	 
}
