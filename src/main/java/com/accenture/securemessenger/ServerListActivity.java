/*
 * Lets the user view, add and delete server entries taken from Cache.getServerList(). One
 * ArrayList is shared by the activity and whichever adapter is showing. MyListAdapter lists name
 * and URL, MyDeleteListAdapter shows names with delete buttons, and deleteListDisplayed records
 * which mode is active. Each change to the list is followed by setting a new adapter over the same
 * list, which redraws the rows. The list is written back with Cache.saveServerList only when Back
 * is pressed outside delete mode.
 */
package com.accenture.securemessenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.accenture.securemessenger.datamodel.Cache;
import com.accenture.securemessenger.datamodel.ServerDetails;

import java.util.ArrayList;

public class ServerListActivity extends ListActivity {

	private ArrayList<ServerDetails> list;
	/**
	 * True while the delete-mode adapter is showing; onBackPressed uses it to leave that mode
	 * instead of closing the activity.
	 */
	private boolean deleteListDisplayed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = Cache.getServerList();
		setListAdapter(new MyListAdapter(list));
		getListView().setDivider(getResources().getDrawable(R.drawable.divider));
	}

	/**
	 * Shows a confirmation dialog for the server at pos. OK removes it and rebuilds the delete
	 * adapter so the remaining rows get fresh position tags, keeping the user in delete mode.
	 */
	private void deleteItem(final int pos) {
		final Dialog dialog = new Dialog(ServerListActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.server_delete_dialog);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		TextView serverName = (TextView) dialog.findViewById(R.id.serverName);
		TextView serverURL = (TextView) dialog.findViewById(R.id.serverURL);
		final Button okButton = (Button) dialog.findViewById(R.id.okButton);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
		serverName.setText(list.get(pos).getServerName());
		serverURL.setText(list.get(pos).getServerURL());

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Removal is only in memory; it reaches the cache when Back saves the list.
				list.remove(pos);
				setListAdapter(new MyDeleteListAdapter(list));
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.server_list_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Index 1 is the second item of server_list_menu; it is disabled when exactly two servers
		// remain, the two that delete mode never offers to remove.
		MenuItem item = menu.getItem(1);

		if (getListAdapter().getCount() == 2) {
			item.setEnabled(false);
		} else {
			item.setEnabled(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnValue = true;
		switch (item.getItemId()) {
		case R.id.delete:
			deleteServer();
			break;

		case R.id.add:
			addServer();
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	private void addServer() {
		final Dialog dialog = new Dialog(ServerListActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.server_add_dialog);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		final EditText serverNameText = (EditText) dialog
				.findViewById(R.id.serverName);
		final EditText serverURLText = (EditText) dialog
				.findViewById(R.id.serverURL);
		Button okButton = (Button) dialog.findViewById(R.id.okButton);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String serverName = serverNameText.getText().toString().trim();
				String serverURL = serverURLText.getText().toString().trim();
				// The URL is checked before the name; either failure shows an alert and leaves the
				// add dialog open for correction.
				if (URLUtil.isValidUrl(serverURL)) {
					if(serverNameAlreadyExists(serverName)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ServerListActivity.this);
						builder.setTitle(R.string.servername_exists_title);
						builder.setMessage(R.string.servername_exists_message);
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
					else {
						// On success the dialog closes, the new server is appended to the end of
						// the shared list, and a fresh MyListAdapter shows it.
						dialog.dismiss();
						list.add(new ServerDetails(serverName, serverURL));
						setListAdapter(new MyListAdapter(list));
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(ServerListActivity.this);
					builder.setTitle(R.string.invalid_url_title);
					builder.setMessage(R.string.invalid_url_message);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		dialog.show();

	}

	private void deleteServer() {
		deleteListDisplayed = true;
		setListAdapter(new MyDeleteListAdapter(list));
	}

	@Override
	public void onBackPressed() {

		// Back first leaves delete mode; only a Back outside delete mode saves the list and closes
		// the activity.
		if (deleteListDisplayed) {
			deleteListDisplayed = false;
			setListAdapter(new MyListAdapter(list));
		} else {
			super.onBackPressed();
			Cache.saveServerList(list);
			this.finish();
		}
	}

	// Helper Classes
	private class MyDeleteListAdapter extends BaseAdapter {

		/**
		 * Refers to the activity's own list, so removals there are seen here once the adapter
		 * redraws.
		 */
		private ArrayList<ServerDetails> list;
		private LayoutInflater inflator;

		public MyDeleteListAdapter(ArrayList<ServerDetails> list) {
			this.list = list;
			inflator = LayoutInflater.from(ServerListActivity.this);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {

			// Each call inflates a new row and ignores the recycled view, so the tag and listener
			// always match the current pos.
			View view1 = inflator.inflate(R.layout.server_list_delete_item,
					null);

			TextView serverName = (TextView) view1
					.findViewById(R.id.serverName);
			serverName.setText(list.get(pos).getServerName());

			ImageButton delete = (ImageButton) view1.findViewById(R.id.delete);
			delete.setTag(Integer.valueOf(pos));
			delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Reads the position from the tag rather than from the captured pos parameter.
					int pos = ((Integer) view.getTag()).intValue();
					deleteItem(pos);
				}
			});

			// The first two servers cannot be deleted
			if (pos < 2) {
				// Protection is by index, so whatever entries occupy positions 0 and 1 of the list
				// are kept.
				delete.setVisibility(View.GONE);
			}
			return view1;
		}
	}

	private class MyListAdapter extends BaseAdapter {

		private ArrayList<ServerDetails> list;
		private LayoutInflater inflator;

		public MyListAdapter(ArrayList<ServerDetails> list) {
			this.list = list;
			inflator = LayoutInflater.from(ServerListActivity.this);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The id is the position, so ids shift when an earlier entry is deleted.
			return arg0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {

			// A new row is inflated for every position; the recycled view passed in is not used.
			View view1 = inflator.inflate(R.layout.server_list_item, null);

			TextView serverName = (TextView) view1
					.findViewById(R.id.serverName);
			TextView serverURL = (TextView) view1.findViewById(R.id.serverURL);

			serverName.setText(list.get(pos).getServerName());
			serverURL.setText(list.get(pos).getServerURL());

			return view1;
		}
	}
	
	/**
	 * Compares names case-insensitively and stops at the first hit; e.g. "Prod" matches an
	 * existing "prod". The caller has already trimmed the name.
	 */
	private boolean serverNameAlreadyExists(String serverName) {
		boolean returnValue = false;
		
		for(ServerDetails eachItem : list) {
			if(eachItem.getServerName().equalsIgnoreCase(serverName)) {
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}
}
