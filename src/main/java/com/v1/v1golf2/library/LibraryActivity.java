/*
 * Shows the library screen as two swipeable pages, Models and Drills, with a SwipeyTabs strip kept
 * in step with the ViewPager. onCreate picks a theme, reads the logged-in user IDs and paid flag
 * from the default shared preferences, sets up the title bar and banner, then attaches one
 * SwipeyTabsPagerAdapter to both pager and tabs. Each page change, whether from a swipe, a tab tap
 * or the starting page, is passed to setPagerPage with that page's fragment. The activity also
 * supplies an upgrade dialog, a route to a Facebook pop-up and a listener that stores whether the
 * user is a fan of the Facebook page.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class LibraryActivity extends BaseFragmentActivity 
		implements ViewPager.OnPageChangeListener {

	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;	
	private SwipeyTabsPagerAdapter adapter;
	private ViewPager mViewPager;
	private SwipeyTabs mTabs;
	
    private V1GolfLib application;
    
    String myDirectory="";
    
	String currentSwingID="";
	String currentStatusID="";
	FragmentManager fm;
	Boolean paidFlag;
	
	/**
	 * Static, so every instance shares it; onCreate overwrites it from the "LoggedInUser"
	 * preference, falling back to "0".
	 */
	static String Login_String = "0";//id of logged user
	static String Login_String2 = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // The theme must be set before setContentView so the inflated views pick it up; packages
        // listed in Consts.appsWithCutomTheme keep their own theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        	if(!Consts.appsWithCutomTheme.contains(getPackageName()))
        		setTheme(android.R.style.Theme_Holo);
        	
        application = (V1GolfLib)getApplication();	      
        myDirectory = application.getStorageDirectory();
		
		setContentView(R.layout.library_fragment);
				
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		
		mTabs = (SwipeyTabs) findViewById(R.id.swipeytabs);
			
		//Preferences
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = app_preferences.edit();
		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		// A user who never had the flag stored counts as paid.
		paidFlag = app_preferences.getBoolean("PaidFlag",true);
		
		//set the text of the title bar
        TextView myTitle = (TextView)findViewById(R.id.title_text);	
        // Before Honeycomb the title text gets a dash and the library label appended.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
        	myTitle.setText(myTitle.getText()+getString(R.string.space_dash)+getString(R.string.library));
        	
		loader(getString(R.string.library)); //set background and home buttons
		bannerLayoutUpdate();	

        
        // List order fixes the positions: 0 is Models and 1 is Drills, matching the TITLES order
        // in getTab.
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(this, ModelsFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, DrillsFragment.class.getName()));
        
        adapter = new SwipeyTabsPagerAdapter (this, getSupportFragmentManager(), fragments);
        
        mViewPager.setAdapter(adapter);
        mTabs.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(this);
        
      Bundle extras = getIntent().getExtras();  
      if(extras != null)  {      			
	      // getBoolean yields false for a missing key, so only an explicit true opens Drills.
	      Boolean autoStart = extras.getBoolean("showDrills");
	
	      if (autoStart) {
		        mViewPager.setCurrentItem(1);
		    	setPagerPage(1, adapter.getItem(1));
		  }else{
		        // The pager already sits on page 0 after setAdapter, so no page-change callback
		        // fires for it; setPagerPage is called directly so the first page is still
		        // reported.
		        mViewPager.setCurrentItem(0);
		    	setPagerPage(0, adapter.getItem(0));	    	  
	      }
      }
      else{
	        mViewPager.setCurrentItem(0);
	    	setPagerPage(0, adapter.getItem(0));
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
	
	/**
	 * Request code 1 identifies this launch when the pop-up returns a result.
	 */
	private void newFacebookDialog() {
		Intent it = new Intent(this, Facebook_PopUp.class);
		startActivityForResult(it,1);
	}

	//Methods
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Id 1 builds the upgrade dialog; id 2 only launches the Facebook activity and leaves
		// dialog null, as does any other id.
		Dialog dialog = null;
		
		switch(id) {				
		 case 1: //not paid
			  // Not cancelable, so the user has to pick Buy or Cancel; both choices are logged as
			  // an "Upgrade Dialog" event with Feature "Models".
			  dialog = new AlertDialog.Builder(this)
			  .setTitle(R.string.not_paid_title)
			  .setMessage(R.string.not_paid) 
			  .setCancelable(false)
			  .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() 
			  {
				  @Override
				  public void onClick(DialogInterface dialog, int which) 
				  {
					  // Event Logging
						HashMap<String,String> map = new HashMap<String,String>();
						map.put("Feature", "Models");
						map.put("Choice", "Yes");
						FlurryAgent.onEvent("Upgrade Dialog", map);
						
					  
					  Intent marketIntent = new Intent(LibraryActivity.this, MyPayPal.class);
					  startActivity(marketIntent);
				  }					  
			  })					
			  .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
			  {
				  @Override
				  public void onClick(DialogInterface dialog, int id) 
				  {   
					  HashMap<String,String> map = new HashMap<String,String>();
						map.put("Feature", "Models");
						map.put("Choice", "No");
						FlurryAgent.onEvent("Upgrade Dialog", map);
					
						dialog.dismiss();//close dialog window
				  }
			  }).create();
		  break;	
		case 2: //facebook pop up
				newFacebookDialog();
			break;
		}
		return dialog;
	}
		
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	   
		super.onSaveInstanceState(savedInstanceState);
	}	

	
	@Override
	public void onPause() {
	    super.onPause();
    }
    
    @Override
    public void onDestroy() {
	    super.onDestroy();
    }
  
       
	@Override
    protected void onResume() 
    {
        super.onResume();
    }	


	 @Override
	  public void onPageScrollStateChanged(int state) {
	    // The three pager callbacks are forwarded so the tab strip tracks swipes as they happen.
	    mTabs.onPageScrollStateChanged(state);
	  }

	  @Override
	  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	    mTabs.onPageScrolled(position, positionOffset, positionOffsetPixels);
	  }
	  
	  @Override
	  public void onPageSelected(int position) {
			// setPagerPage runs before the tabs update, with the fragment for the newly selected
			// position.
			setPagerPage(position, adapter.getItem(position));

	    mTabs.onPageSelected(position);
	  }
	  
	  /**
	   * Serves the prebuilt fragments from the list rather than creating new ones, and also
	   * supplies the tab views for SwipeyTabs.
	   */
	  private class SwipeyTabsPagerAdapter extends FragmentPagerAdapter implements SwipeyTabsAdapter {

		    private final Context mContext;
		    private List<Fragment> mFragments;
		        
		    	public SwipeyTabsPagerAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
		            super(fm);
		            mContext = context;
		            mFragments = fragments;
		        }
		    	
		        @Override
		        public Fragment getItem(int position) {
		            // Returns the same instances each time, which lets the activity hand a page's
		            // fragment to setPagerPage by calling getItem directly.
		            return mFragments.get(position);
		        }

		        @Override
		        public int getCount() {
		            return mFragments.size();
		        }
		        
		        @Override
			    public TextView getTab(final int position, SwipeyTabs root) {
			        // Position 0 shows MODELS and 1 shows DRILLS, uppercased from the string
			        // resources.
			        String[] TITLES = new String[]{getString(R.string.models).toUpperCase(), getString(R.string.drills).toUpperCase()};
		
			        TextView view = (TextView)LayoutInflater.from(mContext).inflate(R.layout.swipey_tab_indicator, root, false);
			        view.setText(TITLES[position]);
			        view.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			            	// If the tapped tab is not the current page, setCurrentItem also fires
			            	// onPageSelected, so setPagerPage can run twice for one tap.
			            	setPagerPage(position, adapter.getItem(position));
			            	
			                mViewPager.setCurrentItem(position);
			            }
			        });

			        return view;
			    }

		    }
	  
	 //Stores whether the user is a fan of the Facebook page
	   private class SamplePageListener extends BaseRequestListener {
		   
		   /**
		    * Fixed at construction; decides whether a non-fan is sent to the fan page.
		    */
		   private Boolean redirectFlag;
		   
		   public SamplePageListener(Boolean redirect){
			   this.redirectFlag = redirect;
		   }
		   
		   public Boolean getRedirectFlag() {
			   return redirectFlag;
		   }

		    @Override
		    public void onComplete(final String response, final Object state) {
		    	Log.d("Facebook-Example", "Response: " + response.toString());
		    	
		    	// The callback may arrive off the main thread, so preference writes and starting
		    	// the browser are moved to the UI thread.
		    	runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	// Only the exact text "false" counts as not a fan; any other response,
		            	// "true" included, stores isFan as true.
		            	if(response.toString().equals("false")){
					    	editor.putBoolean("isFan", false);
					    	
					    	if(getRedirectFlag()){
						        Uri uri = Uri.parse("http://touch.facebook.com/profile.php?id="+getString(R.string.facebook_fanpage));
						        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						        // When the task is reset, the opened page is cleared from it.
						        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								startActivity(intent);
					    	}
					    }
					    else{
					    	editor.putBoolean("isFan", true);
					    }
					    // commit writes the preference synchronously before run returns.
					    editor.commit();
		            }
		    	});
		    }
		   
		  }
	  
}
