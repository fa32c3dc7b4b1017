/*
 * Shows the comment thread and star rating for one swing in the feed: it downloads the replies as
 * JSON, posts new comments and sends a changed rating when the fragment pauses. newInstance packs
 * the arguments that onCreate reads back, and onAttach stores the activity that onCreateView later
 * uses for preferences, the layout manager and the adapter. onCreateView starts RetrieveComments,
 * which appends to theComments, the list shared with CommentAdapter. The send button starts
 * PostComment, which on success has the adapter clear its comments and runs RetrieveComments again
 * with scrolling to the end. onPause compares the bar's rating with the last known value and
 * starts PostRating only when it changed.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment_Comments extends BaseFragment {
	
	protected LayoutManagerType mCurrentLayoutManagerType;
	protected RecyclerView.LayoutManager mLayoutManager;
	RecyclerView mRecyclerView;
	RatingBar mRatingBar;
	EditText mCommentText;
	CommentAdapter mAdapter;
	String swingid;
	String likes;
	Activity mActivity;
	/**
	 * Position of this swing in the FeedActivity adapter, passed to updateRating and
	 * updateCommentSummary so the feed row matches changes made here.
	 */
	int commentNumber;
	/**
	 * Last rating known for this swing: it starts from the arguments and is replaced in onPause,
	 * so each change is sent once.
	 */
	int rating;
	ImageButton sendButton;
	/**
	 * Shared with CommentAdapter; RetrieveComments.onPostExecute appends to it on the UI thread,
	 * then notifies the adapter.
	 */
	List<Comment> theComments;
	SharedPreferences app_preferences;
	/**
	 * Blocks a second send while one is in flight; the click handler sets it and
	 * PostComment.onPostExecute clears it.
	 */
	boolean posting = false;
		
    /**
     * The keys used here must match those read in onCreate; the bundle keeps the values when the
     * fragment is recreated.
     */
    public static FeedFragment_Comments newInstance(String swingid, String likes, int commentNumber, int rating) {
    	FeedFragment_Comments fragment = new FeedFragment_Comments();
        Bundle args = new Bundle();
        args.putString("swingid", swingid);
        args.putString("likes", likes);
        args.putInt("commentNumber", commentNumber);
        args.putInt("rating", rating);
        
        fragment.setArguments(args);
        return fragment;
    }

	public FeedFragment_Comments() {
	}  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    if (getArguments() != null) {
	        swingid = getArguments().getString("swingid");
	        likes = getArguments().getString("likes");
	        commentNumber = getArguments().getInt("commentNumber");
	        rating = getArguments().getInt("rating");
	    }
	    // The instance survives configuration changes, so fields such as rating and posting keep
	    // their values while onCreateView builds new views.
	    setRetainInstance(true);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // Math.round rounds half up, so a bar value of 3.5 gives 4.
	    int theRating = Math.round(mRatingBar.getRating());
	    
	    // If the arguments gave 3 and the user picks 4, the feed row is updated and 4 is posted; a
	    // later pause with no change posts nothing.
	    if(theRating != rating) {
	    	if(((FeedActivity)getActivity()).adapter != null)
	    		((FeedActivity)getActivity()).adapter.updateRating(commentNumber, "" + theRating);
	    	
	    	PostRating postedRating = new PostRating();
	    	
	    	try{
	    		// From Honeycomb on, plain execute runs tasks one after another on a single
	    		// thread; the thread pool lets this post run alongside the other tasks.
	    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	    			postedRating.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, swingid, ""+theRating);
	    		}
	    		else
	    			postedRating.execute(swingid, ""+theRating);
	    	}
	    	catch(Exception e) {}
	    	// Updated even if starting the task threw, because the catch is empty.
	    	rating = theRating;
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View viewer = inflater.inflate(R.layout.feed_fragment_comments2, container, false);
		mRecyclerView = (RecyclerView) viewer.findViewById(R.id.my_recycler_view);
		mCommentText = (EditText) viewer.findViewById(R.id.commenttext);
		mRatingBar = (RatingBar) viewer.findViewById(R.id.ratingbar);
		
		// A rating of 0 counts as unrated, and the bar keeps its layout default.
		if(rating > 0)
			mRatingBar.setRating(rating);
				
		app_preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		
		// Each new view gets an empty list, which the fetch started below refills.
		theComments = new ArrayList<Comment>();
		
		TextView theLikes = (TextView) viewer.findViewById(R.id.like_box);
		theLikes.setText("Likes: " + likes);

		ImageButton backButton = (ImageButton) viewer.findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        getActivity().onBackPressed();
		    }
		});
		
		sendButton = (ImageButton) viewer.findViewById(R.id.send);
		sendButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(final View v) {
		        Log.d("V1", "posting comment");
		        
		        // Click handlers run on the main thread, so this check and set cannot interleave
		        // with another click.
		        if(!posting)
		        	posting = true;
		        else
		        	return;
		        
		        PostComment sendComment = new PostComment();
		        
		        try{
		        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        		// Argument order matters: PostComment reads swing id, email, comment and
		        		// name as params[0] to params[3]. The last three are URL-encoded here;
		        		// swingid is passed unchanged.
		        		sendComment.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, swingid,
		        				URLEncoder.encode(app_preferences.getString("emailAddress", ""), "UTF-8"), URLEncoder.encode(mCommentText.getText().toString(), "UTF-8"), URLEncoder.encode(app_preferences.getString("FullName", ""), "UTF-8"));      
		        	}
		        	else{
		        		sendComment.execute(swingid,
		        				URLEncoder.encode(app_preferences.getString("emailAddress", ""), "UTF-8"), URLEncoder.encode(mCommentText.getText().toString(), "UTF-8"), URLEncoder.encode(app_preferences.getString("FullName", ""), "UTF-8"));      
		        	}
		        }
		        catch(Exception e){}
		    }
		});
		
        
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        mLayoutManager = new LinearLayoutManager(mActivity);
        // Replaces the manager made on the previous line with a new LinearLayoutManager and
        // installs it on the RecyclerView.
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);
        
        
        mAdapter = new CommentAdapter(this, mActivity, theComments);
        
        mRecyclerView.setAdapter(mAdapter);
    
		// "false" keeps the first load at the top instead of scrolling to the newest comment.
		RetrieveComments getComments = new RetrieveComments();
    	try{
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    			getComments.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, swingid, "false");
    		else
    			getComments.execute(swingid, "false");
    	}
    	catch(Exception e){}
		        
	    return viewer;
	}
		
	
	/**
	 * Fetches the reply text in the background and parses it on the UI thread; params[0] is the
	 * swing id and params[1] is "true" or "false" for scrolling.
	 */
	private class RetrieveComments extends AsyncTask<String, Integer, String> {
		
		private String scrollToEnd;
		@Override
			protected String doInBackground(String... params) {
			try {
				// Kept in a field because onPostExecute receives only the result, not the params.
				scrollToEnd = params[1];
				URL myURL;
				myURL = new URL("https://secure.swing-portal.example/scripts/retrieve_comments.php?SwingID=" + params[0]);
				URLConnection ucon = myURL.openConnection();
				// Waits 2 seconds to connect and 30 seconds for data; either timeout throws into
				// the catch and the task returns null.
				ucon.setConnectTimeout(2000) ;
				ucon.setReadTimeout(30000) ;
				
		        InputStream is = ucon.getInputStream();
		        BufferedInputStream bis = new BufferedInputStream(is, 65536);
		        // 64 KiB is only the starting capacity; the buffer grows as bytes are appended one
		        // by one.
		        ByteArrayBuffer baf = new ByteArrayBuffer(65536);
		        int current = 0;
		        while ((current = bis.read()) != -1) {
		                 baf.append((byte) current);
		        }
		        
		        is.close();
		        bis.close();
				
				// Decodes the bytes with the platform default charset.
				return new String(baf.toByteArray());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Nothing to show when the download failed
			if(result == null)
				return;
			try {
		    	// Expects an object whose "replies" array holds body, ts, likes and a user object
		    	// with displayname and avatar. A missing key or unparsable time stops the loop:
		    	// comments added so far stay in the list, but notifyDataSetChanged is not reached.
		    	JSONObject jData = new JSONObject(result);
		    	JSONArray commentList = jData.getJSONArray("replies");
		    	for(int i = 0; i < commentList.length(); i++){
		    		JSONObject comment = commentList.getJSONObject(i);
		    		JSONObject commentUser = comment.getJSONObject("user");
		    		String commentBody = comment.getString("body");
		    		String commentTime = comment.getString("ts");
		    		String commentLikes = comment.getString("likes");
		    		String commentDisplayName = commentUser.getString("displayname");
		    		String commentAvatar = commentUser.getString("avatar");
		    		
		            // ZZZZ lets the pattern read the zone offset at the end of "ts". The time is
		            // turned into milliseconds, then into a short display string.
		            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
		            long milliseconds = formatter.parse(commentTime).getTime();
	    		    String dateString = new CustomDateFormatter(milliseconds, CustomDateFormatter.timeFormatType.SHORT).format();

		    		theComments.add(new Comment(commentBody, commentDisplayName, dateString, commentLikes, commentAvatar));
		    	}
		    	
		    	
		    	mAdapter.notifyDataSetChanged();
		    	
		    	if(scrollToEnd.equals("true")) {
		    		// With 5 comments this scrolls to position 4, the newest entry.
		    		mRecyclerView.scrollToPosition(theComments.size()-1);
		    	}
               // Hides the soft keyboard once the list refreshes, for example after a comment is
               // sent.
               View focusedView = mActivity.getCurrentFocus();
               if (focusedView != null) {
                   InputMethodManager inputManager = (InputMethodManager)
                           mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                   inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
               }
				
			}catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the comment with the sender's name. When the reply contains "ThreadCreated", it sends
	 * the same comment again without DisplayName and returns that second reply. Null means a
	 * request failed.
	 */
	private class PostComment extends AsyncTask<String, Integer, String> {
		
		@Override
			protected String doInBackground(String... params) {
			try {
				
	        	URL myURL = new URL("https://secure.swing-portal.example/scripts/post_comment.php?" +
						"DisplayName=" + params[3] + "&SwingID=" + params[0] + "&FedID=" + params[1] + "&Comment=" + params[2]);
	        	Log.d("V1", "posting here = " + myURL.toString());

		        URLConnection ucon = myURL.openConnection();
		        ucon.setConnectTimeout(2000) ;
		        ucon.setReadTimeout(30000) ;
		        
		        Log.d("V1", "debug 1");
		        InputStream is = ucon.getInputStream();
		        Log.d("V1", "debug 2");
		        BufferedInputStream bis = new BufferedInputStream(is, 65536);
		        Log.d("V1", "debug 3");
		        ByteArrayBuffer baf = new ByteArrayBuffer(65536);
		        int current = 0;
		        
		        while ((current = bis.read()) != -1) {
		                 baf.append((byte) current);
		        }
		        
		        is.close();
		        bis.close();
		        
			    String reply = new String(baf.toByteArray());
			    
			    // Only this marker triggers the second request; any other reply is returned as is.
			    if(reply.contains("ThreadCreated")) {
			    	myURL = new URL("https://secure.swing-portal.example/scripts/post_comment.php?" +
							"SwingID=" + params[0] + "&FedID=" + params[1] + "&Comment=" + params[2]);

			        ucon = myURL.openConnection();
			        ucon.setConnectTimeout(2000) ;
			        ucon.setReadTimeout(30000) ;
			        is = ucon.getInputStream();
			        bis = new BufferedInputStream(is, 65536);
			        baf = new ByteArrayBuffer(65536);
			        current = 0;
			        
			        while ((current = bis.read()) != -1) {
			                 baf.append((byte) current);
			        }
			        
			        is.close();
			        bis.close();
			        
				    reply = new String(baf.toByteArray());
			    }
				
				// onPostExecute treats any non-null reply as success and does not inspect its
				// content.
				return reply;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}



		@Override
		protected void onPostExecute(String result) {
			try {
				// Cleared first, so the user can send again after either outcome.
				posting = false;
				
				if(result == null) {
					// The fragment may be detached by the time the task ends, so the toast needs a
					// live activity.
					if(FeedFragment_Comments.this.getActivity() != null) {
						Toast toast = Toast.makeText(FeedFragment_Comments.this.getActivity().getApplicationContext(),getString(R.string.comment_error), Toast.LENGTH_LONG);
						toast.show();
					}
					return;
				}
					
				mCommentText.setText("");
				// The text box is cleared even when there is no feed adapter, but then the summary
				// update and the reload are skipped.
				if(((FeedActivity)getActivity()).adapter == null)
					return;
				
				((FeedActivity)getActivity()).adapter.updateCommentSummary(commentNumber);

				// Clearing and then reloading with "true" rebuilds the thread from the server,
				// including the new comment, and scrolls to it.
				mAdapter.clearComments();
				RetrieveComments getComments = new RetrieveComments();
		    	try{
		    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    			getComments.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, swingid, "true");
		    		else
		    			getComments.execute(swingid, "true");
		    	}
		    	catch(Exception e){}
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}
	
    private enum LayoutManagerType {
        LINEAR_LAYOUT_MANAGER
    }

    /**
     * Swaps in a new manager while trying to keep the user's place, read from the first fully
     * visible item of the old one.
     */
    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            // The cast holds because only LinearLayoutManager is ever installed.
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        switch (layoutManagerType) {
            case LINEAR_LAYOUT_MANAGER:
                mLayoutManager = new LinearLayoutManager(mActivity);
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                mLayoutManager = new LinearLayoutManager(mActivity);
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
    }
	
    @Override
   	public void onAttach(Activity activity) {
   	    super.onAttach(activity);
        // Stored for onCreateView and the tasks, which need a Context for preferences, layout
        // managers and the keyboard.
        this.mActivity=activity;
   	}

	
	/**
	 * Sends the rating as two query parameters; the response body is read in full and discarded.
	 * There is no onPostExecute, so neither the returned array nor null is used.
	 */
	private class PostRating extends AsyncTask<String, Integer, String[]> {

        @Override
        protected String[] doInBackground(String... stringlist) {
            try {
                URL myURL = new URL("http://www.rating-host.example/Academy/include/_rating.asp?SwingID=" + stringlist[0] + "&Rating=" + stringlist[1]);
                Log.d("V1", "posting here = " + myURL.toString());

                URLConnection ucon = myURL.openConnection();
                ucon.setConnectTimeout(2000);
                ucon.setReadTimeout(30000);

                Log.d("V1", "debug 1");
                InputStream is = ucon.getInputStream();
                Log.d("V1", "debug 2");
                BufferedInputStream bis = new BufferedInputStream(is, 65536);
                Log.d("V1", "debug 3");
                ByteArrayBuffer baf = new ByteArrayBuffer(65536);
                int current = 0;

                // Reads to the end of the stream so the request completes before the task
                // finishes.
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }

                is.close();
                bis.close();

                return stringlist;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }


        }

    }
	

}
