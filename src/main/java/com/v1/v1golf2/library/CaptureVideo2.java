/*
 * Records a video with the device's camera app, imports the newest gallery video into the app's
 * files directory, and registers it as a captured swing. onCreate either starts the standard video
 * capture intent or, on a few listed device models, an explicit vendor camcorder component,
 * sometimes after a one-time notice dialog; only the standard intent returns here through
 * onActivityResult. That callback finds the newest video row, writes a JPEG thumbnail, and hands
 * source and destination paths to FinishCapture, which copies the file off the UI thread. Its
 * onPostExecute deletes the gallery row unless preferences say to keep it, inserts a record
 * through the app's content provider, and moves on to trimming or analysis. An orientation
 * listener, active between onResume and onPause, keeps mOrientation_out current so the record
 * stores the angle the device was held at.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Fields carry the imported video's row id, display name and orientation from onActivityResult and
 * the sensor listener into FinishCapture, so they must be set before the copy task finishes.
 */
public class CaptureVideo2 extends BaseActivity_Plain {
    /**
     * Stays null unless the device model matches the listed ones; the notice dialog is built only
     * when it is non-null.
     */
    View layout_2 = null;
    private String myDirectory = "";
    private V1GolfLib application;
    /**
     * Display name of the newest video row; its last four characters (the extension) are dropped
     * to build the SwingID, the thumbnail path and the copy destination.
     */
    private String OG_FileName = null;
    /**
     * Row id of that same video, used for the pre-API-8 thumbnail lookup and for deleting the
     * gallery row after a successful copy.
     */
    private int OG_ID;
    /**
     * Held as a field so onDestroy can dismiss it if the activity is destroyed while the copy is
     * still running.
     */
    private ProgressDialog dialog2;
    /**
     * Set in onActivityResult and reused by FinishCapture.onPostExecute to delete the gallery row.
     */
    private ContentResolver cr;
    SharedPreferences app_preferences;
    SharedPreferences.Editor editor;
    /**
     * Request code matched in onActivityResult; any other code just finishes the activity.
     */
    private static final int VIDEO = 1;
    Intent imageCaptureIntent;
    /**
     * Loaded from the "skiptrim" preference; when true the trim prompt is skipped and the video
     * opens straight in AnalyzeActivity.
     */
    private Boolean skipTrim = false;
    private MyOrientationEventListener mOrientationListener;
    /**
     * Last rounded sensor angle (0, 90, 180 or 270), or -1 before any reading arrives.
     */
    private int mOrientation = -1;
    /**
     * Orientation code saved with the video and passed to AnalyzeActivity; it stays 0 if no sensor
     * reading arrived before the copy finished.
     */
    private int mOrientation_out;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = ((V1GolfLib)this.getApplication());

        // Flurry
       FlurryAgent.onPageView();

        // Root for every path built below; files go under myDirectory +
        // /v1golf/Android/data/<package>/files/.
        myDirectory = application.getStorageDirectory();
        // Created here but only enabled in onResume, so no readings arrive before the activity is
        // resumed.
        mOrientationListener = new MyOrientationEventListener(this);

        // Open Shared Preferences
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = app_preferences.edit();
        // Defaults to true, so the notice keeps appearing until the user ticks the do-not-show
        // box.
        boolean ShowPopUp = app_preferences.getBoolean("CapturePopUp", true);  //TRUE
        skipTrim =  app_preferences.getBoolean("skiptrim", false);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The same model test appears three times in this method, and some models match only at
        // API 8 or lower; changing the device list means changing all three copies, or the dialog
        // and the launch logic will disagree.
        if( Build.MODEL.equals("DROID BIONIC")  ||
             ((Build.MODEL.equals("DROID2 GLOBAL") || Build.MODEL.equals("DROIDPRO") || Build.MODEL.equals("DROIDX") || Build.MODEL.equals("DROID2")) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) ){
            layout_2 = inflater.inflate(R.layout.droidx_popup, (ViewGroup) findViewById(R.id.scrollview));
        }


        // open in AlertDialog
        AlertDialog whatsNew = null;
        if (layout_2 != null)
        {
            // The dialog is not cancelable, so OK is the only way out; its handler both saves the
            // opt-out choice and launches the camera.
            whatsNew = new AlertDialog.Builder(this)
                    .setTitle("Please Note")
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Open the capture screen
                            CheckBox DNSCheck = layout_2.findViewById(R.id.do_not_show);
                            // A ticked box stores CapturePopUp=false, so later launches skip the
                            // dialog and go straight to the camera.
                            Boolean bHide = DNSCheck.isChecked();
                            if( bHide ){
                                editor.putBoolean("CapturePopUp", false);
                                editor.commit();
                            }

                            // Lets launch the video application
                            if( Build.MODEL.equals("DROID BIONIC") || ((Build.MODEL.equals("DROID2 GLOBAL") || Build.MODEL.equals("DROIDPRO") || Build.MODEL.equals("DROIDX") || Build.MODEL.equals("DROID2")) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) ) {
                                // Started without a result, so this activity finishes right away
                                // and nothing is imported by this screen on that path.
                                Intent callCamera = new Intent(Intent.ACTION_VIEW);
                                callCamera.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                callCamera.setComponent(   new ComponentName("com.motorola.Camera", "com.motorola.Camera.Camcorder")     );
                                try{
                                    startActivity(callCamera);
                                    finish();
                                }catch (Exception e) {
                                    // imageCaptureIntent is assigned after the dialog is built but
                                    // before it can be shown, so it is already set when this click
                                    // runs.
                                    startActivityForResult(imageCaptureIntent, VIDEO);
                                }
                            }
                            else
                            {
                                startActivityForResult(imageCaptureIntent, VIDEO);
                            }
                        }
                    })
                    .setView(layout_2).setCancelable(false).create();
        }

        // Let's check if we should show the popup screens
        imageCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The dialog path needs both the stored flag and a matching model; every other case goes
        // to the else branch and launches a camera at once.
        if( ShowPopUp && ( Build.MODEL.equals("DROID BIONIC") || ((Build.MODEL.equals("DROID2 GLOBAL") || Build.MODEL.equals("DROIDPRO") || Build.MODEL.equals("DROIDX") || Build.MODEL.equals("DROID2"))
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) ) ){
            try{
                if (layout_2 != null){
                    whatsNew.show();
                }
            }catch (Exception e){
            }
        }
        else{  //No Popup
            // Lets launch the video application
            if( Build.MODEL.equals("DROID BIONIC")  ||  ((Build.MODEL.equals("DROID2 GLOBAL") || Build.MODEL.equals("DROIDPRO") || Build.MODEL.equals("DROIDX") || Build.MODEL.equals("DROID2")) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) ) {
                Intent callCamera = new Intent(Intent.ACTION_VIEW);
                callCamera.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                callCamera.setComponent(   new ComponentName("com.motorola.Camera", "com.motorola.Camera.Camcorder")     );
                try{
                    // If the Motorola component is missing, this falls back to the standard
                    // capture intent, whose result returns to this activity.
                    startActivity(callCamera);
                    finish();
                }catch (Exception e) {
                    startActivityForResult(imageCaptureIntent, VIDEO);
                }
            }
            else
            {
                // The recording comes back to onActivityResult with request code VIDEO.
                startActivityForResult(imageCaptureIntent, VIDEO);
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Paired with disable in onPause so sensor updates stop while the screen is not in front.
        mOrientationListener.enable();
    }

    @Override
    protected void onPause(){
        super.onPause();
        if (mOrientationListener != null){
            mOrientationListener.disable();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Flurry session is opened here and closed in onStop, matching the activity's visible
        // lifetime.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VIDEO) {
            // A cancelled or failed capture closes the screen without importing anything.
            if (resultCode == RESULT_OK) {
                cr = getContentResolver();
                String moviePath = "";
                // Column order matters: getInt(0) reads _ID and getString(1) reads DISPLAY_NAME.
                final String[] proj = {
                        MediaStore.Video.VideoColumns._ID,      //0
                        MediaStore.Video.VideoColumns.DISPLAY_NAME,      //1  Filename with Ext
                };

                try {
                    Cursor c;
                    // On this one model videos are read from the "phoneStorage" volume;
                    // onPostExecute deletes from the same volume, so both checks must stay in
                    // step.
                    if(Build.MODEL.equals("ADR6300")){
                        Uri contenturi = MediaStore.Video.Media.getContentUri("phoneStorage");
                        c = cr.query(contenturi, proj, null, null, MediaStore.Video.VideoColumns._ID);
                    }
                    else{
                        // Sorted by _ID ascending, which makes the last row the highest id.
                        c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Video.VideoColumns._ID);
                    }

                    // Rows come in _ID order, so the last row is the video just recorded.
                    // An empty result skips the import but still closes the cursor.
                    if (c.moveToLast()) {
                        OG_ID = c.getInt(0);
                        OG_FileName = c.getString(1);
                        Bitmap b = null;

                        try
                        {
                            // From API 8 on the thumbnail is built from the file path; below that,
                            // MediaStore's stored thumbnail for OG_ID is used. A null name skips
                            // the path lookup here and is caught by the check further down.
                            if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) && (OG_FileName != null)  ){
                                moviePath = application.getCaptureDirectory( OG_FileName );  //eg: /mnt/sdcard/v1golf/Android/data/com.v1.v1golf2/files/Captured_20130808_153511_147.3gp
                                if (!moviePath.equals("bumblebee")){
                                    // Running out of memory leaves b null, so the import continues
                                    // without a thumbnail.
                                    try  {b = ThumbnailUtils.createVideoThumbnail(moviePath, MediaStore.Video.Thumbnails.MINI_KIND);   }   catch (OutOfMemoryError x)  {  x.printStackTrace();  }
                                }
                            }
                            else{
                                // On this branch moviePath is still empty; it is filled by the
                                // later getCaptureDirectory call.
                                b = MediaStore.Video.Thumbnails.getThumbnail(cr, OG_ID, MediaStore.Video.Thumbnails.MINI_KIND, null);
                            }

                            // Thumbnail fallback for ADR6300 on Android 2.2 and later
                            if ((b == null) && (Build.MODEL.equals("ADR6300") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ){
                                // Retries with a fixed path built from the display name when the
                                // first attempt gave no bitmap.
                                try  {b = ThumbnailUtils.createVideoThumbnail("/emmc/DCIM/100MEDIA/" + OG_FileName, MediaStore.Video.Thumbnails.MINI_KIND);    }
                                catch (OutOfMemoryError x)  {  x.printStackTrace();  }
                            }

                            if (OG_FileName != null) {
                                // Only the pre-API-8 branch reaches this with an empty path; on
                                // API 8 and later the earlier call already set it.
                                if(moviePath.equals("")){
                                    moviePath = application.getCaptureDirectory( OG_FileName );   //eg: /mnt/sdcard/v1golf/Android/data/com.v1.v1golf2/files/Captured_20130808_153511_147.3gp
                                }

                                if (b != null) {
                                    File file;
                                    try {
                                        // The last four characters of the name are swapped for
                                        // .jpg, e.g. Captured_20130808_153511_147.3gp becomes
                                        // .../files/Captured_20130808_153511_147.jpg;
                                        // onPostExecute stores this same path as Thumb, so both
                                        // expressions must match.
                                        file = new File( myDirectory + "/v1golf/Android/data/" + getPackageName() + "/files/" + OG_FileName.substring(0, (OG_FileName.length() - 4)) + ".jpg");
                                        FileOutputStream thumbnail = new FileOutputStream(file);
                                        b.compress(Bitmap.CompressFormat.JPEG, 75, thumbnail);
                                        thumbnail.close();
                                        // The bitmap is not used after compressing, so its pixel
                                        // memory is released at once.
                                        b.recycle();
                                    } catch (IOException e) {
                                        // A failed thumbnail write is only logged; the video copy
                                        // still starts below.
                                        e.printStackTrace();
                                    }
                                }
                                // Copy from the gallery to our app dir with a .3gp extension
                                new FinishCapture().execute(moviePath,   myDirectory + "/v1golf/Android/data/" + getPackageName() + "/files/" + OG_FileName.substring(0, (OG_FileName.length() - 4)) + ".3gp") ;
                            } else {
                                // Without a display name no destination path can be built, so the
                                // user is told and the screen closes.
                                Toast.makeText(getApplicationContext(), getString(R.string.unable_save), Toast.LENGTH_LONG).show();
                                finish();
                            }

                        }
                        catch (OutOfMemoryError e)
                        {
                            // Running out of memory here skips the copy entirely, and nothing is
                            // shown to the user.
                            e.printStackTrace();
                        }
                    }
                    c.close();
                }

                catch (Exception e1) {
                    // Also reached when the cursor is null (moveToLast throws) or the name is
                    // shorter than four characters (substring throws); the user gets the
                    // unable-save message and the screen closes.
                    e1.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.unable_save), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            else {
                finish();
            }
        } else {
            finish();
        }
    }

    // called to copy/move from the Gallery to our directory
    private class FinishCapture extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is up before copying
            // starts.
            dialog2 = new ProgressDialog(CaptureVideo2.this);
            dialog2.setMessage(getString(R.string.saving_video));
            dialog2.setCancelable(false);
            // A failure to show the dialog is only logged, so the copy still proceeds.
            try {
                dialog2.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // strings[0] is the source path and strings[1] the destination; the result is "" on
            // success and null on any exception, which onPostExecute uses as its success test.
            try {
                FileInputStream fis = new FileInputStream(strings[0]);
                FileOutputStream os = new FileOutputStream(strings[1]);
                // Copies in 32 KB chunks; read returns -1 at end of file, and only the bytesRead
                // count of each chunk is written.
                byte buffer[] = new byte[32 * 1024];

                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                os.flush();
                os.close();
                fis.close();
            }

            catch (Exception e) {
                e.printStackTrace();
                // A failed copy leaves the gallery original and stores nothing.
                return null;
            }

            return "";
        }


        @Override
        protected void onPostExecute(String holder) {
            // Dismissed before any branch below, including the failure branch that finishes the
            // activity.
            if(dialog2 != null && dialog2.isShowing()){
                dialog2.dismiss();
            }
            if (holder == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.unable_save), Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Defaults to false, so the gallery copy is deleted unless the user chose to keep it.
            boolean saveGallery = app_preferences.getBoolean("savegallery", false);  //FALSE
            if( !saveGallery )  {
                // This runs only after a successful copy. The gallery row is deleted from the volume
                // it was read from, unless "savegallery" is set.
                cr.delete(Build.MODEL.equals("ADR6300") ? MediaStore.Video.Media.getContentUri("phoneStorage") : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id=?",  new String[]{Long.toString(OG_ID)}  );
            }

            // Two-letter lower-case language of the default locale, e.g. "en" or "de"; used to
            // rebuild localized resources once the label lookup is done.
            String myLocale =  java.util.Locale.getDefault().getLanguage().substring(0,2).toLowerCase();  //en
            Resources resources;
            Configuration conf = getResources().getConfiguration();

            // The labels are read in English so "Captured" is found whatever language the device
            // uses.
            conf.locale = new Locale("en");
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            resources = new Resources(getAssets(), metrics, conf);
            CharSequence[] myLabels = resources.getStringArray(R.array.labels);
            // Organize stores a 1-based position: if "Captured" is the third entry (index 2),
            // theLabel becomes 3; it stays 0 when no entry matches.
            int theLabel = 0;
            for (int i = 0;  i<= myLabels.length -1;  i++ ){
                if ( myLabels[i].equals("Captured")){
                    theLabel = i + 1;
                    break;
                }
            }

            // Get Localized Resources (do after we check the label)
            conf = getResources().getConfiguration();
            // Switches the configuration back to the device language after the English-only
            // lookup.
            conf.locale = new Locale(myLocale);
            metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            resources = new Resources(getAssets(), metrics, conf);

            Date currentTime = new Date();
            ContentValues initialValues = new ContentValues();
            // SwingID is the display name without its extension; Path adds .3gp, matching the file
            // FinishCapture just wrote.
            initialValues.put("SwingID", OG_FileName.substring(0, (OG_FileName.length() - 4)));  //eg: Captured_20140601_190829_248
            initialValues.put("Path",  OG_FileName.substring(0, (OG_FileName.length() - 4)) + ".3gp"    );  //eg: Captured_20140602_141042_750.3gp
            initialValues.put("Description", getString(R.string.captured_video));
            initialValues.put("StatusID", "0");
            // Stored in whole seconds: 1,400,000,000,500 ms becomes 1,400,000,000 s, with the
            // remainder dropped.
            initialValues.put("Date", TimeUnit.SECONDS.convert(currentTime.getTime(), TimeUnit.MILLISECONDS));
            initialValues.put( "AcademyID", getString(R.string.default_academy)    );
            initialValues.put( "Thumb",  myDirectory + "/v1golf/Android/data/" + getPackageName() + "/files/" + OG_FileName.substring(0, (OG_FileName.length() - 4))+ ".jpg"   );
            initialValues.put( "DeleteFlag",false);
            initialValues.put( "Organize",theLabel  );
            initialValues.put("SwingType",2);
            initialValues.put( "AccountID", "0");
            initialValues.put( "AccountID_ISA", "0");
            initialValues.put( "Downloaded_Flag",1);
            // Whatever the listener last computed when the copy finished, or 0 if it never ran.
            initialValues.put( "Orientation",mOrientation_out );
            initialValues.put( "StoreID",0 );

            // If either preference is still at its "0" default, the video is stored with StudentID
            // "0" and InstructorName "1"; otherwise the logged-in user's id and name and the
            // current student are attached.
            if (  app_preferences.getString("currentStudent_StudentID", "0").equals("0")  ||  app_preferences.getString("LoggedInUser_ISA", "0").equals("0")  ){
                initialValues.put( "StudentID", "0");
                initialValues.put( "InstructorName", "1");
            }
            else
            {
                initialValues.put("InstructorID", app_preferences.getString("LoggedInUser_ISA", "0")   );
                initialValues.put( "StudentID", app_preferences.getString("currentStudent_StudentID", "0")   );
                initialValues.put( "InstructorName", app_preferences.getString("FullName", "")   );
            }       

            // The provider authority is built from the package name, so the same code works under
            // any package that hosts this library.
            getContentResolver().insert(
                    Uri.parse("content://" + getPackageName() + ".library.db/create_video"),
                    initialValues
            );

            // With skipTrim set, the whole clip goes to AnalyzeActivity with a 0 to 1000 trim
            // window and this screen closes.
            if (skipTrim){
                Intent trim_intent = new Intent(CaptureVideo2.this, com.v1.v1golf2.library.AnalyzeActivity.class);
                trim_intent.putExtra("Encoded_Path", OG_FileName.substring(0, (OG_FileName.length() - 4)) + ".3gp");
                trim_intent.putExtra("Trim_Start", 0.0f);
                trim_intent.putExtra("Trim_Finish", 1000f);  //HUGE
                trim_intent.putExtra("TrimFlag",  2);
                trim_intent.putExtra("TrimOrientation",   mOrientation_out );
                trim_intent.putExtra("swing_type", 2);
                trim_intent.putExtra("desc",  getString(R.string.captured_video)  );
                startActivity(trim_intent);
                finish();  //Kill the CaptureVideo Activity
            }
            else
            {
                // Three choices: trim now, trim later (just close), or record another video.
                final AlertDialog.Builder builder = new AlertDialog.Builder(CaptureVideo2.this);
                builder.setMessage(getString(R.string.trim_header))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.trim_now), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A "newTrim" value of "2" opens AnalyzeActivity with TrimFlag 1;
                                // any other value opens TrimVideo and marks the launch as coming
                                // from capture.
                                if (!app_preferences.getString("newTrim", "0").equals("2")) {
                                    Intent e = new Intent(CaptureVideo2.this, com.v1.v1golf2.library.TrimVideo.class);
                                    e.putExtra("Encoded_Path", OG_FileName.substring(0, (OG_FileName.length() - 4)) + ".3gp");
                                    e.putExtra("swing_type", 2);
                                    e.putExtra("desc", getString(R.string.captured_video));  //Captured Video Text
                                    e.putExtra("fromCapture", true);
                                    startActivity(e);
                                    finish();  //Kill the CaptureVideo Activity
                                } else { //Launch Analyze Activity (for non-trim user)
                                    Intent e = new Intent(CaptureVideo2.this, com.v1.v1golf2.library.AnalyzeActivity.class);
                                    e.putExtra("Encoded_Path", OG_FileName.substring(0, (OG_FileName.length() - 4)) + ".3gp");
                                    e.putExtra("swing_type", 2);
                                    e.putExtra("TrimFlag", 1);
                                    e.putExtra("desc", getString(R.string.captured_video));  //Captured Video Text
                                    startActivity(e);
                                }
                            }
                        })

                        .setNeutralButton(getString(R.string.trim_later), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();                           //Kill Activity
                            }
                        })

                        .setNegativeButton(getString(R.string.trim_record_another), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Starting a fresh instance runs onCreate again, which launches
                                // the camera for the next recording.
                                Intent e = new Intent(CaptureVideo2.this, com.v1.v1golf2.library.CaptureVideo2.class);
                                startActivity(e);
                                finish();   // Kill Activity
                            }
                        });

                AlertDialog alert = builder.create();
                if (!CaptureVideo2.this.isFinishing()) {  // Only open popup if this screen is active.
                    alert.show();
                }
            }
        }
    }


    @Override
    protected void onDestroy() {

        // Dismissing here keeps the progress dialog's window from outliving the activity it
        // belongs to.
        if ( dialog2 != null )  { if( dialog2.isShowing() )  {  dialog2.dismiss();  }  }
        System.gc();
        super.onDestroy();
    }

    // Rounds the phone orientation to the nearest multiple of 90 degrees
    public static int roundOrientation(int orientation){
        // Integer division does the rounding: 130 gives 175 / 90 = 1, so 90; 350 gives 395 / 90 =
        // 4, so 360, and % 360 turns that into 0. Inputs 0 to 359 from the listener therefore
        // yield only 0, 90, 180 or 270.
        return ((orientation + 45) / 90 * 90) % 360;
    }

    /**
     * Reports the screen's unrotated shape, not the current rotation: width and height are swapped
     * for 90 and 270 so they describe the screen at ROTATION_0. Then 0 means wider than tall and
     * 90 means taller or square. Example: a 480x800 screen turned to ROTATION_90 reports 800x480,
     * swapped back to 480x800, so the result is 90.
     */
    @SuppressWarnings("deprecation")
    public static int getDisplayRotation(Activity activity){
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation;
        // Below API 8 only the deprecated getOrientation is available; both calls return a
        // Surface.ROTATION_* value for the switch below.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
            rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
        }
        else{
            rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        }
        int width = 0;
        int height = 0;

        switch (rotation) {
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

        // An unknown rotation leaves both sizes at 0, and equal sizes also fall through to 90.
        if(width > height){
            return 0;
        }
        else{
            return 90;
        }
    }

    // OrientationListener is enabled in onResume and disabled in onPause.
    private class MyOrientationEventListener extends OrientationEventListener {
        public MyOrientationEventListener(Context context) {
            super(context);
        }
        @Override
        public void onOrientationChanged(int orientation) {
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN){
                return;
            }

            // Only updated on a known angle, so tilting the phone flat keeps the last real value.
            mOrientation = roundOrientation(orientation);
            int mOrientation_Holder = mOrientation;

            // OK, now we have the device orientation relative to the front of the camera
            //  Account for the default device rotation
            int defaultOrient = getDisplayRotation(CaptureVideo2.this);

            // Taller-than-wide screens map 270 to 0, 0 to 1, 180 to 2 and 90 to 4.
            if(defaultOrient == 90){
                if (mOrientation_Holder == 0){
                    mOrientation_out = 1;
                }
                else if (mOrientation_Holder == 90){
                    mOrientation_out = 4;
                }
                else if (mOrientation_Holder == 180){
                    mOrientation_out = 2;
                }
                else if (mOrientation_Holder == 270){
                    mOrientation_out = 0;
                }
            }
            else{
                // Wider-than-tall screens use the same codes one quarter turn later: each angle
                // gets the code the other table gives for that angle minus 90, e.g. 90 here gives
                // 1, as 0 does above, and 0 gives 0, as 270 does above.
                if (mOrientation_Holder == 0)
                {
                    mOrientation_out = 0;
                }
                else if (mOrientation_Holder == 90)
                {
                    mOrientation_out = 1;
                }
                else if (mOrientation_Holder == 180)
                {
                    mOrientation_out = 4;
                }
                else if (mOrientation_Holder == 270)
                {
                    mOrientation_out = 2;
                }

            }
        }
    }
}
