/*
 * Shows the store catalogue as a list split into sections, read from the app's content provider,
 * and refreshes it from the server and from Google Play billing. When the store table is empty,
 * onCreate or onResume starts SelectDataTask; it rebuilds the store in the background and then
 * sets up IabHelper, whose setup callback asks for inventory. mGotInventoryListener writes each
 * product's title, price, description and owned flag back through the provider, reports owned
 * items with StorePurchase, clears the progress UI and restarts loader 0, which feeds
 * EfficientAdapter. Taps go to the host activity through OnStoreItemSelectedListener, which
 * onAttach requires; the static me and SelectDataTask fields and dialogFlag are shared state.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.v1.v1golf2.library.util.IabHelper;
import com.v1.v1golf2.library.util.IabResult;
import com.v1.v1golf2.library.util.Inventory;
import com.v1.v1golf2.library.util.SkuDetails;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class StoreListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    EfficientAdapter mAdapter;
    /**
     * Set in onCreate. EfficientAdapter is a static nested class and uses this reference to look
     * up section header strings, so it is read whenever a row starts a section.
     */
    static StoreListFragment me;
    SharedPreferences app_preferences;
    SharedPreferences.Editor editor;
    FragmentManager fm;
    String mCurFilter;
    Boolean mDualPane;
    Boolean storeChanged;
    private V1GolfLib application;
    private OnStoreItemSelectedListener itemSelectedListener;
    SwipeRefreshLayout pullToRefreshView;
    private ProgressDialog myProgressDialog;
    private FrameLayout viewer = null;
    /**
     * Read by onPreExecute to decide whether to show the blocking progress dialog, and set back to
     * false there, so every caller sets it just before execute. The pull-to-refresh path passes
     * false because the swipe spinner already shows progress.
     */
    Boolean dialogFlag = true;
    /**
     * True from onCreate until the first onResume, so that resume skips the empty-table check
     * onCreate has just made.
     */
    private Boolean createFlag = false;

    // Needed for in app purchase
    IabHelper mHelper;

    /**
     * Holds the most recently started task. It is static, so onStop and the dialog's cancel
     * listener always cancel the latest task, even one started by another instance.
     */
    static SelectDataTask SelectDataTask;

    /**
     * Lowered by CreateThumbnail after each download; its onPostExecute restarts the loader only
     * when this reads zero.
     */
    static int myCounter = 0;
    public interface OnStoreItemSelectedListener {
        public void onStoreItemSelected(String StoreID,boolean myBoolean,String itemType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        createFlag = true;

        application = ((V1GolfLib) getActivity().getApplication());
        // Called for its side effects: it picks the storage root and creates its folders.
        application.getStorageDirectory();

        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();

        storeChanged = app_preferences.getBoolean("storeChanged", true);
        // loadInBackground is called directly, so this query runs on the calling thread and not
        // through LoaderManager. Only the row count is needed, so the cursor is closed at once.
        Cursor mSwingsCursor = new CursorLoader(getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_all_store"), null, null, null, null).loadInBackground();
        int cursorCount = 0;
        if (mSwingsCursor != null) {
            cursorCount = mSwingsCursor.getCount();
            mSwingsCursor.close();
        }

        // A count of zero is taken to mean the store has not been built, so a full rebuild runs
        // with the dialog. Otherwise the first onResume only restarts the loader.
        if (cursorCount == 0) {

            SelectDataTask = new SelectDataTask();
            try {
                dialogFlag = true;
                // A new task object is made for each run because an AsyncTask can be executed only
                // once; any exception from execute is ignored.
                SelectDataTask.execute();
            } catch (Exception ignored) {}
        }
        // The fragment is retained, so across rotation its fields (mHelper, the task, the adapter)
        // survive and onCreate is not run again.
        setRetainInstance(true);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing helper. Setting it to null lets onPostExecute see that no helper is
        // left to dispose.
        if (mHelper != null) mHelper.dispose();

        mHelper = null;
    }
    /**
     * Re-reads the store table without going to the network.
     */
    public void refreshLoader() {
        getLoaderManager().restartLoader(0,null,this);
    }
    /**
     * Full rebuild with the blocking dialog, the same path as an empty table on create.
     */
    public void refreshMe() {

        Log.d("V1","in store refresh me");

        SelectDataTask = new SelectDataTask();
        try {
            dialogFlag = true;
            SelectDataTask.execute();
        } catch (Exception e) {
        }

    }
    @Override
    public void onStop () {
        super.onStop();
        // Cancelling sends the task to onCancelled instead of onPostExecute, so the dialog and
        // spinner are cleared and no billing setup starts.
        if (null!= SelectDataTask)
            SelectDataTask.cancel(true);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        viewer = (FrameLayout)inflater.inflate(R.layout.list_view3, container, false);

        return viewer;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The refresh layout is looked up in the activity's view tree, not in viewer, so the host
        // layout must contain it. A swipe reruns the rebuild without the dialog.
        pullToRefreshView = getActivity().findViewById(R.id.pull_to_refresh_listview);
        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                SelectDataTask = new SelectDataTask();
                try {
                    dialogFlag = false;
                    SelectDataTask.execute();
                } catch (Exception e) {
                }

            }
        });

        Fragment previewFragment = getFragmentManager().findFragmentById(R.id.store_preview_fragment);
        // Dual pane only when the preview fragment is declared in this layout; only then does the
        // list keep a checked row.
        mDualPane = previewFragment != null && previewFragment.isInLayout();

        // Only dual lesson choice mode
        if (mDualPane) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        // Starts with a null cursor; onLoadFinished supplies the data.
        mAdapter = new EfficientAdapter(getActivity(), null, android.widget.SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setListAdapter(mAdapter);
        getListView().setItemChecked(1, true);

        registerForContextMenu(getListView());

        // initLoader reuses an existing loader 0 if there is one; the other paths call
        // restartLoader to force a new query.
        getLoaderManager().initLoader(0, null, this);

    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only reports taps when the cursor has rows.
        if (mAdapter.getCursor().getCount() > 0) {
            // Reads the tapped row.
            mAdapter.getCursor().moveToPosition(position);
            // PurchasedFlag 1 means owned, and the listener gets true. Any other value, including
            // 2 for a pending purchase, gets false and leaves the row checked. For example, a row
            // with StoreID "7", flag 0 and ItemType "1" sends ("7", false, "1").
            if (mAdapter.getCursor().getInt(mAdapter.getCursor().getColumnIndexOrThrow("PurchasedFlag")) != 1) {
                itemSelectedListener.onStoreItemSelected(mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("StoreID")),false,mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("ItemType")));
                getListView().setItemChecked(position,true);
            } else {
                itemSelectedListener.onStoreItemSelected(mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("StoreID")),true,mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("ItemType")));
            }
        }
    }
    @Override
    public void onResume () {
        super.onResume();
        // A later resume, possibly after onStop cancelled a rebuild, so the empty-table check is
        // made again.
        if (!createFlag) {
            Cursor mSwingsCursor = new CursorLoader(getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_all_store"), null, null, null, null).loadInBackground();
            int cursorCount = 0;
            if (mSwingsCursor != null) {
                cursorCount = mSwingsCursor.getCount();
                mSwingsCursor.close();
            }

            if (cursorCount == 0) {
                SelectDataTask = new SelectDataTask();
                try {
                    dialogFlag = true;
                    SelectDataTask.execute();
                } catch (Exception e) {
                }
            } else {
                try {
                    // A populated table only needs a fresh query; exceptions from restartLoader
                    // are ignored.
                    getLoaderManager().restartLoader(0, null, this);
                } catch (Exception e) {
                    // Just catch, do nothing
                }
            }
        } else {
            try {
                // First resume after onCreate. onCreate has already started any rebuild that is
                // needed, so only the list is reloaded.
                getLoaderManager().restartLoader(0, null, this);
            } catch (Exception e) {
                // Just catch, do nothing
            }
        }
        // Cleared so that every later resume takes the first branch.
        createFlag = false;

    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_all_store/"), null, null, null, null);
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            Log.d("V1","store load is finished");
            // swapCursor leaves the old cursor for the loader to close, and the adapter's override
            // also resets its section cache.
            mAdapter.swapCursor(data);

            LinearLayout mProgress = viewer.findViewById(R.id.progressContainer);
            RelativeLayout mList = viewer.findViewById(R.id.tab_layout);

            // The progress container is hidden and the list shown on every load, including an
            // empty one.
            mProgress.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);

    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference because the loader is about to close this cursor.
        mAdapter.swapCursor(null);

    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {

            itemSelectedListener = (OnStoreItemSelectedListener) activity;

        } catch (ClassCastException e) {

            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnStoreItemSelectedListener");

        }
    }

    /**
     * Caches a row's child views so that rebinding a recycled row needs no findViewById.
     */
    static class ViewHolder {
        ImageView icon;
        TextView separator;
        TextView text;
        TextView text2;

    }
    /**
     * Binds store rows. A row shows a header when its ItemType starts a new section, and
     * mCellStates stores that decision per position.
     */
    private static class EfficientAdapter extends CursorAdapter {

        private final LayoutInflater mInflater;
        /**
         * One slot per cursor row, indexed by position; 0 (STATE_UNKNOWN, the default of a new
         * array) means not yet computed.
         */
        private int[] mCellStates;
        /**
         * ItemType of the last row whose section state was computed. An uncached row is sectioned
         * when its type differs from this value, so the result depends on the order in which
         * uncached rows are first bound.
         */
        private String typeBuffer;

        private static final int STATE_UNKNOWN = 0;
        private static final int STATE_SECTIONED_CELL = 1;
        private static final int STATE_REGULAR_CELL = 2;


        public EfficientAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);

            mInflater = LayoutInflater.from(context);
            mCellStates = c == null ? null : new int[c.getCount()];

        }
        @Override
        public Cursor swapCursor(Cursor cursor) {
            // A new cursor may differ in count and order, so a new zeroed array forces every row
            // to be computed again.
            mCellStates = cursor == null ? null : new int[cursor.getCount()];
            return super.swapCursor(cursor);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            //  Cell States are uninitialized, create a vector cache to store cell states. If the
            //  cursor is null (like when it is restarting), there's no cursor position to hold onto.

            if (mCellStates == null) {
                mCellStates = cursor == null ? null : new int[cursor.getCount()];
            }

            ViewHolder viewCache = (ViewHolder) view.getTag();

            // getColumnIndex returns -1 for a missing column, and the reads below would then
            // throw, so the provider must return all five columns.
            int colIndexTitle = cursor.getColumnIndex("Title");
            int colIndexPrice = cursor.getColumnIndex("Price");
            int colIndexPurchased = cursor.getColumnIndex("PurchasedFlag");
            int colIndexStoreID = cursor.getColumnIndex("StoreID");
            int colIndexItemType = cursor.getColumnIndex("ItemType");

            String _title = cursor.getString(colIndexTitle);
            String _price = cursor.getString(colIndexPrice);
            int _purchase = cursor.getInt(colIndexPurchased);
            int _storeID = cursor.getInt(colIndexStoreID);
            String _itemType = cursor.getString(colIndexItemType);


            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(false).build();
            // Each row's icon is named after its numeric StoreID. It is cached on disk but not in
            // memory.
            ImageLoader.getInstance().displayImage("https://s3.amazonaws.com/shop-images/" + _storeID + ".jpg", viewCache.icon,options);

            boolean needSeparator = false;

            // Decide whether this row starts a new item type section.
            final int position = cursor.getPosition();
            // Any exception here, such as a null mCellStates, a position past the array, or a null
            // ItemType, leaves needSeparator false, so the row is drawn without a header.
            try {
                // A cached state skips the comparison; STATE_UNKNOWN falls through to default and
                // computes it.
                switch (mCellStates[position]) {
                    case STATE_SECTIONED_CELL:
                        needSeparator = true;
                        break;

                    case STATE_REGULAR_CELL:
                        needSeparator = false;
                        break;
                    default:
                        // Example: rows with ItemType 0, 0, 1 bound in order. Position 0 is
                        // sectioned and the buffer becomes "0"; position 1 matches and is regular;
                        // position 2 differs ("1") and is sectioned.
                        if (position == 0) {
                            needSeparator = true;
                            typeBuffer = _itemType;

                        } else {
                            // The cursor is moved back and then returned to position, so it is
                            // left where the adapter placed it.
                            cursor.moveToPosition(position - 1);
                            if (!_itemType.equals(typeBuffer)) {
                                needSeparator = true;
                            }
                            cursor.moveToPosition(position);
                        }

                        if (needSeparator) {
                            mCellStates[position] = STATE_SECTIONED_CELL;
                        } else {
                            mCellStates[position] = STATE_REGULAR_CELL;
                        }
                        typeBuffer = _itemType;
                }
            } catch (Exception e) {
                // Just catch, do nothing.
            }
            if (needSeparator) {
                // Only ItemType codes "0", "1" and "2" have header strings; any other type starts
                // a section with no visible header.
                if (_itemType.equals("0")){
                    viewCache.separator.setText(me.getString(R.string.header_model_content));
                    viewCache.separator.setVisibility(View.VISIBLE);
                } else if (_itemType.equals("1")){
                    viewCache.separator.setText(me.getString(R.string.header_drill_content));
                    viewCache.separator.setVisibility(View.VISIBLE);
                } else  if (_itemType.equals("2")){
                    viewCache.separator.setText(me.getString(R.string.header_hard_goods));
                    viewCache.separator.setVisibility(View.VISIBLE);
                } else {
                    viewCache.separator.setVisibility(View.GONE);
                }
            } else {
                viewCache.separator.setVisibility(View.GONE);
            }

            viewCache.text.setText(_title);
            // Flag 1 shows purchased and 2 shows pending; any other value shows the price.
            // Example: "4.99" becomes "$4.99USD", and "$4.99" becomes "$4.99USD" without a second
            // dollar sign.
            if (_purchase == 1)
                viewCache.text2.setText(context.getString(R.string.purchased));
            else if (_purchase == 2)
                viewCache.text2.setText(context.getString(R.string.purchase_pending));
            else {
                if (_price.contains("$"))
                    viewCache.text2.setText(_price + "USD");
                else
                    viewCache.text2.setText("$" + _price + "USD");
            }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates the row, stores its views in the tag for bindView, and binds it at once.
            final View view = mInflater.inflate(R.layout.locker_item_old, parent, false);
            ViewHolder viewCache = new ViewHolder();

            viewCache.separator = (TextView) view.findViewById(R.id.separator);
            viewCache.icon = (ImageView) view.findViewById(R.id.icon2);
            viewCache.text = (TextView) view.findViewById(R.id.firstLine);
            viewCache.text2 = (TextView) view.findViewById(R.id.secondLine);

            view.setTag(viewCache);
            bindView(view, context, cursor);
            return view;

        }

    }

    /**
     * An inner class so that it can use the fragment's preferences, application, dialog and views.
     */
    private class SelectDataTask extends AsyncTask<String, Void, String> {

        // Before running code in separate thread
        @Override
        protected void onPreExecute() {
            // The dialog cannot be dismissed by touching outside it. Cancelling it with back
            // dismisses it and cancels the task held in the static field.
            if (dialogFlag) {
                myProgressDialog = new ProgressDialog(getActivity());
                myProgressDialog.setMessage(getString(R.string.Store1));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCanceledOnTouchOutside(false);
                myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {

                        if (myProgressDialog != null && myProgressDialog.isShowing()) {
                            myProgressDialog.dismiss();
                        }
                        SelectDataTask.cancel(true);

                    }
                });
                try {
                    myProgressDialog.show();
                } catch (Exception ignored) {}
            }
            // Reset so that the next run shows no dialog unless its caller sets the flag again.
            dialogFlag = false;

        }
        // The code to be executed in a background thread.
        @Override
        protected String doInBackground(String... args) {

            // storeHash is zeroed and committed synchronously on this background thread before
            // buildStore runs.
            editor.putInt("storeHash", 0);
            editor.commit();
            application.buildStore();

            return "";
        }
        // Cancelled when the screen stops: the dialog and the spinner go.
        @Override
        protected void onCancelled() {
            if (myProgressDialog != null && myProgressDialog.isShowing())
                myProgressDialog.dismiss();
            pullToRefreshView.setRefreshing(false);
        }
        // After executing the code in the thread
        @Override
        protected void onPostExecute(String result) {

            // Google Play In App

            String base64EncodedPublicKey = getString(R.string.inappkey);

            // Create the helper, passing it our context and the public key to verify signatures with
            Log.d("V1", "Creating IAB helper in StoreListFragment.");
            if (mHelper != null) mHelper.dispose();
            mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            Log.d("V1", "Starting setup.");
            // Setup is asynchronous. Both the failure path and a thrown query exception are sent
            // to mGotInventoryListener, so the dialog and spinner are cleared in every case.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d("V1", "Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem: the inventory listener releases the screen.
                        mGotInventoryListener.onQueryInventoryFinished(result, null);
                        return;
                    }

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    try {
                        // Asks for details on every product ID in googlePlayIDs as well as owned
                        // purchases.
                        mHelper.queryInventoryAsync(true, application.googlePlayIDs, mGotInventoryListener);
                    } catch (Exception e) {
                        mGotInventoryListener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, e.toString()), null);
                    }
                }
            });

        }

    }

    /**
     * Merges Play inventory into the store table. For each product that has details, the row keyed
     * by product ID gets Play's description, price and title; an owned product also gets
     * PurchasedFlag 1 and is reported to the server.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("V1", "StoreList - Query inventory finished.");

            // Is it a failure? Then nothing is read, but the screen is released.
            if (result.isFailure()) {
                // On failure no row is updated and the loader is not restarted, so the list keeps
                // its current cursor.
                if (myProgressDialog != null && myProgressDialog.isShowing())
                    myProgressDialog.dismiss();
                pullToRefreshView.setRefreshing(false);
                return;
            }

            for (String thisProduct : application.googlePlayIDs) {
                SkuDetails tester = inventory.getSkuDetails(thisProduct);

                // IDs that Play returns no details for are skipped, and their rows keep their
                // existing values.
                if (tester != null) {

                    Log.d("V1", "StoreList - Description=" + tester.getDescription());
                    Log.d("V1", "StoreList - Price=" + tester.getPrice());
                    Log.d("V1", "StoreList - Title=" + tester.getTitle());
                    Log.d("V1", "StoreList - Purchased=" + inventory.getPurchase(thisProduct));

                    ContentValues args2 = new ContentValues();
                    // PurchasedFlag is put only for owned products; for the others these values
                    // carry no flag.
                    if (inventory.getPurchase(thisProduct) != null) {
                        args2.put("PurchasedFlag", 1);

                        // Synchronous lookup of the StoreID for this product ID, on the thread
                        // that delivers this callback.
                        Cursor mStoreCursor = new CursorLoader(getActivity(), Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_store_productid/"+thisProduct), null, null, null, null).loadInBackground();
                        if ((mStoreCursor != null) && (mStoreCursor.getCount() > 0)) {
                            String storeID = mStoreCursor.getString(mStoreCursor.getColumnIndexOrThrow("StoreID"));
                            Log.d("V1", "StoreList - StoreID=" + storeID);

                            // The logged-in account is read from preferences, with "0" as the
                            // default, and mode "1" reports a paid purchase.
                            String Login_String2 = app_preferences.getString("LoggedInUser_ISA","0");
                            try {
                                new StorePurchase().execute("1",Login_String2,storeID);
                            } catch (Exception ignored) {}

                        }
                        mStoreCursor.close();
                    }
                    args2.put("Description", tester.getDescription());
                    args2.put("Price", tester.getPrice());
                    args2.put("Title", tester.getTitle());
                    // Skipped when the fragment is detached, because there is then no activity to
                    // reach the content resolver.
                    if (getActivity() != null)
                        getActivity().getContentResolver().update(Uri.parse("content://"+getActivity().getPackageName()+".library.db/update_store_productid/" + thisProduct), args2, null, null);

                }
            }
            if (myProgressDialog != null && myProgressDialog.isShowing()) {
                try {
                    myProgressDialog.dismiss();
                } catch (Exception ignored) {}
            }

            try {
                // Orientation goes back to following the sensor.
                if (getActivity() != null)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                pullToRefreshView.setRefreshing(false);
                // Re-queries so that the list shows the merged titles, prices and flags. Failures
                // here, such as after detach, are ignored.
                getLoaderManager().restartLoader(0,null,StoreListFragment.this);
            }
            catch (Exception ignored) {}
        }
    };
    /**
     * Fire-and-forget server call. Its arguments are the mode, the account and the StoreID; mode
     * "0" sends a delete, "1" sends paid, and "2" sends neither.
     */
    private class StorePurchase extends AsyncTask<String, Integer, Long> {

        // After executing the code in the thread
        @Override
        protected void onPostExecute(Long result) {

        }

        // The code to be executed in a background thread.
        @Override
        protected Long doInBackground(String... strings) {

            try {

                URL url = null;
                if (strings[0].equals("0")) {
                    // Delete purchase
                    url = new URL("https://secure.shop-service.example/android/store_purchase.asp?Delete=1&PurchaseAccount="+strings[1]+"&StoreID="+strings[2]);
                } else if (strings[0].equals("1")) {
                    // Add purchase
                    url = new URL("https://secure.shop-service.example/android/store_purchase.asp?Paid=1&PurchaseAccount="+strings[1]+"&StoreID="+strings[2]);
                } else if (strings[0].equals("2")) {
                    url = new URL("https://secure.shop-service.example/android/store_purchase.asp?PurchaseAccount="+strings[1]+"&StoreID="+strings[2]);
                }
                Log.d("V1", "hitting this URL="+url.toString());

                if (url != null) {

                    // Opening the input stream sends the request; the body is never read. The
                    // 3-second connect and read timeouts bound the wait, errors are printed and
                    // ignored, and the result is always null.
                    URLConnection ucon = url.openConnection();
                    ucon.setConnectTimeout(3000);
                    ucon.setReadTimeout(3000);
                    InputStream is = ucon.getInputStream();

                    // Clean up, just close the connection
                    is.close();

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }
    }
    /**
     * Its arguments are a file path and a StoreID. It downloads that store image, writes it as a
     * JPEG at quality 100 to the path, and lowers myCounter.
     */
    private class CreateThumbnail extends AsyncTask<String, Integer, String> {

        // After executing the code in the thread
        @Override
        protected void onPostExecute(String result) {

            // The loader is reloaded only once the counter reads zero.
            if (myCounter == 0)
                try {
                    getLoaderManager().restartLoader(0,null,StoreListFragment.this);
                }
                catch (Exception e) {
                    // Just catch, do nothing
                }

        }

        // The code to be executed in a background thread.
        @Override
        protected String doInBackground(String... strings) {

            // Without a connection nothing is downloaded and myCounter is not lowered.
            if (hasActiveInternetConnection(getActivity())) {

                String image_URL = "https://s3.amazonaws.com/shop-images/" + strings[1] + ".jpg";

                // Download Image from URL
                if (image_URL != null) {
                    Bitmap bitmap = null;
                    URL urlz = null;
                    try {
                        urlz = new URL(image_URL);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 1 decodes at full resolution.
                        options.inSampleSize = 1;
                        options.inPurgeable = true;
                        bitmap = BitmapFactory.decodeStream(urlz.openStream(),null,options);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG,100,new FileOutputStream(new File(strings[0])));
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

                myCounter--;

            }
            // The path is returned whether or not the file was written.
            return strings[0];
        }
    }

}
