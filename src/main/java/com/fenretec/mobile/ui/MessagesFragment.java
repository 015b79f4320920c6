/*
 * Lists conversations from MessageProvider grouped by user, newest first, and opens one on tap or
 * offers deletion on long press. A CursorLoader with id 1 runs the query. onLoadFinished swaps the
 * cursor into MessageAdapter and sums the status column into the parent activity's unread count.
 * While started, the fragment listens for type 44 app notifications and signals a content change
 * so the list can reload. parentActivity is assigned only in MessageAdapter's constructor, so the
 * load and long-click callbacks depend on afterViews having created the adapter first.
 */
package com.fenretec.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.WMMessage;
import com.fenretec.mobile.provider.MessageProvider;
import com.fenretec.mobile.util.AppMessageNotificationService;
import com.fenretec.mobile.util.CommonUtilities;
import com.fenretec.mobile.util.TennisBuddyApplication;
import com.fenretec.mobile.util.WMTimeUtils;

import java.util.Arrays;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_messages)
public class MessagesFragment extends TBAbstractFragment implements LoaderManager.LoaderCallbacks<Cursor>, AppMessageNotificationService.MessageNofificationListener
{
	private static final String TAG = "MessagesFragment";

	@ViewById(R.id.list)
	protected ListView				messageList;
	@Bean
	protected AppMessageNotificationService		appMessageNotificationService;

	private MessageAdapter 		adapter;

	/**
	 * Holds the most recently created instance: onCreate overwrites it, and getInstance creates a
	 * MessagesFragment_ only when none exists yet.
	 */
	private static MessagesFragment	singleton;
	/**
	 * Font loaded from assets in afterViews and applied by the adapter in bold or normal style for
	 * each row.
	 */
	private Typeface			tf;
	/**
	 * Not set here but by MessageAdapter's constructor; read when loading finishes and on long
	 * click.
	 */
	private MainActivity		parentActivity;
	
	public static MessagesFragment getInstance() {
		if (singleton == null) 
			singleton = new MessagesFragment_();
		return singleton;
	}
	
	@AfterViews
	public void afterViews()
	{
		Log.d(TAG, "afterViews");
		
		tf = Typeface.createFromAsset(getActivity().getAssets(), "font/JosefinSans-Regular.ttf");
		
		// A null cursor leaves the list empty until onLoadFinished swaps in the query result; this
		// constructor also sets parentActivity.
		this.adapter = new MessageAdapter(this, null, 0);
		
		messageList.setAdapter(this.adapter);
		
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				tagLocalytics("main_message_clicked");
				
				Intent i = new Intent(MessagesFragment.this.getActivity(), ConversationActivity_.class);
				
				// Identifier and name come from the clicked row's userid and name columns and
				// travel as extras to the conversation screen.
				String identifier = MessagesFragment.this.adapter.getIdentifier(position);
				
				String name = MessagesFragment.this.adapter.getName(position);
				
				i.putExtra("identifier", identifier);
				
				i.putExtra("name", name); 
				
				MessagesFragment.this.startActivity(i);
				
				CommonUtilities.doActivityTransitionForward(activity);
			}
		});
		
		messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Stores the row's userid on the parent activity before showing dialog 7, and
				// returns true to consume the long press so no item click follows.
				String identifier = MessagesFragment.this.adapter.getIdentifier(position);
				parentActivity.deletionIdentifer = identifier;
				parentActivity.showDialog(7);
				
				return true;
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(1, null, this);
		
	}

	@Override
	public void onAppMessageNotificationReceived(WMMessage message) {
		Log.d(TAG, "onAppMessageNotificationReceived: message=" + message);
		// Only type 44 triggers a refresh; notifyChange on CONTENT_URI tells observers of that
		// URI, such as a loader watching it, that the data changed.
		if (message.getType() == 44) {
			getContext().getContentResolver().notifyChange(MessageProvider.CONTENT_URI, null);
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Overwrites any earlier instance so getInstance returns this one.
		singleton = this;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Column order fixes the indices used by bindView, getIdentifier and getName: 1 name, 2
		// msg, 3 timestamp, 4 userid, 5 blobKey.
		String[] projection = {
				"_id",
				"name", 
				"msg",
				"timestamp",
				"userid",
				"blobKey",
				"status"
		};
		// the selection closes the WHERE clause early to group the messages by user
		CursorLoader cursorLoader = new CursorLoader(getActivity(), MessageProvider.CONTENT_URI, projection, "1) GROUP BY (userid", null, "timestamp DESC");
		return cursorLoader;
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Destroying loader 1 before the view is torn down stops further results from reaching an
		// adapter whose list is gone.
		getLoaderManager().destroyLoader(1);
		super.onDestroyView();		
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter stops reading one the loader is about to release.
		this.adapter.swapCursor(null);				
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.v(TAG, "onLoadFinished(): cursor.getCount()=" + cursor.getCount());
		
		this.adapter.swapCursor(cursor);

		/**
		 * update unread message counts statically given the cursor
		 */
		int unreadCount = 0;
		// Rewinds to before the first row because the adapter may have moved the cursor; each
		// grouped row's status is added, e.g. statuses 2, 0 and 1 give an unread count of 3.
		cursor.moveToPosition(-1);
		while(cursor.moveToNext())
		{
			int unread = cursor.getInt(cursor.getColumnIndex("status"));
			unreadCount += unread;
		}
		this.parentActivity.setUnread(unreadCount);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Listens only for type 44 and only between onStart and onStop, which unregisters the same
		// listener.
		appMessageNotificationService.registerListener(this, Arrays.asList(new Integer[] {
			44
		}));		
	}

	@Override
	public void onStop() {
		super.onStop();

		appMessageNotificationService.unregisterListener(this);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Destroying loader 1 first makes initLoader build a new loader and query again on every
		// resume, instead of reconnecting to the existing one and reusing its last result.
		getLoaderManager().destroyLoader(1);
		getLoaderManager().initLoader(1, null, this);
		
	}
	
	/**
	 * Binds each grouped conversation row to list_item_message, truncating long text, bolding
	 * unread rows and showing the sender's image.
	 */
	private class MessageAdapter extends CursorAdapter {
		private final TennisBuddyApplication wingmanApplication;
		private final ImageLoader imageLoader;
		
        public MessageAdapter(TBAbstractFragment parentFragment, Cursor cursor, int flags) {
            super(parentFragment.getActivity(), cursor, flags);
            wingmanApplication = ((TennisBuddyApplication)parentFragment.getActivity().getApplication());
            imageLoader = wingmanApplication.getImageLoader();
            // This is where the outer fragment's parentActivity gets its value; the cast requires
            // the hosting activity to be a MainActivity.
            parentActivity = ((MainActivity)parentFragment.getActivity());
        }

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
            if (cursor != null) {
            	TextView nameView = (TextView) view.findViewById(R.id.name);
				String name = cursor.getString(1);
            	// Non-empty names are cut to 12 characters plus "..."; for a shorter name
            	// substring throws, the exception is swallowed and the name stays whole, e.g.
            	// "Anna" stays "Anna" while "Christopher Lee" becomes "Christopher ...".
            	if(!name.equals(""))
				{
            		try
					{
						name = name.substring(0,12);
						name = name + "...";
					} catch (Exception e) {
					}
				}
				nameView.setText(name);

            	TextView timeView = (TextView) view.findViewById(R.id.time);	
                timeView.setText(WMTimeUtils.getFormattedDateTime(cursor.getLong(3)));

            	TextView mesgView = (TextView) view.findViewById(R.id.message);
            	String msg = cursor.getString(2);

            	// Same rule at 25 characters: a message of 25 or more characters becomes its first
            	// 25 plus "...", a shorter one is shown whole.
            	if(!msg.equals(""))
            	{
					try
					{
						msg = msg.substring(0, 25);
						msg = msg + "...";
					} catch (Exception e) {
					}
            	}
            	mesgView.setText(msg);
            	
            	// Any positive status marks the row unread and bolds all three text views; the
            	// else branch resets them to normal, which matters because recycled rows keep the
            	// previous row's style.
            	int unread = cursor.getInt(cursor.getColumnIndex("status"));
            	
            	if(unread > 0)
            	{
                	
                	mesgView.setTypeface(tf, Typeface.BOLD);
                	timeView.setTypeface(tf, Typeface.BOLD);
                	nameView.setTypeface(tf, Typeface.BOLD);
                	
            	}
            	else
            	{	
            		
            		mesgView.setTypeface(tf, Typeface.NORMAL);
                	timeView.setTypeface(tf, Typeface.NORMAL);
                	nameView.setTypeface(tf, Typeface.NORMAL);
            		
            	}
            	
            	ImageView image = (ImageView) view.findViewById(R.id.profile_default);
            	String blobKey = cursor.getString(5);

                // The blobKey goes straight to the image loader as the image URI, drawn with 80 px
                // rounded corners and cached on disc; rows without one get the launcher icon.
                if (CommonUtilities.isNotEmpty(blobKey) ) {
    				
    				DisplayImageOptions options = new DisplayImageOptions.Builder()
    					.displayer(new RoundedBitmapDisplayer(80))
    					.cacheOnDisc()
    					.build();
    												
    				imageLoader.displayImage(blobKey, image, options);

                } else {
                	
                	image.setImageResource(R.drawable.icon_launcher_200);
                }
            }
		}
		
		/**
		 * Returns the userid at pos, or "" when there is no cursor or pos is out of range; this
		 * moves the adapter's cursor.
		 */
		public String getIdentifier(int pos) {
			String identifier = "";
			Cursor cursor = getCursor();

			if (cursor != null && cursor.moveToPosition(pos)) {
				identifier = cursor.getString(4);
			}
			return identifier;
		}
		
		/**
		 * Same lookup for the name column, returning "" under the same conditions.
		 */
		public String getName(int pos) {
			String name = "";
			Cursor cursor = getCursor();

			if (cursor != null && cursor.moveToPosition(pos)) {
				name = cursor.getString(1);
			}
			return name;
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflating with a null parent means the row root's layout parameters are not applied
			// from the list.
			return View.inflate(parent.getContext(), R.layout.list_item_message, null);
    	}
	}
}
