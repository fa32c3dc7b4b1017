/*
 * Serves as a process-wide helper object. It sets up MultiDex and image loading at start, picks
 * the storage root the app writes media to, and wraps Facebook posting and Cast manager setup. It
 * also runs the syncs that download XML lists from a web service and rebuild rows in the app's
 * content provider. Shared state lives in fields: the default SharedPreferences and one Editor
 * created in onCreate, storage results that each getStorageDirectory call recomputes, and static
 * task and cast manager references. onCreate must run before any method that reads preferences or
 * uses the editor. Each sync fetches text, parses it with XmlPullParser, gathers one record's
 * values in locals and writes a provider row at that record's end tag.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.libraries.cast.companionlibrary.cast.DataCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.v1.v1golf2.library.util.HTTPD;
import com.v1.v1golf2.library.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance exists per process, so these fields hold state shared by every component for the
 * process lifetime.
 */
public class V1GolfLib extends Application {
	
	static Boolean DEBUG_PRIME = false;
	
	private static String APPLICATION_ID;
	/**
	 * Created on the first getCastManager call and handed to every later caller.
	 */
	private static VideoCastManager mCastMgr = null;
	/**
	 * Created on the first getAnalyzerCastManager call and handed to every later caller.
	 */
	private static DataCastManager mAnalyzerCastMgr = null;
	/**
	 * Receiver application ID passed to VideoCastManager.initialize in getCastManager.
	 */
	private static String STYLED_ID = "51677E5B";
	private static String NOT_STYLED_ID = "CC1AD845";
    /**
     * Both fields are created in onCreate. One Editor is shared by all methods and background
     * tasks, so a commit from one method also commits any puts another method has made but not yet
     * committed.
     */
    private SharedPreferences app_preferences;
	private SharedPreferences.Editor editor;
	
	/**
	 * Mount point found by GetExternalStorage; null until that task's onPostExecute stores it.
	 */
	private String externalStorage;
	/**
	 * Card root matched by the last getStorageDirectory probe; stays empty until a probe matches.
	 */
	private String externalDirectory = "";
	/**
	 * Set when the mount scan starts and never cleared, so the scan runs at most once per process.
	 */
	private Boolean externalStorageAsync = false;
	/**
	 * 0 for a normal build; 1 or 2 when the fourth dot-separated part of versionName is "1" or
	 * "2". Set in onCreate.
	 */
	private int nonMarketCode;
	private Boolean fiboFlag = false;
	/**
	 * Detection code written by getStorageDirectory: 0 when no card was found, otherwise the
	 * number assigned to whichever probe matched.
	 */
	private int hasInternalCode;
	/**
	 * Null until getStorageDirectory has run once.
	 */
	private Boolean nonRemovableFlag;
	/**
	 * Card root before the app-specific suffix is appended; set only on API 19 and above when a
	 * card is used.
	 */
	private String oldDirectory;
	/**
	 * Plain holders with no logic in this class; the setters and getters below just store and
	 * return them.
	 */
	private ServerDevice mTargetDevice;
	private SimpleRemoteApi mRemoteApi;
    private Set<String> mSupportedApiSet;

	/**
	 * Last result of hasActiveInternetConnection. It starts true and keeps its old value when that
	 * method's outer catch runs.
	 */
	Boolean hasInternets = true;
	
	//Async Tasks
	static SelectLockerTask SelectLockerTask;
	/**
	 * This field and the one above point to the most recently started sync tasks; each task's
	 * onPostExecute sets its field back to null.
	 */
	static SelectLibraryTask SelectLibraryTask;
	
	/**
	 * Set in onCreate to the application context.
	 */
	private static Context mAppContext;
	
	//Purchases
	ArrayList<String> googlePlayIDs = new ArrayList<String>();
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installs the secondary dex files before onCreate runs, so classes stored in them can be
		// loaded from then on. It needs the base context, so it follows super.attachBaseContext.
		MultiDex.install(this);
	}
	
	/**
	 * Returns true only when Google Play services reports SUCCESS. Any other status, such as
	 * missing or out of date, returns false, and no error dialog is shown.
	 */
	public boolean servicesConnected(Activity thisActivity) {
		
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			
			return false;
			
		}
	}
	
	/**
	 * True only when an active session exists and its granted permissions include user_likes;
	 * nothing is requested here.
	 */
	public boolean hasLikesPermission() {

        Session session = Session.getActiveSession();
        return session != null && session.getPermissions().contains("user_likes");
	}
	
	public boolean hasPublishPermission() {

        Session session = Session.getActiveSession();
        return session != null && session.getPermissions().contains("publish_actions");
	}
	
	/**
	 * Same availability check as servicesConnected, but it takes no activity.
	 */
	public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(V1GolfLib.this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
        	return false;
        }
		
	}
	
	/**
	 * Uploads the bitmap through the active session in the background and reports the outcome as a
	 * notification rather than a return value.
	 */
	public void postImageToFacebook(Bitmap image, String caption) {
		
        // The callback runs when the request ends. Success and error both use notification id
        // 7423, and so do video uploads, so a newer result replaces the one shown before.
        Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), image, new Request.Callback() {
            public void onCompleted(Response response) {
            	com.facebook.FacebookRequestError error = response.getError();
            	if(error == null) {
                	NotificationCompat.Builder mBuilder =
                    		new NotificationCompat.Builder(getApplicationContext())
            			    .setSmallIcon(R.drawable.icon_2_notify)
            			    .setContentTitle("Facebook")
            			    .setAutoCancel(true)
            			    .setContentText(getString(R.string.fb_upload_photo2));
        	    	// With a null content intent, tapping the notification only dismisses it
        	    	// through auto-cancel and opens nothing.
        	    	mBuilder.setContentIntent(null);
        	    	NotificationManager mNotificationManager =
        		    	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        	    	mNotificationManager.notify(7423, mBuilder.build());
            	}
            	else {
            		NotificationCompat.Builder mBuilder =
                    		new NotificationCompat.Builder(getApplicationContext())
            			    .setSmallIcon(R.drawable.icon_2_notify)
            			    .setContentTitle("Facebook")
            			    .setAutoCancel(true)
            			    .setContentText(getString(R.string.fb_upload_photo_error));
        	    	mBuilder.setContentIntent(null);
        	    	NotificationManager mNotificationManager =
        		    	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        	    	mNotificationManager.notify(7423, mBuilder.build());            		            		
            	}
            }
        });
        // status_type is added to the request's own parameter bundle before the request is sent.
        Bundle params = request.getParameters();
        params.putString("status_type", "added_photos");
        request.setParameters(params);
        request.executeAsync();
	}
	
	/**
	 * Video counterpart of postImageToFacebook. If the file is missing, the request constructor
	 * throws FileNotFoundException, so nothing is sent and no notification appears.
	 */
	public void postVideoToFacebook(String filePath, String caption) {
		
		try {
			Request request = Request.newUploadVideoRequest(Session.getActiveSession(), new File(filePath), new Request.Callback() {
	            public void onCompleted(Response response) {
	            	com.facebook.FacebookRequestError error = response.getError();
	            	if(error == null) {
	                	NotificationCompat.Builder mBuilder =
	                    		new NotificationCompat.Builder(getApplicationContext())
	            			    .setSmallIcon(R.drawable.icon_2_notify)
	            			    .setContentTitle("Facebook")
	            			    .setAutoCancel(true)
	            			    .setContentText(getString(R.string.fb_upload_video2));
	        	    	mBuilder.setContentIntent(null);
	        	    	NotificationManager mNotificationManager =
	        		    	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        	    	mNotificationManager.notify(7423, mBuilder.build());
	            	}
	            	else {
	            		NotificationCompat.Builder mBuilder =
	                    		new NotificationCompat.Builder(getApplicationContext())
	            			    .setSmallIcon(R.drawable.icon_2_notify)
	            			    .setContentTitle("Facebook")
	            			    .setAutoCancel(true)
	            			    .setContentText(getString(R.string.fb_upload_video_error));
	        	    	mBuilder.setContentIntent(null);
	        	    	NotificationManager mNotificationManager =
	        		    	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        	    	mNotificationManager.notify(7423, mBuilder.build());	            		
	            	}
	            }
	        });
	        Bundle params = request.getParameters();
	        request.setParameters(params);
	        request.executeAsync();
		}
		catch(FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A session counts as logged in only when it exists, is not closed and has a non-empty access
	 * token.
	 */
	public boolean isFacebookLoggedIn() {

        Session session = Session.getActiveSession();
        return (session != null && !session.isClosed() && !session.getAccessToken().isEmpty());
	}
	
	/**
	 * Asks the Graph API whether the user likes the page named by the facebook_fanpage resource.
	 * get() blocks the calling thread until the network request finishes.
	 */
	public boolean isFacebookFan() {
		
		Session session = Session.getActiveSession();
		
        Request request = new Request(session, "me/likes/"+getString(R.string.facebook_fanpage), null, HttpMethod.GET, null);
        RequestAsyncTask task = new RequestAsyncTask(request);
        try {
            
            List<Response> response = task.execute().get();
            if (response != null) {

                // A response whose text contains "category" counts as a fan, and anything else
                // does not; either answer is saved as isFan.
                if (response.toString().contains("category")) {
                	editor.putBoolean("isFan", true);
                	editor.commit();
                	return true;
                }
                else {
                	editor.putBoolean("isFan", false);
                	editor.commit();
                	return false;
                }
            }
            else {
            	// A null response list returns false and leaves isFan unchanged.
            	return false;
            }

            
        }
        catch(InterruptedException e) {
        	e.printStackTrace();
        }
        catch(ExecutionException e)
        {
        	e.printStackTrace();
        }
		
        // An interrupted or failed wait also ends here, with isFan unchanged.
        return false;
	}
	
	/**
	 * Runs the fan lookup only when logged in with user_likes. In the two other cases it saves
	 * isFan false itself, so the stored value is brought up to date on every path except a failed
	 * or null lookup.
	 */
	public boolean checkFacebookFan() {
		
		if(isFacebookLoggedIn()) {
			if(hasLikesPermission()) {
				boolean isFan = isFacebookFan();
				Log.d("V1", "checkFacebookFan = "+isFan);
				return isFan;
			}
			else {
				editor.putBoolean("isFan", false);
				editor.commit();				
			}
		}
		else {
			editor.putBoolean("isFan", false);
			editor.commit();
		}
		
		Log.d("V1", "checkFacebookFan = false");
		return false;
	}
	
	/**
	 * True only when logged in with publish_actions granted; unlike checkFacebookFan it stores
	 * nothing.
	 */
	public boolean checkFacebookPublish() {
		
		if(isFacebookLoggedIn() && hasPublishPermission()) {
			Log.d("V1", "checkFacebookPublish = true");
			return true;
		}
		else {
			Log.d("V1", "checkFacebookPublish = false");
			return false;
		}

	}
	
	/**
	 * Builds the data cast manager on the first call from the app_id and namespace resources.
	 * Later calls get that same instance, whatever context they pass.
	 */
	public static DataCastManager getAnalyzerCastManager(Context context) {
        if ( null == mAnalyzerCastMgr ) {
            mAnalyzerCastMgr = DataCastManager.initialize(context, context.getString(R.string.app_id), context.getString(R.string.namespace));
            // Uses the same feature mask as getCastManager.
            mAnalyzerCastMgr.enableFeatures(31);
        }
        // Applied on every call, not only when the manager is created.
        mAnalyzerCastMgr.setStopOnDisconnect(true);
        return mAnalyzerCastMgr;
    }
	
	/**
	 * Builds the shared video cast manager on the first call with STYLED_ID. Later calls return it
	 * unchanged and ignore the context.
	 */
	public static VideoCastManager getCastManager(Context context) {
        
		if ( null == mCastMgr ) {
            mCastMgr = VideoCastManager.initialize(context, STYLED_ID, null, null);
            mCastMgr.enableFeatures(31);
            
        }
        return mCastMgr;
    }
	
	public void setTargetServerDevice(ServerDevice device) {
        mTargetDevice = device;
    }

    public ServerDevice getTargetServerDevice() {
        return mTargetDevice;
    }

    public void setRemoteApi(SimpleRemoteApi remoteApi) {
        mRemoteApi = remoteApi;
    }

    public SimpleRemoteApi getRemoteApi() {
        return mRemoteApi;
    }

    public void setSupportedApiList(Set<String> apiList) {
        mSupportedApiSet = apiList;
    }

    public Set<String> getSupportedApiList() {
        return mSupportedApiSet;
    }
    
    /**
     * Sets the calling thread's context class loader to the loader that loaded this class.
     * onCreate calls it on the main thread, so code there that looks classes up through the
     * context loader finds the app's classes.
     */
    private static void fixClassLoaderIssue() {
        ClassLoader myClassLoader = V1GolfLib.class.getClassLoader();
        Thread myThread = Thread.currentThread();
        myThread.setContextClassLoader(myClassLoader);
    }
    
    /**
     * True only when the manufacturer string matches exactly and the model either equals the
     * checked name or starts with "KF"; both checks are case sensitive.
     */
    public static boolean isKindleFire() {
        if (android.os.Build.MANUFACTURER.equals("Amazon")
                && (android.os.Build.MODEL.equals("Kindle Fire") || android.os.Build.MODEL.startsWith("KF"))) {
            return true;
        }
        else {
            return false;
        }
    }
	
	public void setFiboFlag(Boolean f) {
		
		fiboFlag = f;
		
	}
	
	public Boolean getFiboFlag() {
		
		return fiboFlag;
		
	}
	
	/**
	 * Copies the database file v1android into the v1golf files folder under the storage root,
	 * replacing any earlier copy. When the database does not exist yet, nothing is written.
	 */
	public void backupDatabase() {
		// getStorageDirectory also creates the v1golf files folder, so the output stream below can
		// open its file there.
		String myDirectory = getStorageDirectory();
		try {

		    File currentDB = getDatabasePath("v1android");
		    String backupDBPath = (myDirectory + "/v1golf/Android/data/" + getPackageName() + "/files/" + "v1android");
		    File backupDB = new File (backupDBPath);

		    if (currentDB.exists()) {
		        FileInputStream src_input = new FileInputStream(currentDB);
		        FileOutputStream dst_output = new FileOutputStream(backupDB);
		        FileChannel src = src_input.getChannel();
		        FileChannel dst = dst_output.getChannel();
		        // Copies src.size() bytes, the whole source, into the target starting at position
		        // 0.
		        dst.transferFrom(src, 0, src.size());
		        src.close();
		        dst.close();
		        src_input.close();
		        dst_output.close();
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Runs once per process before any activity, service or receiver is created, so the fields set
	 * here are ready for all of them.
	 */
	@Override
	public void onCreate() {
	    super.onCreate();
	    mAppContext = getApplicationContext();

		// ImageLoader has to be initialized once with a configuration before any use; this one
		// keeps the builder's defaults.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader.getInstance().init(config);

	    fixClassLoaderIssue();
		
		PackageManager pm = this.getPackageManager();
		PackageInfo pi;
		
		try {
		     pi = pm.getPackageInfo(this.getPackageName(), 0);
		} catch(PackageManager.NameNotFoundException e) {
		     // With the fallback version name "0.0.0" the split below yields only three parts, so
		     // nonMarketCode stays 0.
		     pi = new PackageInfo();
		     pi.versionName = "0.0.0";
		     pi.versionCode = 6999;
		}
		
		nonMarketCode = 0;
		
		// Every preference read and write in the class goes through these two fields, so nothing
		// that uses them may run before this point.
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	editor = app_preferences.edit();
		
		//Amazon
		String[] amazonTest = TextUtils.split(pi.versionName,"\\.");
		if(amazonTest.length > 3) {
			if(amazonTest[3].equals("1")) {
				
				nonMarketCode = 1;
				
			}
			else if(amazonTest[3].equals("2")) {
				
				nonMarketCode = 2;
				
			}
			
		}
	}
	
	public int getNonMarketCode() {
		return nonMarketCode;
	}
	
	/**
	 * Returns the card mount point from the mount scan, or null while it is unknown. The first
	 * call starts GetExternalStorage and returns null at once, and later calls return null until
	 * the task's onPostExecute stores a result. The start flag is never reset, so a scan that
	 * found nothing is not run again.
	 */
	public String getExternalStorage() {
		
		if(externalStorage == null) {
			if(!externalStorageAsync) {
				externalStorageAsync = true;
		        GetExternalStorage task = new GetExternalStorage();
		        try {
		        	task.execute(new String[] {  });
		        }
		        catch (Exception e) {
		        }				
			}
	        
			return null;
		}
		else {
			return externalStorage;
		}
	}
	
	/**
	 * Runs ProAppCheck and blocks until it finishes. The three slots are Authorized, LockFlag and
	 * NotifyFlag in that order, each null when missing. The array itself is null only when the
	 * wait is interrupted or the task throws.
	 */
	public String[] runProAppCheck(String acadID, String acctID) {
    	String[] returnArray = null;
    	try {
    		returnArray = new ProAppCheck().execute(acadID, acctID).get();
    	}
    	catch(InterruptedException e) {
    		e.printStackTrace();
    	}
    	catch(ExecutionException e) {
    		e.printStackTrace();
    	}

    	
    	return returnArray;
   	}
	
	/**
	 * Resolves the storage root, with all of getStorageDirectory's side effects including folder
	 * creation, and reports whether this process can write there.
	 */
	public boolean canWriteToStorage() {
		
		String storage = getStorageDirectory();
		File storageFile = new File(storage);
		return storageFile.canWrite();
	}
	
	/**
	 * Picks the root folder for app media and records how it was chosen. Known card paths are
	 * probed in a fixed order, and the first one that exists sets hasInternalCode and
	 * externalDirectory. On API 19 and above, the second getExternalFilesDirs entry is tried next,
	 * then the mount scan result. The UseInternal preference and the mount state then choose
	 * between primary external storage and the card. Every call probes again, rewrites fields and
	 * may write preferences and create folders.
	 */
	public String getStorageDirectory() {
		
		// Card root taken from getExternalFilesDirs; it stays empty when that path has no Android
		// segment.
		String sdDetectionPath = "";

		// May be null, at least on the first call, because the mount scan runs asynchronously.
		String getExternal = getExternalStorage();
		
		// Primary external storage root. It is the result unless a card or /emmc path replaces it
		// below.
		String myDirectory = ""+Environment.getExternalStorageDirectory();
		
		File sdDirectory = new File(myDirectory + "/external_sd/.android_secure");
		File htcDirectory = new File("/emmc");
		File tegra2Directory = new File("/Removable/MicroSD/LOST.DIR");
		File motoDirectory = new File("/mnt/sdcard-ext/LOST.DIR");
		File samsungDirectory = new File("/mnt/extSdCard/LOST.DIR");
		File samsung2Directory = new File("/storage/extSdCard/LOST.DIR");
		File tegraDirectory = new File("/storage/sdcard1/LOST.DIR");
		File htc2Directory = new File("/storage/ext_sd/LOST.DIR");
		File LGDirectory = new File("/storage/external_SD/LOST.DIR");
		
		// The order matters when several of these paths exist: the first existing one wins and the
		// rest are not checked.
		if(htcDirectory.exists()) {
			hasInternalCode = 1;
		}
		else if(sdDirectory.exists()) {
			hasInternalCode = 3;
			externalDirectory = myDirectory + "/external_sd";
		}
		else if(motoDirectory.exists()) {
			hasInternalCode = 4;
			externalDirectory = "/mnt/sdcard-ext";
		}
		else if(samsung2Directory.exists()) {
			hasInternalCode = 7;
			externalDirectory = "/storage/extSdCard";
		}
		else if(samsungDirectory.exists()) {
			hasInternalCode = 6;
			externalDirectory = "/mnt/extSdCard";
		}
		else if(tegraDirectory.exists()) {
			hasInternalCode = 8;
			externalDirectory = "/storage/sdcard1";
		}
		else if(htc2Directory.exists()) {
			hasInternalCode = 10;
			externalDirectory = "/storage/ext_sd";
		}
		else if(LGDirectory.exists()) {
			hasInternalCode = 11;
			externalDirectory = "/storage/external_SD";
		}
		else if(tegra2Directory.exists()) {
			hasInternalCode = 12;
			externalDirectory = "/Removable/MicroSD";
		} 
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			
			try {
				Log.d("V1", "in the s7 checker");
				// Entry [0] is the primary storage's app folder; entry [1], when present, lies on
				// a second volume. Its prefix before the Android segment is rebuilt from the
				// non-empty parts. Example: /storage/ABCD-1234/Android/data/<package>/files splits
				// into "", storage, ABCD-1234, Android and so on; Android sits at index 3, so
				// parts 1 and 2 join to /storage/ABCD-1234.
				File[] externalDirs = getApplicationContext().getExternalFilesDirs(null);
				if (externalDirs != null && externalDirs.length > 1 && externalDirs[1] != null) {
					String tempPath = externalDirs[1].getPath();
					if(tempPath != null) { 
						String[] tempArray = tempPath.split("/");
						if(tempArray != null) {
							for(int i=0;i<tempArray.length;i++) {
								if(tempArray[i].equals("Android")) {
									for(int j=0;j<i;j++) {
										if(!tempArray[j].equals("")) {
											sdDetectionPath = sdDetectionPath+"/"+tempArray[j];
										}
									}
									break;
								}
							}
						}
					}
				}
				
				// A derived root that does not exist falls back to the mount scan result, and
				// without that to code 0.
				if(!sdDetectionPath.equals("")) {
					
					if(new File(sdDetectionPath).exists()) {
						hasInternalCode = 13;
						externalDirectory = sdDetectionPath;
					}
					else if(getExternal != null) {
						hasInternalCode = 9;
						externalDirectory = getExternal;
					} 
					else {
						hasInternalCode = 0;
					}
					
				} 
				else if(getExternal != null) {
					hasInternalCode = 9;
					externalDirectory = getExternal;			
				}
				else {
					hasInternalCode = 0;
				}
				
			} 
			catch (Exception e) {
				
				// Any failure in the API 19 probe uses the same fallbacks as the case with no card
				// found.
				if(getExternal != null) {
					hasInternalCode = 9;
					externalDirectory = getExternal;			
				}
				else {
					hasInternalCode = 0;
				}
				
			}
		
		}
		else if(getExternal != null) {
			hasInternalCode = 9;
			externalDirectory = getExternal;			
		}
		else {
			hasInternalCode = 0;
		}
		
		// The saved choice; false by default, which means use the card when one was found.
		Boolean useInternal = app_preferences.getBoolean("UseInternal", false);
		
		// With no card found, internal storage is forced and saved. UseInternal then stays true on
		// later calls, even after a card appears, until something else changes the preference.
		if(hasInternalCode == 0) {
			//SET FLAG
			editor.putBoolean("UseInternal", true);
			editor.commit();
			useInternal = true;
		}
		
		// Internal branch: taken when internal storage is chosen or the primary storage is not
		// mounted, but only with a nonzero code. Most codes keep the primary root and only set the
		// flag; codes 1 and 2 switch to /emmc and /media.
		if((useInternal || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) && hasInternalCode > 0) {
			if(hasInternalCode == 1) {
				myDirectory = "/emmc";
				nonRemovableFlag = true;
			}
			else if(hasInternalCode == 2) {
				myDirectory = "/media";
				nonRemovableFlag = true;
			}
			else if(hasInternalCode == 3) {
				nonRemovableFlag = true;
			}
			else if(hasInternalCode == 4) {
				nonRemovableFlag = true;
			}
			else if(hasInternalCode == 6) {
				nonRemovableFlag = true;
			}
			else if(hasInternalCode == 7) {
				nonRemovableFlag = true;
			}
			else if(hasInternalCode == 8) {
				nonRemovableFlag = true;
			}
			else if(hasInternalCode == 10) {
				nonRemovableFlag = true;
			}
			else if(hasInternalCode == 12) {
				nonRemovableFlag = true;
			}
			else if(hasInternalCode == 13) {
				nonRemovableFlag = true;			
			}
			else if(hasInternalCode == 9) {
				nonRemovableFlag = false;
			}
			else {
				nonRemovableFlag = false;
			}
		}
		else {
			// Card branch: reached with useInternal false and a nonzero code, or with code 0. Each
			// card code maps back to the root that was probed for it; code 0 and any code with no
			// case here keep the primary root.
			if(!useInternal && hasInternalCode == 3) {
				myDirectory = myDirectory + "/external_sd";
				nonRemovableFlag = false;
			}
			else if(!useInternal && hasInternalCode == 4) {
				myDirectory = "/mnt/sdcard-ext";
				nonRemovableFlag = false;
			}
			else if(!useInternal && hasInternalCode == 6) {
				myDirectory = "/mnt/extSdCard";
				nonRemovableFlag = false;
			}
			else if(!useInternal && hasInternalCode == 7) {
				myDirectory = "/storage/extSdCard";
				nonRemovableFlag = false;
			}
			else if(!useInternal && hasInternalCode == 8) {
				myDirectory = "/storage/sdcard1";
				nonRemovableFlag = false;
			}
			else if(!useInternal && hasInternalCode == 10) {
				myDirectory = "/storage/ext_sd";
				nonRemovableFlag = false;
			}
			else if(!useInternal && hasInternalCode == 11) {
				myDirectory = "/storage/external_SD";
				nonRemovableFlag = false;
			}
			else if(!useInternal && hasInternalCode == 12) {
				myDirectory = "/Removable/MicroSD";
				nonRemovableFlag = false;
			} 
			else if(!useInternal && hasInternalCode == 13) {
				myDirectory = sdDetectionPath;
				nonRemovableFlag = false;
			} 
			else if(!useInternal && hasInternalCode == 9) {
				myDirectory = getExternal;
				nonRemovableFlag = false;
			}
			else {
				nonRemovableFlag = false;
			}
		}
		
		// On API 19 and above, a card root is replaced by the app's own folder on it, and the
		// plain root is kept in oldDirectory. Example: /storage/extSdCard becomes
		// /storage/extSdCard/Android/data/<package>/files; the substring strips the trailing
		// slash.
		if(hasInternalCode > 0 && !useInternal && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			oldDirectory = myDirectory;
			myDirectory = myDirectory + "/Android/data/" + getPackageName() + "/files/";
			myDirectory = myDirectory.substring(0,myDirectory.length()-1);
		}
		
		// Called only for its side effect: asking for the app's external cache folder makes the
		// platform create it. The returned path is discarded.
		getExternalCacheDir();
		// The root and the v1golf files folder under it are both created when missing, so callers
		// can write there at once; the result of mkdirs is not checked.
		File myDirectory0Test = new File(myDirectory);
	    if (!myDirectory0Test.exists())
	    {
	    	myDirectory0Test.mkdirs();
	    }
		
		File myDirectoryTest = new File(myDirectory + "/v1golf/Android/data/" + getPackageName() + "/files/");
	    if (!myDirectoryTest.exists())
	    {
	    	myDirectoryTest.mkdirs();
	    }
	    
		return myDirectory;
	}
	
	/**
	 * Relative folder for app files that callers append to a root: the plain app-specific path on
	 * API 19 and above, and that path under v1golf on older versions.
	 */
	public String getPathToDirectory() {
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return "/Android/data/" + getPackageName() + "/files/";
		}
		else {
			return "/v1golf/Android/data/" + getPackageName() + "/files/";
		}
		
		
	}
	
	public String getOldDirectory() {
		return oldDirectory;
	}
	
	public String getExternalDirectory() {
		return externalDirectory;
	}
	
	/**
	 * Finds a captured movie by this name by trying a fixed list of camera folders in order, and
	 * returns the first full path that exists. A hit in a later folder saves that folder as
	 * capture_save_location. A hit in the first candidate or in the v1golf files folder saves
	 * nothing. With no hit the result is the literal "bumblebee", which callers must test for
	 * instead of null.
	 */
	public String getCaptureDirectory(String movieFileName) {
		
		String myDirectory = getStorageDirectory();
		
		// Always empty here, so the first candidate is <root>/<name>.
		String pref_savePath = "";
		
		String moviePath;
		if(!pref_savePath.equals("")) {
			moviePath = pref_savePath + movieFileName;
		}
		else {
			moviePath = myDirectory + "/" + movieFileName;
		}
		
		if(!new File(moviePath).exists()) {
			moviePath = myDirectory + "/DCIM/Camera/" + movieFileName;
			if(!new File(moviePath).exists()) {
				moviePath = myDirectory + "/DCIM/100MEDIA/" + movieFileName;
				if(!new File(moviePath).exists()) {
					// This candidate and the two fixed /mnt candidates below are absolute paths
					// that do not depend on the storage root.
					moviePath = "/emmc/DCIM/100MEDIA/" + movieFileName;
					if(!new File(moviePath).exists()) {
						moviePath = myDirectory + "/DCIM/Videos/" + movieFileName;
						if(!new File(moviePath).exists()) {
							moviePath = myDirectory + "/sd/DCIM/Camera/" + movieFileName;
							if(!new File(moviePath).exists()) {
								moviePath = myDirectory + "/sd/DCIM/Videos/"+ movieFileName;
								if(!new File(moviePath).exists()) {
									moviePath = myDirectory + "/DCIM/100ANDRO/"+ movieFileName;
									if(!new File(moviePath).exists()) {
										moviePath = myDirectory + "/sd/DCIM/100ANDRO/"+ movieFileName;
										if(!new File(moviePath).exists()) {
											moviePath = myDirectory + "/emmc/DCIM/100MEDIA/" + movieFileName;
											if(!new File(moviePath).exists()) {
												moviePath = myDirectory + "/external_sd/DCIM/Camera/" + movieFileName;
												if(!new File(moviePath).exists()) {
													moviePath = myDirectory + "/external_sd/DCIM/Videos/"+ movieFileName;
													if(!new File(moviePath).exists()) {
														moviePath = myDirectory + "/external_sd/DCIM/100ANDRO/"+ movieFileName;
														if(!new File(moviePath).exists()) {
															moviePath = myDirectory + "/external_sd/DCIM/100MEDIA/"+ movieFileName;
															if(!new File(moviePath).exists()) {
																moviePath = myDirectory + "/v1golf/Android/data/" + getPackageName() + "/files/" + movieFileName;
																if(!new File(moviePath).exists()) {
																	moviePath = "/mnt/sdcard-ext/dcim/Camera/"+movieFileName;
																	if(!new File(moviePath).exists()) {
																		moviePath = "/mnt/extSdCard/dcim/Camera/"+movieFileName;
																		if(!new File(moviePath).exists()) {
																			moviePath = "bumblebee";
																		}
																		else {
																			editor.putString("capture_save_location", "/mnt/extSdCard/dcim/Camera/");
																			editor.commit();
																		}
																	}
																	else {
																		editor.putString("capture_save_location", "/mnt/sdcard-ext/dcim/Camera/");
																		editor.commit();
																	}
																}
															}
															else {
																editor.putString("capture_save_location", myDirectory + "/external_sd/DCIM/100MEDIA/");
																editor.commit();															
															}
														}
														else {
															editor.putString("capture_save_location", myDirectory + "/external_sd/DCIM/100ANDRO/");
															editor.commit();
														}
													}
													else {
														editor.putString("capture_save_location", myDirectory + "/external_sd/DCIM/Videos/");
														editor.commit();
													}
												}
												else {
													editor.putString("capture_save_location", myDirectory + "/external_sd/DCIM/Camera/");
													editor.commit();
												}
											}
											else {
												editor.putString("capture_save_location", myDirectory + "/emmc/DCIM/100MEDIA/");
												editor.commit();
											}
										}
										else {
											editor.putString("capture_save_location", myDirectory + "/sd/DCIM/100ANDRO/");
											editor.commit();
										}
									}
									else {
										editor.putString("capture_save_location", myDirectory + "/DCIM/100ANDRO/");
										editor.commit();
									}
								}
								else {
									editor.putString("capture_save_location", myDirectory + "/sd/DCIM/Videos/");
									editor.commit();
								}
							}
							else {
								editor.putString("capture_save_location", myDirectory + "/sd/DCIM/Camera/");
								editor.commit();
							}
						}
						else {
							editor.putString("capture_save_location", myDirectory + "/DCIM/Videos/");
							editor.commit();
						}
					}
					else {
						editor.putString("capture_save_location", "/emmc/DCIM/100MEDIA/");
						editor.commit();
					}
				}
				else {
					editor.putString("capture_save_location", myDirectory + "/DCIM/100MEDIA/");
					editor.commit();
				}
			}
			else {
				editor.putString("capture_save_location", myDirectory + "/DCIM/Camera/");
				editor.commit();
			}
		}
		
		return moviePath;
	}
	
	/**
	 * Null before the first getStorageDirectory call. After that it is true only when that method
	 * took its internal branch with a card code other than 9 or 11.
	 */
	public Boolean getNonRemovableFlag() {
		
		return nonRemovableFlag;
		
	}
	
	/**
	 * Code from the last getStorageDirectory call; 0 before the first call or when no card was
	 * found.
	 */
	public int getHasInternalCode() {
		
		return hasInternalCode;
		
	}
	
	/**
	 * True when primary storage is mounted. It is also true for a fixed list of product and model
	 * strings, as long as storage is not shared over USB mass storage.
	 */
	public Boolean getStorageMountedFlag() {
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || ((Build.PRODUCT.contains("NOOK") || Build.MODEL.equals("ADR6300") || Build.MODEL.equals("ADR6400") || Build.MODEL.equals("ADR6400L")) && !Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED))) {
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Counts as connected when the active network is available and connected, and also when there
	 * is no active network info at all. It is false only when the info exists but is not
	 * connected, or when the lookup throws.
	 */
	public boolean checkInternetConnection() {
		boolean returnFlag = false;
    	
    	try {
    	
	    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if ((cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) || cm.getActiveNetworkInfo() == null) {
				returnFlag = true;
			}
    	
    	}
    	catch (Exception e) {
    		
    	}
		
		return returnFlag;
		
	}
	
	/**
	 * Starts a new SelectLockerTask and returns null at once; the result arrives through the
	 * content provider. An earlier task that is still running is not cancelled, and the static
	 * field then points to the newer one.
	 */
	public String buildLocker() {
		
        SelectLockerTask = new SelectLockerTask();
        try {
        	SelectLockerTask.execute(new String[] {  });
        }
        catch (Exception e) {
        	
        }
		
		return null;
		
	}
	
	/**
	 * Same pattern as buildLocker, for SelectLibraryTask.
	 */
	public String buildLibrary() {
		
		SelectLibraryTask = new SelectLibraryTask();
        try {
        	SelectLibraryTask.execute(new String[] {  });
        }
        catch (Exception e) {
        }
		return null;
	}
	
	/**
	 * Checks real reachability. After the local check passes, it sends an HTTP request to the
	 * probeAddress preference, which has a built-in default, and treats only status 200 as online.
	 * An IOException, which covers timeouts and refused connections, gives false, while any other
	 * exception gives true. The answer is kept in hasInternets as well as returned.
	 */
	public boolean hasActiveInternetConnection(Context context) {
        
    	try {
    		
    		if (checkInternetConnection()) {
	            try {
	                HttpURLConnection urlc = (HttpURLConnection) (new URL(app_preferences.getString("probeAddress", "http://203.0.113.10")).openConnection());
	                urlc.setRequestProperty("User-Agent", "Test");
	                // Asks the server to close the connection after this single probe rather than
	                // keep it alive.
	                urlc.setRequestProperty("Connection", "close");
	                // Only the connect phase is limited to 3 seconds; no read timeout is set, so
	                // getResponseCode can wait longer on a slow server.
	                urlc.setConnectTimeout(3000);
	                urlc.connect();
	                hasInternets = urlc.getResponseCode() == HttpURLConnection.HTTP_OK;
	            } catch (IOException e) {
	                hasInternets = false;
	            } catch (Exception e) {
	            	hasInternets = true;
	            }
    		}
            else {
            	hasInternets = false;
            }
    		
    	}
    	catch (Exception e) {
    	}
    	
        return hasInternets;
        
    }
	
	/**
	 * Finds a card mount point by running the mount command off the main thread; onPostExecute
	 * hands the result back on the main thread.
	 */
	private class GetExternalStorage extends AsyncTask<String, Integer, String> {
		
		
		@Override
	    protected String doInBackground(String... args) {
	    	String out = null;
			
		    try {
		    	String mountOutput = "";
		    	try {
		    		// Error output is merged into the same stream. waitFor comes before the read,
		    		// so all output is read after the process has ended.
		    		Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
		    		try {
		    			process.waitFor();
		    			InputStream is = process.getInputStream();
		    			byte[] buffer = new byte[1024];
		    			int read;
		    			while ((read = is.read(buffer)) != -1) {
		    				// Each chunk is decoded on its own with the default charset.
		    				mountOutput = mountOutput + new String(buffer, 0, read);
		    			}
		    			is.close();
		    		}
		    		catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    		process.destroy();
		    	}
		    	catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    	
		    	String[] lines = mountOutput.split("\n");
		    	for (int i = 0; i < lines.length; i++) {
		    		// first vfat volume mounted through vold that is not an asec container; field 1 is the mount point
		    		if (lines[i].toLowerCase().contains("vfat") && lines[i].toLowerCase().contains("vold")
		    				&& !lines[i].toLowerCase().contains("asec")) {
		    			// Example: the line /dev/block/vold/179:9 /mnt/extsd vfat rw yields
		    			// /mnt/extsd, the second space-separated field.
		    			out = lines[i].split(" ")[1];
		    			return out;
		    		}
		    	}
		    	// With no matching line the result is null, and externalStorage stays null.
		    	return out;
		    } catch (Exception ex) {
		        ex.printStackTrace();
		        out = null;
		    }
		    
		    return out;
	    }
		
		
	    @Override
	    protected void onPostExecute(String result) {
	        
	    		// Runs on the main thread, so getExternalStorage sees this value from then on.
	    		externalStorage = result;

	    }
		
	}
	
	/**
	 * Asks the server for an academy and instructor pair's flags; the reply body is read as
	 * key=value lines.
	 */
	private class ProAppCheck extends AsyncTask<String, Void, String[]> {

    	@Override
        protected String[] doInBackground(String... args) {
    		
    		String authorizedFlag = null;
    		String lockFlag = null;
    		String notifyFlag = null;
    		String[] splitArray;
    		String[] outputArray = new String[3];
    		
    		try {
    			// Both IDs are put into the query string as they are, without URL encoding.
    			URL myURL = new URL("https://secure.swing-portal.example/android/pro_app_check.asp?AcademyID="+args[0]+"&InstructorID="+args[1]);
    			Log.d("V1",myURL.toString());
    			URLConnection ucon = myURL.openConnection();
    			// Only the connect phase has a 15 second limit; reads have none.
    			ucon.setConnectTimeout(15000);

    			InputStream is = ucon.getInputStream();
    	        BufferedInputStream bis = new  BufferedInputStream(is);
    	        BufferedReader br = new BufferedReader(new InputStreamReader(bis));
    	        String strLine;
    	        
    	        while ((strLine = br.readLine()) != null)   {
    	        	// Example: the line LockFlag=1 splits into LockFlag and 1, so lockFlag becomes
    	        	// "1". Lines with other keys are skipped, and a later line with the same key
    	        	// overwrites an earlier one.
    	        	splitArray = strLine.split("=");
    	        	if(splitArray[0].equals("Authorized")) {
    	        		authorizedFlag = splitArray[1];
    	        	}
    	        	else if(splitArray[0].equals("LockFlag")) {
    	        		lockFlag = splitArray[1];
    	        	}
    	        	else if(splitArray[0].equals("NotifyFlag")) {
    	        		notifyFlag = splitArray[1];
    	        	}
    	        }
    	        
    	        // Slot order is fixed: 0 Authorized, 1 LockFlag, 2 NotifyFlag.
    	        outputArray[0] = authorizedFlag;
    	        outputArray[1] = lockFlag;
    	        outputArray[2] = notifyFlag;
    	        
    	        br.close();
    	        bis.close();
    	        is.close();
    			
    		}
    		catch(SocketTimeoutException e) {
    		}
    		catch(Exception e) {
    			
    			e.printStackTrace();
    		
    		}	
    		
    		// The array is returned even after a failure; all three slots are null unless the
    		// failure came while closing the streams.
    		return outputArray;
    		
    	}
    	
    }
	
	/**
	 * Downloads the store list on the calling thread, so it has to be called off the main thread.
	 * It rebuilds the store table only when the text differs from the last parsed copy, judged by
	 * String.hashCode against the storeHash preference, and sets storeChanged for other code to
	 * read. googlePlayIDs is cleared first and refilled only during a rebuild, so after an
	 * unchanged download it is empty. Always returns null.
	 */
	public String buildStore() {
		googlePlayIDs.clear();
		
		String currentTag = "";
		String currentStoreID = "";
		String currentAccountID = "";
		String currentTitle = "";
		String currentDesc = "";
		String currentSportID = "";
		String currentItemType = "";
		String currentAcademy = "";
		int currentPurchasedFlag = 0;
		Long currentDate = null;
		String currentPrice = "";
		String currentAndroidProductID = "";
		String currentURL = "";
		String currentPackStoreIDs = "";

		// Empty when no academy is saved; it is still sent, as an empty query value.
		String currentAcademyID = app_preferences.getString("AcademyID", "");
		
		try {
		
			URL url;
			
			String Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
			
			// The com.v1.v1sports package reads its sport ID from preferences; every other package
			// uses its sportID resource.
			if(this.getPackageName().equals("com.v1.v1sports")) {
				url = new URL("https://secure.swing-portal.example/android/xml_store2.asp?sportid="+app_preferences.getString("v1sports_SportID", "")+"&PurchaseAccount="+Login_String2+"&AcademyID="+currentAcademyID);
			}
			else {
				url = new URL("https://secure.swing-portal.example/android/xml_store2.asp?sportid="+getString(R.string.sportID)+"&PurchaseAccount="+Login_String2+"&AcademyID="+currentAcademyID);
			}

            URLConnection ucon = url.openConnection();
            // 3 seconds to connect and 30 seconds for each read.
            ucon.setConnectTimeout(3000);
            ucon.setReadTimeout(30000);

            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new  BufferedInputStream(is, 1024);
            ByteArrayBuffer baf = new ByteArrayBuffer(1024);

            int current = 0;
            // Bytes go one at a time from the buffered stream into a growing buffer and are
            // decoded once at the end with the default charset, so no multi-byte character is
            // split.
            while((current = bis.read()) != -1){
            	baf.append((byte) current);
            }
            
            String myString = new String(baf.toByteArray());
            bis.close();
            is.close();

            int storeHash = app_preferences.getInt("storeHash", 0);
            
            Boolean xml_changed = false;
            
            // Equal hashes skip the rebuild. When nothing was saved the stored hash defaults to 0,
            // which almost any download's hash differs from, so the first call rebuilds.
            if(myString.hashCode() != storeHash) {
            	editor.putBoolean("storeChanged", true);
            	xml_changed = true;
            }
            else {
            	editor.putBoolean("storeChanged", false);
            }
            editor.commit();

            if(xml_changed) {
            	
            	// All store rows are deleted before parsing. A parse that fails part way leaves
            	// only the records inserted before the failure, and storeHash is not updated, so
            	// the next call rebuilds again.
            	this.getContentResolver().delete(Uri.parse("content://" + this.getPackageName() + ".library.db/delete_all_store/"), null, null);

    			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    			factory.setNamespaceAware(true);
    			XmlPullParser xpp = factory.newPullParser();

    			xpp.setInput( new StringReader(myString));
    			int eventType = xpp.getEventType();
    			
    			// Text goes to whichever tag opened last, and the fields build up until the
    			// StoreRecord end tag writes them out. nextToken passes every token type through
    			// the loop, but only start tags, text and end tags are acted on.
    			while (eventType != XmlPullParser.END_DOCUMENT) {
    				if(eventType == XmlPullParser.START_TAG) {
    					currentTag = xpp.getName();
    				}
    				else if(eventType == XmlPullParser.TEXT) {
    					if(currentTag.equals("StoreID"))
    					{
    						currentStoreID = xpp.getText();
                        }
    					else if(currentTag.equals("AccountID"))
    					{
    						currentAccountID = xpp.getText();
                        }
    					else if(currentTag.equals("Title"))
    					{
    						currentTitle = xpp.getText();
                        }
    					else if(currentTag.equals("Description"))
    					{
    						currentDesc = xpp.getText();
                        }
    					else if(currentTag.equals("SportID"))
    					{
    						currentSportID = xpp.getText();
                        }
    					else if(currentTag.equals("AcademyID"))
    					{
    						currentAcademy = xpp.getText();
                        }
    					else if(currentTag.equals("ItemType"))
    					{
    						currentItemType = xpp.getText();
                        }
    					else if(currentTag.equals("Date"))
    					{
    						// Date text is parsed as a long; text that is not a number throws and
    						// ends the whole rebuild in the catch below.
    						currentDate = Long.parseLong(xpp.getText());
                        }
    					else if(currentTag.equals("PurchasedFlag"))
    					{

    						// PurchasedFlag 1 also flags models and drills for a refresh; that put
    						// is committed together with the store hash at the end.
    						currentPurchasedFlag = Integer.parseInt(xpp.getText());
    						if(currentPurchasedFlag == 1) {
    							editor.putBoolean("modelsDrillsChanged", true);
    						}
                        }
    					else if(currentTag.equals("Price"))
    					{

    						currentPrice = xpp.getText();
                        }
    					else if(currentTag.equals("AndroidProductID"))
    					{
    						currentAndroidProductID = xpp.getText();
                        }
    					else if(currentTag.equals("URL"))
    					{
    						currentURL = xpp.getText();

                        }
    					else if(currentTag.equals("FreeFlag"))
    					{
    						
    						// FreeFlag 1 sets freeFlag to false; any other value leaves the
    						// preference as it was.
    						if(xpp.getText().equals("1")) {
    							editor.putBoolean("freeFlag", false);
    						}
                        }
    					else if(currentTag.equals("PackStoreIDs"))
    					{
    						currentPackStoreIDs = xpp.getText();
                        }
    				}
    				else if(eventType == XmlPullParser.END_TAG) {

    					if("StoreRecord".equals(xpp.getName())) {
    						
    						//non-market builds only store records of item type 2
    						if(getNonMarketCode() == 0 || currentItemType.equals("2")) {
    							
	    						ContentValues initialValues = new ContentValues();
	                          	initialValues.put("StoreID", currentStoreID);
	                          	initialValues.put("AccountID_ISA", currentAccountID);
	                          	initialValues.put("Title", currentTitle);
	                          	initialValues.put("Description", currentDesc);
	                          	initialValues.put("SportID", currentSportID);
	                          	initialValues.put("AcademyID", currentAcademy);
	                          	initialValues.put("ItemType", currentItemType);
	                          	// Stored as null when the record had no Date tag.
	                          	initialValues.put("Date", currentDate);
	                          	initialValues.put("PurchasedFlag", currentPurchasedFlag);
	                          	initialValues.put("Price", currentPrice);
	                          	initialValues.put("AndroidProductID", currentAndroidProductID);
	                          	initialValues.put("ProductURL", currentURL);
	                          	initialValues.put("PackStoreIDs", currentPackStoreIDs);
	                          	// One row per accepted record, through the provider's create_store
	                          	// path.
	                          	this.getContentResolver().insert(Uri.parse("content://" + this.getPackageName() + ".library.db/create_store"), initialValues);
	                          	
	                        	//keep track of the android product IDs
	                        	int counter = 0;
	                        	if(!currentAndroidProductID.equals("")) {
		                        	googlePlayIDs.add(currentAndroidProductID);	
		                        	Log.d("V1","google play id "+counter+" = "+currentAndroidProductID);
		                          	counter++;
	                        	}
                          	}

                          	// Every field is reset after each record, whether it was stored or
                          	// filtered out, so a tag missing from the next record does not inherit
                          	// this record's value.
                          	currentStoreID = "";
                        	currentAccountID = "";
                        	currentTitle = "";
                        	currentDesc = "";
                        	currentSportID = "";
                        	currentAcademy = "";
                        	currentItemType = "";
                        	currentDate = null;
                        	currentPurchasedFlag = 0;
                        	currentPrice = "";
                			currentAndroidProductID = "";
                			currentURL = "";
                			currentPackStoreIDs = "";
                        	
                        }
    				}
    				eventType = xpp.nextToken();
    			}
                
                // The hash and storeChanged false are saved only after the whole document has been
                // parsed.
                editor.putInt("storeHash", myString.hashCode());
                editor.putBoolean("storeChanged", false);
                editor.commit();
            }

    	}
    	catch(SocketTimeoutException e) {
    		
    		// Timeouts and other failures tell the user through a toast: the application has no
    		// window for an error dialog.
    		showSyncError(R.string.Store3);
    	}
        catch (Exception e) {
    		showSyncError(R.string.Drills4);
    	}
    	
		
		return null;
	}
	
	// returns 0 when the shorter display side is at most 720 (landscape) or 800 (portrait) pixels, otherwise 1
	public static int getDisplayRotation(Activity activity) {
		int result = 1;
		Display display = activity.getWindowManager().getDefaultDisplay();
		int rotation;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		}
		else {
			rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		}
		
		int width = 0;
		int height = 0;
		// width and height become the display size in its natural orientation: at 90 or 270
		// degrees the current width and height are swapped back.
		switch(rotation) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				width = display.getWidth();
				height = display.getHeight();
				break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				width = display.getHeight();
				height = display.getWidth();
				break;
			default:
				break;
		}
		
		// Example: a phone that is 720 by 1280 in natural orientation, shown at 90 degrees,
		// reports 1280 by 720. Natural width 720 is not above 1280, the current width is the
		// larger side, and the current height 720 is at most 800, so the result is 0. A 1920 by
		// 1200 tablet at 0 degrees has height 1200, above 720, and returns 1.
		if(width > height) {
			if(display.getWidth() > display.getHeight()) {
				if(display.getHeight() <= 720) {
					result = 0;
				}
			}
			else if(display.getWidth() <= 720) {
				result = 0;
			}
		}
		else if(display.getWidth() > display.getHeight()) {
			if(display.getHeight() <= 800) {
				result = 0;
			}
		}
		else if(display.getWidth() <= 800) {
			result = 0;
		}
		
		return result;
	}
	
	/**
	 * Small HTTP server on port 8080 that answers every request, whatever its URI, method or
	 * parameters, with the current JPEG bytes.
	 */
	private class WebServer extends HTTPD {
		
		public byte[] webServerImage;
		
		public WebServer(byte[] image) {
			super(8080);
			webServerImage = image;
		}
		
		/**
		 * Replacing the array changes what the next request receives; a request already being
		 * served keeps the stream it was given.
		 */
		public void setImage(byte[] image) {
			webServerImage = image;
		}
		
		@Override
		public HTTPD.Response serve(String uri, HTTPD.Method method, Map<String, String> header,
				Map<String, String> parameters, Map<String, String> files) {
			// A new stream per request, so several clients can read the same array at the same
			// time.
			ByteArrayInputStream imageStream = new ByteArrayInputStream(webServerImage);
			HTTPD.Response response = new HTTPD.Response(HTTPD.Response.Status.OK, "image/jpeg", imageStream);
			// no-cache makes clients fetch the image again each time instead of reusing an earlier
			// frame. The CORS header lets pages from one fixed origin read the image from script.
			response.addHeader("cache-control", "no-cache");
			response.addHeader("Connection", "keep-alive");
			response.addHeader("Access-Control-Allow-Origin", "https://www.swing-viewer.example");
			return response;
		}
	}
	
    /**
     * Runs the action on the main thread, as an activity's runOnUiThread does.
     */
    private void runOnUiThread(Runnable action) {
    	new Handler(Looper.getMainLooper()).post(action);
    }
    
    /**
     * Tells the user why a sync failed. The application has no window for a dialog, so the message
     * is a toast.
     */
    private void showSyncError(final int message) {
    	// Posted to the main looper because the callers run on background threads and the toast is
    	// built and shown there.
    	runOnUiThread(new Runnable() {
    		public void run() {
    			Toast.makeText(getApplicationContext(), getString(message), Toast.LENGTH_LONG).show();
    		}
    	});
    }
    
    /**
     * Rebuilds the model and drill rows from the server list. onPreExecute runs on the main thread
     * and resolves the storage root there. doInBackground deletes all model rows, downloads and
     * parses the list, and inserts one row for each LockerRecord whose instructor text marks it a
     * model or a drill, noting whether its video file is already on the device.
     */
    public class SelectLibraryTask extends AsyncTask<String, Void, String> {

    	/**
    	 * Written in onPreExecute and read in doInBackground; AsyncTask makes that write visible
    	 * to the background thread.
    	 */
    	private String myDirectory;
        private String loginAccountIsa = "";
        
        @Override
        protected void onPreExecute() {
        	myDirectory = getStorageDirectory();
            loginAccountIsa = app_preferences.getString("LoggedInUser_ISA", "0");
        }
        
        @Override
        protected String doInBackground(String... args) {
          
        	// This check makes an HTTP request, so it runs here on the background thread.
        	if (hasActiveInternetConnection(getApplicationContext())) {
        		
        		String currentTag = "";
        		String currentSwingID = "";
        		String currentPath = "";
        		String currentDesc = "";
        		Long currentDate = null;
        		String currentAcademy = "";
        		Boolean modelFlag = false;
        		Boolean drillFlag = false;
        		String currentStoreID = "";
        		
        		String currentAcademyID = app_preferences.getString("AcademyID", "");
        		
        		try {
        			// Model rows are deleted before the download starts, so a failed download
        			// leaves the table empty until the next successful run; a failed delete is
        			// ignored.
        			getApplicationContext().getContentResolver().delete(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db/delete_all_model/"), null, null);	
        		}
        		catch (Exception e) {
        			
        		}
        		
        		try {
        			
        			URL url;
        			if(getApplicationContext().getPackageName().equals("com.v1.v1sports")) {
        				// As in buildStore, com.v1.v1sports reads its sport and models account
        				// from preferences, and other packages read them from resources.
        				url = new URL("https://secure.swing-portal.example/android/xml_locker_md_new2.asp?SportID="+app_preferences.getString("v1sports_SportID", "")+"&ModelsAccount="+app_preferences.getString("v1sports_SportID_AccountID", "")+"&AcademyID="+currentAcademyID+"&PurchaseAccount="+loginAccountIsa);
        			}
        			else {
        				url = new URL("https://secure.swing-portal.example/android/xml_locker_md_new2.asp?SportID="+getString(R.string.sportID)+"&ModelsAccount="+getString(R.string.models_account)+"&AcademyID="+currentAcademyID+"&PurchaseAccount="+loginAccountIsa);
        			}

 	            URLConnection ucon = url.openConnection();
 	            ucon.setConnectTimeout(3000);
 	            ucon.setReadTimeout(30000);

 	            InputStream is = ucon.getInputStream();
 	            BufferedInputStream bis = new  BufferedInputStream(is, 1024);
 	            ByteArrayBuffer baf = new ByteArrayBuffer(1024);

 	            int current = 0;
 	            while((current = bis.read()) != -1){
 	            	baf.append((byte) current);
 	            }
 	            
 	            String myString = new String(baf.toByteArray());
 	            bis.close();
 	            is.close();
     			
     			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
     			factory.setNamespaceAware(true);
     			XmlPullParser xpp = factory.newPullParser();

     			xpp.setInput( new StringReader(myString));
     			int eventType = xpp.getEventType();
     			// Cancellation is checked before each token. next() is used here, so comments and
     			// processing instructions never reach the loop.
     			while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
     				if(!isCancelled()) {
	     				if(eventType == XmlPullParser.START_TAG) {
	     					currentTag = xpp.getName();
	     				}
	     				else if(eventType == XmlPullParser.TEXT) {
	     					if(currentTag.equals("SwingID"))
	     					{
	     						currentSwingID = xpp.getText();
	                           }
	     					else if(currentTag.equals("Path"))
	     					{
	     						currentPath = xpp.getText();
	                           }
	     					else if(currentTag.equals("Description"))
	     					{
	     						currentDesc = xpp.getText();
	                           }
	     					else if(currentTag.equals("StatusID"))
	     					{
	     						// StatusID text is read and dropped; every row below is stored
	     						// with StatusID 0.
	     						xpp.getText();
	                           }
	     					else if(currentTag.equals("Instructor"))
	     					{
	     						// The instructor text sets the kind: one value marks a model,
	     						// another a drill. Any other value leaves both flags false, and
	     						// then no row is written for that record.
	     						String currentInstructor = xpp.getText();
	     						if(currentInstructor.equals("NO NAME")) {
	     							modelFlag = true;
	                               }
	     						else if(currentInstructor.equals("iPhone Models")) {
	     							drillFlag = true;
	                               }
	                           }
	     					else if(currentTag.equals("Date"))
	     					{
	     						currentDate = Long.parseLong(xpp.getText());
	                           }
	     					else if(currentTag.equals("Academy"))
	     					{
	     						currentAcademy = xpp.getText();
	                           }
	     					else if(currentTag.equals("StoreID"))
	     					{
	     						currentStoreID = xpp.getText();
	                           }
	     				}
	     				else if(eventType == XmlPullParser.END_TAG) {
	
	     					if("LockerRecord".equals(xpp.getName())) {
	
	                         	ContentValues initialValues = new ContentValues();
	                           
	                           	String currentThumb;
	                           	// Thumbnail paths are relative to the storage root. Example:
	                           	// SwingID 812 as a model gives .../files/812_model.jpg, and as a
	                           	// drill 812_drill.jpg.
	                           	if(modelFlag) {
	                           		currentThumb = "/v1golf/Android/data/" + getApplicationContext().getPackageName() + "/files/"+currentSwingID+"_model.jpg";
	                           	}
	                           	else {
	                           		currentThumb = "/v1golf/Android/data/" + getApplicationContext().getPackageName() + "/files/"+currentSwingID+"_drill.jpg";
	                           	}
	                           	
	                           	Log.d("V1", currentThumb);
	                           	
	                           	if(modelFlag) {
	                           		// A model whose file is already in the files folder is stored
	                           		// as downloaded and then given Organize 10 by a second update.
	                           		// When the file is missing it gets Downloaded_Flag 0 and
	                           		// Organize stays 0.
	                           		if (new File(myDirectory + "/v1golf/Android/data/" + getApplicationContext().getPackageName() + "/files/" + currentPath).exists()) {
	                           			
	                               		initialValues.put("SwingID", currentSwingID);
	                               		initialValues.put("Path", currentPath);
	                               		initialValues.put("Description", currentDesc);
	                               		initialValues.put("StatusID", "0");
	                               		initialValues.put("InstructorName", "1");
	                               		initialValues.put("Date", currentDate);
	                               		initialValues.put("AcademyID", currentAcademy);
	                               		initialValues.put("Thumb", currentThumb);
	                               		initialValues.put("DeleteFlag", false);
	                               		initialValues.put("Organize", 0);
	                               		initialValues.put("SwingType", 10);
	                               		initialValues.put("AccountID", "0");
	                               		initialValues.put("AccountID_ISA", "0");
	                               		initialValues.put("Downloaded_Flag", 1);
	                               		initialValues.put("Orientation", 0);
	                               		initialValues.put("StoreID", currentStoreID);
	                               		getApplicationContext().getContentResolver().insert(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db/create_video"), initialValues);
	                               		
	                               		ContentValues args2 = new ContentValues();
	                               		args2.put("Organize", 10);
	                               		getApplicationContext().getContentResolver().update(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db" + "/update_swing_misc/" + currentSwingID), args2, null, null);
	                           		}
	                           		else {
	                           			
	                               		initialValues.put("SwingID", currentSwingID);
	                               		initialValues.put("Path", currentPath);
	                               		initialValues.put("Description", currentDesc);
	                               		initialValues.put("StatusID", "0");
	                               		initialValues.put("InstructorName", "1");
	                               		initialValues.put("Date", currentDate);
	                               		initialValues.put("AcademyID", currentAcademy);
	                               		initialValues.put("Thumb", currentThumb);
	                               		initialValues.put("DeleteFlag", false);
	                               		initialValues.put("Organize", 0);
	                               		initialValues.put("SwingType", 10);
	                               		initialValues.put("AccountID", "0");
	                               		initialValues.put("AccountID_ISA", "0");
	                               		initialValues.put("Downloaded_Flag", 0);
	                               		initialValues.put("Orientation", 0);
	                               		initialValues.put("StoreID", currentStoreID);
	                               		getApplicationContext().getContentResolver().insert(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db/create_video"), initialValues);    
	                           			
	                           		}
	                           	}
	                           	else if(drillFlag) {
	                           		// Drills are looked for under the mp4 name: the last three
	                           		// characters of Path are replaced, so 812.mov is checked as
	                           		// 812.mp4. Drills get SwingType 4 where models get 10, and a
	                           		// drill already present gets Organize 4.
	                           		if (new File(myDirectory + "/v1golf/Android/data/" + getApplicationContext().getPackageName() + "/files/" + currentPath.substring(0, currentPath.length()-3)+"mp4").exists()) {
	                           			
	                               		initialValues.put("SwingID", currentSwingID);
	                               		initialValues.put("Path", currentPath);
	                               		initialValues.put("Description", currentDesc);
	                               		initialValues.put("StatusID", "0");
	                               		initialValues.put("InstructorName", "1");
	                               		initialValues.put("Date", currentDate);
	                               		initialValues.put("AcademyID", currentAcademy);
	                               		initialValues.put("Thumb", currentThumb);
	                               		initialValues.put("DeleteFlag", false);
	                               		initialValues.put("Organize", 0);
	                               		initialValues.put("SwingType", 4);
	                               		initialValues.put("AccountID", "0");
	                               		initialValues.put("AccountID_ISA", "0");
	                               		initialValues.put("Downloaded_Flag", 1);
	                               		initialValues.put("Orientation", 0);
	                               		initialValues.put("StoreID", currentStoreID);
	                               		getApplicationContext().getContentResolver().insert(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db/create_video"), initialValues);
	                               		
	                               		ContentValues args2 = new ContentValues();
	                               		args2.put("Organize", 4);
	                               		getApplicationContext().getContentResolver().update(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db" + "/update_swing_misc/" + currentSwingID), args2, null, null);
	                           		}
	                           		else {
	                           			
	                               		initialValues.put("SwingID", currentSwingID);
	                               		initialValues.put("Path", currentPath);
	                               		initialValues.put("Description", currentDesc);
	                               		initialValues.put("StatusID", "0");
	                               		initialValues.put("InstructorName", "1");
	                               		initialValues.put("Date", currentDate);
	                               		initialValues.put("AcademyID", currentAcademy);
	                               		initialValues.put("Thumb", currentThumb);
	                               		initialValues.put("DeleteFlag", false);
	                               		initialValues.put("Organize", 0);
	                               		initialValues.put("SwingType", 4);
	                               		initialValues.put("AccountID", "0");
	                               		initialValues.put("AccountID_ISA", "0");
	                               		initialValues.put("Downloaded_Flag", 0);
	                               		initialValues.put("Orientation", 0);
	                               		initialValues.put("StoreID", currentStoreID);
	                               		getApplicationContext().getContentResolver().insert(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db/create_video"), initialValues);    
	                           			
	                           		}
	                           	}
	                           	
	                        	// Reset after every record so the next one starts empty, whether
	                        	// or not a row was written.
	                        	currentSwingID = "";
	                        	currentPath = "";
	                        	currentDesc = "";
	                        	currentDate = null;
	                        	currentAcademy = "";
	                        	currentStoreID = "";
	                        	modelFlag = false;
	                        	drillFlag = false;
	     						
	     					}
	
	     				}
	     				eventType = xpp.next();
     				}
     				else {
						// Reached only when the task is cancelled between the loop test and this
						// check. For a cancelled task AsyncTask calls onCancelled instead of
						// onPostExecute, so onPostExecute is run here by hand on the main thread
						// after the message.
						if(getApplicationContext() != null) {
	    					runOnUiThread(new Runnable() {
	    			            public void run() {
	    			            	
	    			            	Toast.makeText(getApplicationContext(), getString(R.string.Models2), Toast.LENGTH_LONG).show();
	    			            	
	    			        		onPostExecute(null);
	    			            	
	    			            }
	    			        });
						}
    					
    					// Forces the loop to end.
    					eventType = XmlPullParser.END_DOCUMENT;
    				}
     			}
     			          	

                    // Saved even when parsing stopped early because of cancellation.
                    editor.putInt("modelsDrillsHash", myString.hashCode());
                    editor.putBoolean("modelsDrillsChanged", false);
                    editor.commit();

        		}
        		catch(SocketTimeoutException e) {
        			// Timeouts have their own message; every other failure, parse errors included,
        			// shares the general sync message.
        			if(getApplicationContext() != null) {
        		    	showSyncError(R.string.Models3);
        			}
        		}
        		catch(Exception e) {
        			if(getApplicationContext() != null) {
        		    	showSyncError(R.string.Drills4);
        			}
        		}

        	}
        	else {
        		if(getApplicationContext() != null) {
	            	showSyncError(R.string.network_reconnect);
        		}
        	}
        	return null;	
        }
        
        
        @Override
        protected void onPostExecute(String result) {
        	try {
        		// In expression context the simple name means the static field, not the nested
        		// class, because a variable in scope takes precedence over a type. This sets that
        		// shared field to null.
        		SelectLibraryTask = null;
			} catch (Exception e) {
				
			}
        }
        
    }
    
    /**
     * Syncs the logged-in account's locker. The account's existing rows are marked, the server
     * list is downloaded and parsed, and each LockerRecord with StatusID below 4 is inserted or
     * updated. At the end, rows still marked are deleted. A row is created as downloaded when its
     * video file is already under the storage root.
     */
    public class SelectLockerTask extends AsyncTask<String, Void, String> {

    	private String myDirectory;
    	private String loginAccount = "";
        private String loginAccountIsa = "";
    	
        @Override
        protected void onPreExecute() {
        	myDirectory = getStorageDirectory();
            // Both account IDs default to "0" when nobody is logged in; they select the local rows
            // and the server list.
            loginAccount = app_preferences.getString("LoggedInUser", "0");
            loginAccountIsa = app_preferences.getString("LoggedInUser_ISA", "0");
            
            
        }
        
        @Override
        protected String doInBackground(String... args) {
          
        	if (hasActiveInternetConnection(getApplicationContext())) {
        		
        		Boolean newLocker = true;
        		String currentTag = "";
        		String currentSwingID = "";
        		String currentPath = "";
        		String currentDesc = "";
        		String setDesc = "";
        		String currentStatusID = "";
        		String currentInstructor = "";
        		Long currentDate = null;
        		String currentAcademy = "";
        		Integer currentCounter = 0;
        		
        		//mark existing library records of this account, if there are any
        		try {
	        		// A non-empty result means the account already has rows. They are all marked
	        		// through update_swings_mark, and newLocker becomes false so the end of the
	        		// sync removes what is still marked. A query failure is logged, and the locker
	        		// is then treated as new.
	        		Cursor swingsCursor = getApplicationContext().getContentResolver().query(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db/fetch_all_video/"+loginAccount+"/"+loginAccountIsa), null, null, null, null);
				    if(swingsCursor != null) {
				    	
				    	if(swingsCursor.getCount() > 0) {
				    		
				    		getApplicationContext().getContentResolver().update(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db/update_swings_mark/"+loginAccount+"/"+loginAccountIsa), null, null, null);
				    		
				    		newLocker = false;
				    		
				    	}
				    	
				    	swingsCursor.close();
				    	
				    }
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		try {
        			
        			URLConnection	ucon = (new URL("https://secure.swing-portal.example/android/xml_locker2.asp?V1GA_AccountID=" + loginAccount + "&ISA_AccountID=" + loginAccountIsa)).openConnection();
        			ucon.setConnectTimeout(3000);
        			ucon.setReadTimeout(30000);

        			InputStream is = ucon.getInputStream();
        			BufferedInputStream bis = new  BufferedInputStream(is);
        			// Starts at 50 bytes and grows as needed.
        			ByteArrayBuffer baf = new ByteArrayBuffer(50);

        			int current = 0;          	         
        			while((current = bis.read()) != -1){

        				baf.append((byte) current);

        			}
        			
        			String myString = new String(baf.toByteArray());
        			// lockerHash is saved as soon as the text arrives, before parsing, so it is
        			// stored even when the parse later fails.
        			editor.putInt("lockerHash", myString.hashCode());
                    editor.commit();
        			bis.close();
        			is.close();
        			
        			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        			factory.setNamespaceAware(true);
        			XmlPullParser xpp = factory.newPullParser();

        			xpp.setInput( new StringReader(myString));
        			int eventType = xpp.getEventType();
        			while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
        				if(!isCancelled()) {
	        				if(eventType == XmlPullParser.START_TAG) {
	        					currentTag = xpp.getName();
	        				}
	        				else if(eventType == XmlPullParser.TEXT) {
	        					if(currentTag.equals("SwingID"))
	        					{
	        						currentSwingID = xpp.getText();
	                            }
	        					else if(currentTag.equals("Path"))
	        					{
	        						currentPath = xpp.getText();
	                            }
	        					else if(currentTag.equals("Description"))
	        					{
	        						currentDesc = xpp.getText();
	                            }
	        					else if(currentTag.equals("StatusID"))
	        					{
	        						currentStatusID = xpp.getText();
	                            }
	        					else if(currentTag.equals("Instructor"))
	        					{
	        						currentInstructor = xpp.getText();
	                            }
	        					else if(currentTag.equals("Date"))
	        					{
	        						currentDate = Long.parseLong(xpp.getText());
	        						
	        						// The server date is taken as seconds. 4 hours are added, and
	        						// 1 more when the default time zone is not in daylight time at
	        						// that instant. Example: 1000 becomes 15400, then 19000
	        						// outside daylight time.
	        						currentDate += 4 * 3600;
	        						if(!(TimeZone.getDefault().inDaylightTime(new Date(currentDate*1000)))) {
	                         			currentDate += 1 * 3600;
	                    			}
	                         		
	                            }
	        					else if(currentTag.equals("SportID"))
	        					{
	                            }
	        					else if(currentTag.equals("Academy"))
	        					{
	        						currentAcademy = xpp.getText();
	                            }
	        				}
	        				else if(eventType == XmlPullParser.END_TAG) {


	        					if("LockerRecord".equals(xpp.getName())) {

	                        		// Records with StatusID 4 or higher write nothing but are
	                        		// still reset below.
	                        		if(Integer.parseInt(currentStatusID) < 4) {
	                        		
	                        			// Looks up a row by SwingID and academy. Its Description
	                        			// is kept unless the [Unbilled] tag appears in only one of
	                        			// the two texts; then the server text wins. Example:
	                        			// stored Drive [Unbilled] with server Drive gives Drive,
	                        			// while stored Drive note with server Drive keeps Drive
	                        			// note.
	                        			Cursor swingsCursor = getApplicationContext().getContentResolver().query(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db/fetch_swing_swingid/"+currentSwingID+"/"+currentAcademy), null, null, null, null);
					                    currentCounter = swingsCursor.getCount();
					                    if(currentCounter > 0) {
					                    	setDesc = swingsCursor.getString(swingsCursor.getColumnIndexOrThrow("Description"));
					                    	if(currentDesc.contains("[Unbilled]") && !setDesc.contains("[Unbilled]") || (setDesc.contains("[Unbilled]") && !currentDesc.contains("[Unbilled]"))) {
					                    		setDesc = currentDesc;
					                    	}
					                    }
					                    swingsCursor.close();

	                            		String currentThumb;
	                            		// StatusID 3 gets an _A.jpg thumbnail; every other status
	                            		// gets _V.jpg.
	                            		if(!currentStatusID.equals("3")) {
	                            			currentThumb = "/v1golf/Android/data/" + getApplicationContext().getPackageName() + "/files/"+currentSwingID+"_V.jpg";	
	                            		}
	                            		else {
	                            			currentThumb = "/v1golf/Android/data/" + getApplicationContext().getPackageName() + "/files/"+currentSwingID+"_A.jpg";
	                            		}
	                            		//test if the movie exists on the unit
	                               	if (!new File(myDirectory + "/v1golf/Android/data/" + getApplicationContext().getPackageName() + "/files/" + currentPath).exists() && !new File(myDirectory + "/v1golf/Android/data/" + getApplicationContext().getPackageName() + "/files/" + currentPath.substring(0, currentPath.length()-3)+"mp4").exists()) {
	                                   		
	                            			// The video is on the device under neither name. A new
	                            			// locker always inserts; otherwise a matching row is
	                            			// updated, and a record with no matching row is
	                            			// inserted.
	                            			if(newLocker) {
	                            				
			                                   	// In the pro app only status 3 is kept and every
			                                   	// other status is stored as 0. Each branch below
			                                   	// applies the same rule.
			                                   	if(Utils.isProApp(getApplicationContext())) {
			                               			if(currentStatusID.equals("3")) {
			                               				currentStatusID = "3";
			                               			}
			                               			else {
			                               				currentStatusID = "0";
			                               			}
			                               		}
	                            				
			                                   	ContentValues initialValues = new ContentValues();
				                                initialValues.put("SwingID", currentSwingID);
				                                initialValues.put("Path", currentPath);
				                                initialValues.put("Description", currentDesc);
				                                initialValues.put("StatusID", currentStatusID);
				                                initialValues.put("InstructorName", currentInstructor);
				                                initialValues.put("Date", currentDate);
				                                initialValues.put("AcademyID", currentAcademy);
				                                initialValues.put("Thumb", currentThumb);
				                                initialValues.put("DeleteFlag", false);
				                                initialValues.put("Organize", 0);
				                                initialValues.put("SwingType", 9);
				                                initialValues.put("AccountID", loginAccount);
				                                initialValues.put("AccountID_ISA", loginAccountIsa);
				                                initialValues.put("Downloaded_Flag", 0);
				                                initialValues.put("Orientation", 0);
				                                initialValues.put("StoreID", 0);
				                                getApplicationContext().getContentResolver().insert(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db/create_video"), initialValues);                  
			                                }
			                                else if(currentCounter > 0) {
			                                	
			                                	//UPDATE EXISTING SWING
			                                	if(Utils.isProApp(getApplicationContext())) {
			                               			if(currentStatusID.equals("3")) {
			                               				currentStatusID = "3";
			                               			}
			                               			else {
			                               				currentStatusID = "0";
			                               			}
			                               		}
			                                	
			                                	// The update writes the merged description and
			                                	// leaves the row's Organize, SwingType, account and
			                                	// download columns as they were.
			                                	ContentValues args2 = new ContentValues();
			                                	args2.put("Path", currentPath);
			                                	args2.put("Description", setDesc);
			                                	args2.put("StatusID", currentStatusID);
			                                	args2.put("InstructorName", currentInstructor);
			                                	args2.put("Date", currentDate);
			                                	args2.put("AcademyID", currentAcademy);
			                                	args2.put("Thumb", currentThumb);
			                                	args2.put("DeleteFlag", false);
			                                	getApplicationContext().getContentResolver().update(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db" + "/update_swing_swingid/" + currentSwingID), args2, null, null);
			                                	
			                                }
			                                else {
			                                	
			                                	if(Utils.isProApp(getApplicationContext())) {
			                               			if(currentStatusID.equals("3")) {
			                               				currentStatusID = "3";
			                               			}
			                               			else {
			                               				currentStatusID = "0";
			                               			}
			                               		}
			                                	
			                                	ContentValues initialValues = new ContentValues();
				                                initialValues.put("SwingID", currentSwingID);
				                                initialValues.put("Path", currentPath);
				                                initialValues.put("Description", currentDesc);
				                                initialValues.put("StatusID", currentStatusID);
				                                initialValues.put("InstructorName", currentInstructor);
				                                initialValues.put("Date", currentDate);
				                                initialValues.put("AcademyID", currentAcademy);
				                                initialValues.put("Thumb", currentThumb);
				                                initialValues.put("DeleteFlag", false);
				                                initialValues.put("Organize", 0);
				                                initialValues.put("SwingType", 9);
				                                initialValues.put("AccountID", loginAccount);
				                                initialValues.put("AccountID_ISA", loginAccountIsa);
				                                initialValues.put("Downloaded_Flag", 0);
				                                initialValues.put("Orientation", 0);
				                                initialValues.put("StoreID", 0);
				                                getApplicationContext().getContentResolver().insert(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db/create_video"), initialValues);                  
			                                }
	                               	}
	                            		else {
	                                   		
	                                   		// The video is already on the device: the row is
	                                   		// inserted with Downloaded_Flag 1 and then given
	                                   		// Organize 9 through update_swing_misc.
	                                   		if(Utils.isProApp(getApplicationContext())) {
	                                   			if(currentStatusID.equals("3")) {
	                                   				currentStatusID = "3";
	                                   			}
	                                   			else {
	                                   				currentStatusID = "0";
	                                   			}
	                                   		}
	                                   		
	                                   		ContentValues initialValues = new ContentValues();
	                                   		initialValues.put("SwingID", currentSwingID);
	                                   		initialValues.put("Path", currentPath);
	                                   		initialValues.put("Description", currentDesc);
	                                   		initialValues.put("StatusID", currentStatusID);
	                                   		initialValues.put("InstructorName", currentInstructor);
	                                   		initialValues.put("Date", currentDate);
	                                   		initialValues.put("AcademyID", currentAcademy);
	                                   		initialValues.put("Thumb", currentThumb);
	                                   		initialValues.put("DeleteFlag", false);
	                                   		initialValues.put("Organize", 0);
	                                   		initialValues.put("SwingType", 9);
	                                   		initialValues.put("AccountID", loginAccount);
	                                   		initialValues.put("AccountID_ISA", loginAccountIsa);
	                                   		initialValues.put("Downloaded_Flag", 1);
	                                   		initialValues.put("Orientation", 0);
	                                   		initialValues.put("StoreID", 0);
	                                   		getApplicationContext().getContentResolver().insert(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db/create_video"), initialValues);                  
	                                   		
	                                   		ContentValues args2 = new ContentValues();
	                                   		args2.put("Organize", 9);
	                                   		getApplicationContext().getContentResolver().update(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db/update_swing_misc/" + currentSwingID), args2, null, null);
	                            		} 

	                            		}
	                            	
		                            // Reset after every record, including skipped ones, so no
		                            // value carries into the next record.
		                            currentSwingID = "";
		                        	currentPath = "";
		                        	currentDesc = "";
		                        	setDesc = "";
		                        	currentStatusID = "";
		                        	currentInstructor = "";
		                        	currentDate = null;
		                        	currentAcademy = "";
		                        	currentCounter = 0;
	        					}

	        				}

	        				eventType = xpp.next();
        				}
        				else {
        					// Ends the loop on cancellation; unlike the library task, no message
        					// is shown.
        					eventType = XmlPullParser.END_DOCUMENT;
        				}
        				
        			}
			                    
        			// For an existing locker, rows still marked after the parse are deleted. A new
        			// locker had nothing marked, so the delete is skipped; it is not reached when
        			// the parse throws.
        			if(!newLocker) {
        				getApplicationContext().getContentResolver().delete(Uri.parse("content://" + getApplicationContext().getPackageName() + ".library.db/delete_swings_mark/"), null, null);
        			}
        			
        		}
        		catch(SocketTimeoutException e) {
        			if(getApplicationContext() != null) {
	    				showSyncError(R.string.Locker3);
	        		}
        		}
        		catch(Exception e) {
        			e.printStackTrace();
        			
	        		if(getApplicationContext() != null) {
	    				showSyncError(R.string.Drills4);
	        		}
        			
        		}
        		
        	}
        	else {
        		
	        		if(getApplicationContext() != null) {
	                	showSyncError(R.string.network_reconnect);
	        		}
        		
	        }
        	return null;	
        }
        
        
        @Override
        protected void onPostExecute(String result) {

        	try {
        			
        		// As in SelectLibraryTask, the name resolves to the static field, which is set to
        		// null here.
        		SelectLockerTask = null;
        		
        		
        	} catch (Exception e) {
        		
        	}
        	
        }
        
    }
}
