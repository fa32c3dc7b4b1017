/*
 * Shows one store item's preview: its title, description, price, a remote preview image, and a buy
 * button whose label and action depend on the item's purchased flag, read from the app's content
 * provider. The store and product IDs come from saved state or the hosting activity's intent.
 * newSetUpView lets a caller switch items, optionally asking the billing inventory for item
 * details before redrawing. Billing goes through an IabHelper created in onCreate and rebuilt in
 * goToMarket when it is null. The purchase listener writes the outcome to the local database and
 * reports it to the server with StorePurchase on a background thread.
 */
package com.v1.v1golf2.library;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.v1.v1golf2.library.util.IabHelper;
import com.v1.v1golf2.library.util.IabResult;
import com.v1.v1golf2.library.util.Inventory;
import com.v1.v1golf2.library.util.Purchase;
import com.v1.v1golf2.library.util.SkuDetails;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class StorePreviewFragment extends BaseFragment {

	private V1GolfLib application;
	private FrameLayout viewer = null;
	/**
	 * Read for the "LoggedInUser_ISA" login string, which defaults to "0" and is sent to the
	 * server as the purchase account.
	 */
	SharedPreferences app_preferences = null;
	SharedPreferences.Editor editor;

	Display display;
	Cursor myCursor;

	/**
	 * True when the store list fragment sits in the same layout; setUpView uses it to choose
	 * between a back press and finishing the activity when the item is missing.
	 */
	boolean mDualPane;

	String storeID;

	ImageView imgView;

	/**
	 * Billing SKU for the item; setUpView overwrites it from the database row, and both the
	 * inventory query and launchPurchaseFlow use it.
	 */
	String productID = "";
    IabHelper mHelper;
	boolean buyClicked = false;

	/**
	 * Display values for the current item; setUpView refills them from the database row each time
	 * it draws.
	 */
	String storeTitle = "";
  	String storePrice = "";
  	String storeDesc = "";
  	String itemType = "";
  	/**
  	 * Read from the row only when ItemType is "2"; when it is not empty, the buy button opens this
  	 * address instead of starting billing.
  	 */
  	String productURL = "";
    String Login_String2 = "";
    /**
     * Gates the whole fill of title, image, price and button in setUpView; nothing in this class
     * sets it to false.
     */
    Boolean loadContent = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		application = (V1GolfLib) getActivity().getApplication();
        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();
        
        FlurryAgent.onPageView();        
        
        // Called for its side effects: it picks the storage root and creates its folders.
        application.getStorageDirectory();
        
		display = ((WindowManager) getActivity().getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Saved state takes priority over the intent extras; storeID stays null when neither holds
		// it, and setUpView then hides the fragment.
		storeID = savedInstanceState == null ? null : (String) savedInstanceState.getSerializable("StoreID");
		if (storeID == null) {

			Bundle extras = getActivity().getIntent().getExtras();
			storeID = extras != null ? extras.getString("StoreID") : null;
		}  
        
		productID = savedInstanceState == null ? null : (String) savedInstanceState.getSerializable("AndroidProductID");
        if (productID == null) {

            Bundle extras = getActivity().getIntent().getExtras();
		    productID = extras != null ? extras.getString("AndroidProductID") : null;
        }         
        
		// Dual pane is detected by the list fragment being present and declared in this layout.
		Fragment detailsFrag = getFragmentManager().findFragmentById(R.id.store_list_fragment);
      	mDualPane = detailsFrag != null && detailsFrag.isInLayout();
        
		// enableBuyButton, newSetUpView and setUpView all look up their views inside this inflated
		// root, so they depend on onCreateView having run.
		viewer = (FrameLayout) inflater.inflate(R.layout.store_preview, container, false);

		return viewer;
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The public key comes from a string resource and is handed to IabHelper to verify
        // purchase signatures.
        String base64EncodedPublicKey = getString(R.string.inappkey);

        // Sanity checks that the key and package name were set up
        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
        }
        if (getActivity().getPackageName().startsWith("com.example")) {
            throw new RuntimeException("Please change the sample's package name! See README.");
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d("V1", "Creating IAB helper in StorePreviewFragment.");
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d("V1", "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("V1", "Setup finished.");

                // When setup fails, the buy button keeps whatever state the layout or setUpView
                // gave it.
                if (result.isSuccess()) {
                    // IAB is fully set up.
                	enableBuyButton();
                }
            }
        });    	
        
    }
    
    /**
     * Resets the buy button's label to the buy text and enables it; the billing setup callback
     * calls it once billing is ready.
     */
    public void enableBuyButton() {
    	
        Button btn = (Button) viewer.findViewById(R.id.buy);
        btn.setText(getString(R.string.buy));
        btn.setEnabled(true);    	    	
    }
    
	@Override
	public void onResume() {
		super.onResume();
        
		// Redraws from the database on every resume, so a purchased flag written while another
		// screen was showing is picked up here.
		setUpView(storeID);
	}

	/**
	 * Shows the spinner, stores the new IDs, then branches: a null productID does nothing more, an
	 * empty one redraws straight from the database, and any other value first queries billing for
	 * that single SKU, whose listener then calls setUpView.
	 */
	public void newSetUpView(String m_storeID, String m_productID) {
		
	    View loadingContainer = viewer.findViewById(R.id.progressContainer);
	    View imageView = viewer.findViewById(R.id.image1);

        loadingContainer.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE); 		    		    
        
        Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
        storeID = m_storeID;
        productID = m_productID;

        if (productID != null) {
        	
        	if (productID.equals("")) {
        		
            	setUpView(storeID);
        		
        	}
        	
        	else {
        		        		
				try {
		            
				    ArrayList<String> additionalSkuList = new ArrayList<String>();
		            additionalSkuList.add(productID);

		        	// Passing true asks for SKU details, and the list limits the query to this one
		        	// product; an exception thrown here is only printed, which leaves the spinner
		        	// visible.
		        	mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}	
    		}
    	}
	
	}
	
	// Listener that's called when we finish querying the items
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("V1", "Query inventory finished.");
                
			// On a failed query, or when the inventory has no details for productID, setUpView is
			// not called and the spinner stays up.
			if(!result.isFailure()) {
					
				SkuDetails tester = inventory.getSkuDetails(productID);
		    
				if (tester != null) {
		    			
		           	storeTitle = tester.getTitle(); 
		        	storeDesc = tester.getDescription();
		        	storePrice = tester.getPrice();
		        	
		        	setUpView(storeID);
		    	}
			}
        }
    };	    
		
	// Called when a purchase flow finishes
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("V1", "Purchase finished: " + result + ", purchase: " + purchase);
            
            Log.d("V1", "getMessage=" + result.getMessage());
            Log.d("V1", "getResponse=" + result.getResponse());
            
            // A failed purchase flow clears the local PurchasedFlag to 0 and sends mode "0", which
            // StorePurchase turns into a delete request on the server.
            if (result.isFailure()) {
            	Log.d("V1", "error");
                { 
                	
    	        	// update the record in the database
    	            ContentValues values = new ContentValues();
    	            values.put("PurchasedFlag", 0);
    	            // The provider path ends in the store ID, so only this item's row is updated.
    	            getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_store_purchased/" + storeID), values, null, null);  
    	        	
                    //retrieve login_string
                    String Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");

    				try {	    		    
    					// The argument order (mode, login string, store ID) matches the
    					// values[0..2] that StorePurchase.doInBackground reads; any exception from
    					// execute is swallowed.
    					new StorePurchase().execute("0", Login_String2, storeID);
    					}
    					catch(Exception ex)
    					{
    					}                                    	
                	
                }
            }
            
            else if (purchase != null) {
            
            	Log.d("V1", "getSku=" + purchase.getSku());
            	Log.d("V1", "getPurchaseState=" + purchase.getPurchaseState());

            	Log.d("V1", "storeID=" + storeID);
            	
            	// update the record in the database
	            ContentValues values = new ContentValues();
	            // A completed purchase sets the local flag to 1, the value setUpView treats as
	            // purchased.
	            values.put("PurchasedFlag", 1);
	            getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_store_purchased/" + storeID), values, null, null);  
	             
	            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		        SharedPreferences.Editor editor2 = preferences.edit();
                // The modelsDrillsChanged preference is set and committed synchronously before the
                // server is told.
                editor2.putBoolean("modelsDrillsChanged", true);
		        editor2.commit();
		        
	            // update the server
	            String Login_String2 = preferences.getString("LoggedInUser_ISA", "0");
	            
				try {	    		    
					// Mode "1" sends the server request with the Paid parameter.
					new StorePurchase().execute("1", Login_String2, storeID);
					}
					catch(Exception ex)
					{
					}                                    	
            }
            
            else {
            	
            	// A successful result that carries no Purchase is only logged; neither the
            	// database nor the server is touched.
            	Log.d("V1", "error - no purchase");
            }
        }
    };
	
	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
	    super.onDestroy();

	    if (mHelper != null) {
	        mHelper.dispose();
	    }
	    // goToMarket rebuilds the helper when this field is null.
	    mHelper = null;
	}	
	
	@Override
	public void onPause() {
		super.onPause();
        
		System.gc();
	}
	/**
	 * Draws the item from its database row: a null ID hides the fragment, an empty result leaves
	 * the screen, and otherwise the text, image and button are filled from the row.
	 */
	public void setUpView(String m_storeID) {
				
	    View loadingContainer = viewer.findViewById(R.id.progressContainer);
	    View imageView = viewer.findViewById(R.id.image1);

        loadingContainer.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE); 
        
		String storeID_inside = m_storeID;
		Log.d("V1", "storeID_inside=" + storeID_inside);

        if (storeID_inside != null) {
        	
        	// The field is updated only for a non-null ID, so a null call keeps the previous
        	// storeID.
        	storeID = storeID_inside;
		    FragmentManager fm = getFragmentManager();
		    FragmentTransaction ft = fm.beginTransaction();
		    ft.show(this);
		    ft.commit();	
		    
			// loadInBackground is called directly, so the provider query runs synchronously on the
			// calling thread rather than through a LoaderManager.
			CursorLoader cursorLoader = new CursorLoader(getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_store/" + storeID_inside + "/"), null, null, null, null);

        	myCursor = cursorLoader.loadInBackground();
        	
        	// The item is gone locally: in dual pane a back press pops this pane, while on a
        	// single screen the activity is finished.
        	if (myCursor.getCount() == 0) {

        		myCursor.close();
        		Log.d("V1", "cursor count is zero");
        		if (mDualPane)
        			getActivity().onBackPressed();
        		else
        			getActivity().finish();
        	} 
        	else {	   
		        	
    			storeTitle = myCursor.getString(myCursor.getColumnIndexOrThrow("Title"));
    			itemType = myCursor.getString(myCursor.getColumnIndexOrThrow("ItemType"));     	
    			productID = myCursor.getString(myCursor.getColumnIndexOrThrow("AndroidProductID"));
    			storePrice = myCursor.getString(myCursor.getColumnIndexOrThrow("Price"));
    			storeDesc = myCursor.getString(myCursor.getColumnIndexOrThrow("Description"));
        		
    			// Only ItemType "2" rows carry a ProductURL.
    			if (itemType.equals("2") )
        			productURL = myCursor.getString(myCursor.getColumnIndexOrThrow("ProductURL"));
	        	
	            if (loadContent) {	    			
	        	
		            viewer.findViewById(R.id.holder_layout).setVisibility(View.GONE);
		            viewer.findViewById(R.id.tab_layout).setVisibility(View.VISIBLE);
		            loadingContainer.setVisibility(View.VISIBLE);	        	
		            
		            
					try {
						imgView = (ImageView) viewer.findViewById(R.id.image1);		
						
						// Create display options for this purpose
						DisplayImageOptions options = new DisplayImageOptions.Builder()
						        .cacheOnDisk(true)
						        .cacheInMemory(false)
						        .build();						
						
						// The preview image is named from the store ID with the "_hi.jpg" suffix.
						// It is cached on disk but not in memory, and only a completed load hides
						// the spinner and shows the image, so a failed load leaves the spinner
						// visible.
						ImageLoader.getInstance().displayImage("https://s3.amazonaws.com/preview-images/" + storeID_inside + "_hi.jpg", imgView, options,  new SimpleImageLoadingListener() {

			                @Override
			                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

			                    viewer.findViewById(R.id.progressContainer).setVisibility(View.GONE);
			                    
			                    imgView.setVisibility(View.VISIBLE);

			                }

			            });							

					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					TextView text = (TextView) viewer.findViewById(R.id.store_title);
					text.setText(storeTitle);			

					TextView text2 = (TextView) viewer.findViewById(R.id.store_desc);
					text2.setText(storeDesc);							

					TextView text3 = (TextView) viewer.findViewById(R.id.store_price);
					
					// Normalizes the price label, for example "4.99" becomes "$4.99USD" and
					// "$4.99" becomes "$4.99USD".
					if (storePrice.contains("$"))
						text3.setText(storePrice + "USD");
					else
						text3.setText("$" + storePrice + "USD");

					// Flag values: 1 means purchased, 2 means pending, and any other value shows
					// the buy action.
					int purchasedFlag = myCursor.getInt(myCursor.getColumnIndexOrThrow("PurchasedFlag"));					    		
					
		            final Button btn = (Button) viewer.findViewById(R.id.buy);

				    if (purchasedFlag == 1) {
				    	
				        btn.setText(getString(R.string.purchased));
				        btn.setEnabled(true);
		            
				        // For an owned item the button opens LibraryActivity for this store ID,
				        // adds showDrills for ItemType "1", and then finishes this activity.
				        btn.setOnClickListener(new View.OnClickListener() {
				            public void onClick(View v) {
		
				            	
							    Intent viewClasses = new Intent(getActivity(), LibraryActivity.class);			            	
							    
				    			viewClasses.putExtra("StoreFeeder", storeID);
					            if (itemType.equals("1"))
					            	viewClasses.putExtra("showDrills", true);	            	
							    
					            
							    ((BaseFragmentActivity) getActivity()).setFromDash(false);
							    viewClasses.putExtra("fromDash", true);		
				            	
						    	startActivity(viewClasses);	
							    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							    getActivity().finish();
				            	
				            }}); 
		            }
				    else if (purchasedFlag == 2) {
				    	
				        btn.setText(getString(R.string.purchase_pending));
				        // A pending purchase disables the button so it cannot be bought twice.
				        btn.setEnabled(false);
				    }
		            else {
		            	
					   btn.setOnClickListener(new View.OnClickListener() {
				            public void onClick(View v) {
		
				            	// With no product address the click starts in-app billing for
				            	// productID; otherwise the address is opened in whatever app
				            	// handles ACTION_VIEW.
				            	if (productURL.equals("")) {
		        	            	
				            	   	buyClicked = true;
		        		    		goToMarket();
				            	}
                                
                                else {
            	            	
                                    Intent marketIntent = null;
		            	            
		            			  	try {
		            	            	marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(productURL));
		            	            	
		            	            	// Marks the viewer activity to be cleared when the task is
		            	            	// reset.
		            	            	marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);	  
		            	            	
		            	            	startActivity(marketIntent);
		            	            }
		            	            catch (ActivityNotFoundException ex) {
		            	                
		            	            	// When no app can open the address, the exception is only
		            	            	// printed and nothing is shown to the user.
		            	            	ex.printStackTrace();
		            	            }
		            	        	
                                }
				            	
		            }});
		            }
	        }
	            
	        // Closed only after PurchasedFlag has been read, so it must stay after every cursor
	        // access above.
	        myCursor.close();	                	
        	}
        } 
        else {
        	
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.hide(this);
            ft.commit();	        	
        	
        }
	}
	
	
    /**
     * Starts the purchase flow for productID. When the helper is null, a new one is created and
     * the flow is launched from its setup callback; otherwise the flow is launched at once. Either
     * way the developer payload is empty and launch exceptions are swallowed.
     */
    private void goToMarket() {
        // launch the normal buy intent.
    	if (mHelper == null) {
                
            Log.d("V1", "Creating IAB helper in storepreview because it's null.");
            
            String base64EncodedPublicKey = getString(R.string.inappkey);

            // Create the helper, passing it our context and the public key to verify signatures with
            mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

            mHelper.enableDebugLogging(true);

                // Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
                Log.d("V1", "Starting setup.");
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        Log.d("V1", "Setup finished.");

                        if (result.isSuccess()) {
                            // IAB is fully set up.
                            try {
                                String payload = "";
                                mHelper.launchPurchaseFlow(getActivity(), productID, RC_REQUEST, mPurchaseFinishedListener, payload);
                            } catch (Exception ex) {
                            }
                        } else {
                            return;
                        }
                    }
                });
            } else {
                try {
                    String payload = "";
                    mHelper.launchPurchaseFlow(getActivity(), productID, RC_REQUEST, mPurchaseFinishedListener, payload);
                } catch (Exception ex) {
                }
            }
    }
    
	/**
	 * Request code for launchPurchaseFlow; handleActivityResult uses it to recognise the billing
	 * result delivered through onActivityResult.
	 */
	static final int RC_REQUEST = 10001;	
	
    /**
     * Results the helper does not claim go to the default Fragment handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }	
    
	/**
	 * values[0] is a local file path and values[1] is a store ID. The task downloads that item's
	 * preview image, writes it to the path as JPEG at quality 100, and returns the path.
	 * onPostExecute then loads the drawable from that file into imgView. Without a connection it
	 * still returns the path, so an earlier copy of the file would be shown.
	 */
	private class CreateThumbnail extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... values) {			
			
			if (hasActiveInternetConnection(getActivity())) {					
			
				String image_URL = "https://s3.amazonaws.com/preview-images/" + values[1] + "_hi.jpg";
							
				if (image_URL != null) {
							
					URL urlz = null;
					
					try {
						urlz = new URL(image_URL);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					
					Bitmap bitmap = null;
							
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// A sample size of 1 decodes at full resolution, and inPurgeable lets the
						// system reclaim the pixel memory on older platforms.
						options.inSampleSize = 1;
						options.inPurgeable = true;
						bitmap = BitmapFactory.decodeStream(urlz.openStream(), null, options);
				        }
					catch (OutOfMemoryError ex) {
				        ex.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} 
				     
					// save the file locally to the device					    
					try {
				        bitmap.compress(Bitmap.CompressFormat.JPEG, 100,  new FileOutputStream(new File(values[0])));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
				        e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try {
						bitmap.recycle();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}	
							
			return values[0];
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {			
                // Loads the image back from the file written in doInBackground; errors, including
                // out of memory, are ignored so the task never crashes the screen.
                Drawable mD = Drawable.createFromPath(result);
			    
                viewer.findViewById(R.id.progressContainer).setVisibility(View.GONE);
			    
                imgView.setVisibility(View.VISIBLE);
			    
                imgView.setImageDrawable(mD);               
			}
	 		catch(Exception | OutOfMemoryError ex){
	 			
	 		}
		} 
		
	}	     
	
	/**
	 * values[0] selects the request mode, values[1] is the purchase account and values[2] is the
	 * store ID; the same endpoint is called with different query flags.
	 */
	private class StorePurchase extends AsyncTask<String, Integer, Long> {

		@Override
		protected Long doInBackground(String... values) {
						
			URL url = null;
			
			try {

                // 0 delete, 1 mark as paid, 2 record without flags
                    
                if (values[0].equals("0")) {
				    url = new URL("https://secure.store-backend.example/android/store_purchase.asp" + "?Delete=1&PurchaseAccount=" + values[1] + "&StoreID=" + values[2]);          
                }
                else if (values[0].equals("1")) {
				    url = new URL("https://secure.store-backend.example/android/store_purchase.asp" + "?Paid=1&PurchaseAccount=" + values[1] + "&StoreID=" + values[2]);					
                }
                else if (values[0].equals("2")) {
     			    url = new URL("https://secure.store-backend.example/android/store_purchase.asp" + "?PurchaseAccount=" + values[1] + "&StoreID=" + values[2]);					
                }
                
                
                Log.d("V1", "hitting this URL=" + url.toString());
	     
	     	    if (url != null) {
	     	        // Both the connect and read timeouts are three seconds. The response stream is
	     	        // opened only so that the request is sent, and it is closed unread.
	     	        URLConnection ucon = url.openConnection();
	    		    ucon.setConnectTimeout(3000);
	    		    ucon.setReadTimeout(3000); 		    
	     	   
	     	        InputStream is = ucon.getInputStream();
		               
	     	        is.close();
	     	    }
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			// The server result is never checked; failures are printed, and onPostExecute does
			// nothing with the return value.
			return null;			
		} 
		
		@Override
		protected void onPostExecute(Long result) {
		}
		
	}	
		
}
