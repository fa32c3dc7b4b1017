/*
 * Shows an instructor's profile page fetched from a server and asks the user a yes/no question
 * about it, returning the answer as the activity result. onCreate reads the instructor, account
 * and academy IDs from the launching intent and starts BuildProfile. Its onPreExecute shows a
 * non-cancelable progress dialog, doInBackground downloads the text and splits off the VCC flag,
 * and onPostExecute builds the layout, loads the HTML into a WebView and wires the buttons.
 * VCCcheck is written by the background thread and read later by the Yes handler, so the result
 * that button returns depends on what the download found.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class InstructorProfile	extends Activity {
	ProgressDialog dialog;
	private BuildProfile BuildProfile;  
	private String proID;
	private String accountID;
	private String academyID;
	/**
	 * -1 means the VCC line has not been read yet; doInBackground uses it to switch from scanning
	 * for the flag to collecting HTML, and Yes returns 0 only when it ends as 0.
	 */
	private int VCCcheck = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		FlurryAgent.onPageView();
		
		// With no extras all three IDs stay null; the background task then throws on
		// AcademyID.equals, which its catch turns into a null result.
		Bundle extras = getIntent().getExtras();
		if(extras != null)  {
			proID = extras.getString("InstructorID");
			accountID =  extras.getString("AccountID");
			academyID = extras.getString("AcademyID");
	    }

		BuildProfile = new BuildProfile();
		try {
			BuildProfile.execute(proID,accountID,academyID);
		}
		catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.DEV10), Toast.LENGTH_LONG).show();
		}

	}


	@Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }
    
	@Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean returnVal= false;
    	
    	// Back returns result 1, the same code as No. Any other key returns false without reaching
    	// super, so the activity's default key handling is skipped for it.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		setResult(1);
    		finish();
    		
    		returnVal= super.onKeyDown(keyCode, event);
    	}
    	return returnVal;
    }
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }  
    
	private class BuildProfile  extends AsyncTask<String, Integer, String>  
	{
		 @Override
         protected void onPreExecute() 
        {
	   		super.onPreExecute();
	   		 dialog  = new ProgressDialog(InstructorProfile.this);
	   		 dialog.setMessage(getString(R.string.loading));
	   		 dialog.setCancelable(false);
	   		try {
	   			dialog.show();
	   		} catch (Exception e) {e.printStackTrace(); }
	   	}
	    
		@Override
       protected String doInBackground(String... toDownload) 
       {
			String InstructorID = toDownload[0];
			String AccountID = toDownload[1];
			String AcademyID = toDownload[2];
			
			String output= null;
			
			try{		
			
				URL myURL;
				// Only the exact academy ID "V1GA" gets the plain query; every other value adds
				// ISA=1.
				if(AcademyID.equals("V1GA")){
					myURL = new URL("https://secure.swingschool.example/android/instructor_getinfo.asp?ProID="+InstructorID+"&AccountID="+AccountID);
				}
				else{
					myURL = new URL("https://secure.swingschool.example/android/instructor_getinfo.asp?ISA=1&ProID="+InstructorID+"&AccountID="+AccountID);
				}
				
				URLConnection ucon = myURL.openConnection();
				// One second to connect and thirty seconds per read; a timeout throws and ends in
				// the catch below with a null result.
				ucon.setConnectTimeout(1000);
				ucon.setReadTimeout(30000);
	
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
										
				// readLine drops line breaks, so kept lines are joined with no separator: "X=2",
				// "VCC=1", "<p>a", "b</p>" gives "<p>ab</p>" and VCCcheck 1. With no VCC line at
				// all, output stays "" and VCCcheck stays -1.
				BufferedReader br = new BufferedReader(new InputStreamReader(bis, "UTF-8"),8192);
				String strLine,key;
				String[] splitArray;
				
				output= "";
				// Lines are skipped until the VCC flag has been read; the rest is the profile HTML
				while ((strLine = br.readLine()) != null) {											
					if(VCCcheck == -1){
						splitArray = strLine.split("=");
						key= splitArray[0];
						if(key.equals("VCC")){
							// A VCC line with nothing after '=' or a non-numeric value throws here
							// and lands in the catch.
							VCCcheck = Integer.parseInt(splitArray[1]);
						}
					}
					else
						output= output+strLine;
				}
				
				br.close();	bis.close(); is.close();
				
			}
			catch (Exception e) {
				e.printStackTrace();
				// Any failure leaves null: onPostExecute then shows the DEV10 message and leaves
				// only No to answer.
				output= null;
			}		
			
			return output;
       }
		 
		@Override
	     protected void onPostExecute(String result) 
	     {
	    	if(dialog != null && dialog.isShowing()) dialog.dismiss();
	    	if(result == null)
	    		Toast.makeText(getApplicationContext(), getString(R.string.DEV10), Toast.LENGTH_LONG).show();
	    	
			// onCreate sets no content view, so the layout appears only once the download has
			// finished.
			setContentView(R.layout.instructor_profile);
			
			WebView webview = (WebView)findViewById(R.id.webview);
			webview.setVerticalScrollBarEnabled(true);
			webview.setHorizontalScrollBarEnabled(true);
			
			// The page is handed over as it is, so a '%' or '#' in it is kept.
		   	webview.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
			
			// From here on the WebView answers to id 1 rather than R.id.webview.
			webview.setId(1);	
			
	        Button yes = (Button)findViewById(R.id.helpButton);
	        yes.setText(getString(R.string.yes));
	        // A failed download disables Yes, so its handler only runs after a non-null result.
	        yes.setEnabled(result != null);
	        
        	yes.setOnClickListener( new View.OnClickListener() 
        	{
        		@Override
        		public void onClick(View viewParam)
        		{
        			// VCC 0 returns result 0; any other value returns the instructor ID itself as
        			// the code, so proID "42" with VCC 1 gives 42.
        			if(VCCcheck == 0){ //select a diff instructor    
        				setResult(0);
        			}else{ //see current instructor
        				setResult(Integer.parseInt(proID));
        			}
        			finish();				
        		}
        	});
        		        
	        Button no = (Button)findViewById(R.id.secondButton);
	        no.setVisibility(View.VISIBLE);
	        no.setText(getString(R.string.no));
	        
	        no.setOnClickListener( new View.OnClickListener() 
        	{
        		@Override
        		public void onClick(View viewParam)
    			{
        			setResult(1);
    				finish();				
    			}
        	});
	     }
	}
}
