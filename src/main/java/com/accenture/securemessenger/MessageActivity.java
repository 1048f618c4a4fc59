/*
 * Shows the logged-in user's messages as a sorted pull-to-refresh list and opens the detail screen
 * for a tapped row. Three triggers lead to attemptDownload: a pull gesture, the refresh menu item,
 * and a message posted to the handler stored in C2DMReceiver.handler. attemptDownload starts a
 * ProgressDownloadThread with a new handler. When that handler runs, it re-reads the messages from
 * the session, sorts them and rebuilds the list adapter. The messages field is shared by display
 * and click handling, and each download replaces it. The back key and the logout menu item both
 * lead to a confirmation dialog that ends the session.
 */
package com.accenture.securemessenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.accenture.securemessenger.datamodel.Branding;
import com.accenture.securemessenger.datamodel.Cache;
import com.accenture.securemessenger.datamodel.Message;
import com.accenture.securemessenger.datamodel.Session;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Class to display a list of messages
 * 
 */

public class MessageActivity extends ListActivity implements ListActivityChangeListener,
				PullToRefreshListView.OnRefreshListener
{
	/**
	 * Assigned in onCreate after setupActivityTitleBar has set the content view; the cast assumes
	 * the layout's list view is a PullToRefreshListView.
	 */
	private PullToRefreshListView listView;
	/**
	 * Sorted in place by Message's natural ordering and may be null; the list row at position p
	 * shows element p - 1 because of the header row.
	 */
	private List<Message> messages;
	/**
	 * First holds the handler handed to C2DMReceiver; attemptDownload later overwrites this field,
	 * but C2DMReceiver keeps its own reference to the first handler.
	 */
	private Handler handler;
	private Dialog downloadDialog;
	/**
	 * Lets the anonymous callback in attemptDownload pass this activity to the adapter as its
	 * context.
	 */
	final MessageActivity me = this;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before getListView and findViewById because it requests the custom title
		// feature, which has to come before setContentView.
		setupActivityTitleBar();

		// get all the messages from the current user and sort them.
		messages = Session.getInstance().getLoggedInUser().getMessages();

		// A user without a message list skips sorting instead of failing in Collections.sort.
		if (messages != null)
		{
			Collections.sort(messages);
		}
		
		// Runs when another component posts to this handler: it shows the refresh indicator
		// itself, because no pull gesture did, then starts a download.
		handler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(android.os.Message msg)
			{
				listView.setRefreshing();
				attemptDownload();
				return false;
			}
		});

		// Static hand-off, so push notifications received elsewhere can trigger a list refresh on
		// this screen.
		C2DMReceiver.handler = handler;

		listView = (PullToRefreshListView) getListView();
		listView.setOnRefreshListener(this);

	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Paired with onPause, so the flag is false only while this screen is in the foreground.
		AppUtilities.setApplicationInBackground(false);

		// Rebuilding the adapter on each resume makes the list reflect changes made to the message
		// objects while another screen was open.
		refresh();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		AppUtilities.setApplicationInBackground(true);
	}


	private void setupActivityTitleBar()
	{
		// Typing on this screen starts a local search rather than being ignored.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		// Make layout a window title, defer fullscreen
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// Inflate your view
		setContentView(R.layout.message_list);

		// Set the title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		// set bitmap background
		if (Cache.getNeedsBranding())
		{
			// Only when branding is needed is the title bar background replaced with the bitmap
			// decoded from the branding store's title bar file.
			RelativeLayout title = (RelativeLayout) findViewById(R.id.header);

			Bitmap myBitmap = BitmapFactory.decodeFile(AppUtilities.getBrandingStore()
							.getAbsolutePath()
							+ File.separator + Branding.TITLE_BAR);

			BitmapDrawable bmd = new BitmapDrawable(myBitmap);
			title.setBackgroundDrawable(bmd);
		}

		// update title
		TextView text = (TextView) findViewById(R.id.titletext);
		text.setText(R.string.message_title);

	}

	@Override
	public void refresh()
	{
		// A fresh adapter is built from whatever the messages field currently holds, so a replaced
		// list is picked up.
		SKArrayAdapter<Message> adapter = new SKArrayAdapter<Message>(this,
						R.layout.message_list_cell, R.id.label, messages);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Log.i("Message Activity", "current pos = " + position);

		// Store the current message
		// NB. position-1 as the ListView with header will have an offset of 1.
		Session.getInstance().setCurrentMessage(messages.get(position - 1));

		// Launch the activity
		Intent i1 = new Intent(this, MessageDetailActivity.class);
		// If a detail activity is already on the task stack, the activities above it are cleared
		// instead of stacking a second copy.
		i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Consumed, so the key's release does not also close the screen behind the dialog.
				logout();
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each call creates a fresh result handler. Callers other than onRefresh show the refresh
	 * indicator first, and the handler hides it with onRefreshComplete.
	 */
	public void attemptDownload()
	{

		handler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(android.os.Message msg)
			{

				// The thread's message carries no data here; the new list reaches this screen only
				// through the session's logged-in user.
				messages = Session.getInstance().getLoggedInUser().getMessages();

				if (messages != null)
				{
					Collections.sort(messages);
				}

				SKArrayAdapter<Message> adapter = new SKArrayAdapter<Message>(me,
						R.layout.message_list_cell, R.id.label, messages);
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();

				return false;
			}
		});

		ProgressDownloadThread t = new ProgressDownloadThread(handler);
		// A daemon thread does not keep the process alive if the app exits mid-download.
		t.setDaemon(true);
		t.startDownloadingNewMessages();
	}

	@Override
	public void onRefresh()
	{
		// Launch the downloader thread.
		Log.i("Pull To Refresh", "OnRefresh");
		attemptDownload();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.message_activity_menu, menu);

		return true;
	}

	@Override
	// The onPrepareOptionsMenu() method is called every time the Menu key is pressed.
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The item at index 1 of the inflated menu is enabled only while the adapter has at least
		// one row, for example disabled for an empty message list.
		MenuItem item = menu.getItem(1);

		if (this.getListAdapter().getCount() == 0)
		{
			item.setEnabled(false);
		}
		else
		{
			item.setEnabled(true);
		}

		return true;
	}

	private void logout()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must choose; Yes ends the session, opens the login screen
		// and finishes this activity so back cannot return to the list.
		builder.setMessage("Are you sure you want to logout?")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								Session.getInstance().logout();
								Intent i = new Intent(MessageActivity.this, LoginActivity.class);
								MessageActivity.this.startActivity(i);

								MessageActivity.this.finish();
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.refresh:
			listView.setRefreshing();
			attemptDownload();
			return true;
		case R.id.search:
			Intent searchActivityIntent = new Intent(getApplicationContext(), SearchActivity.class);
			this.startActivity(searchActivityIntent);
			return true;
		case R.id.logout:
			logout();
			return true;
		default:
				return super.onOptionsItemSelected(item);
		}
	}
}
