/*
 * Searches the logged-in user's messages as the user types and shows the matches under three tabs.
 * Each text change rebuilds a subject-match list, a content-match list and their union.
 * setUpAdapter then picks the list for the current tab and wraps it in a fresh SKArrayAdapter. The
 * tab buttons, clear button and search box live in a header view added to the ListView, so list
 * positions are offset by one. Whether the activity is in the background is reported to
 * AppUtilities on resume and pause.
 */
package com.accenture.securemessenger;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.accenture.securemessenger.datamodel.Message;
import com.accenture.securemessenger.datamodel.Session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SearchActivity extends ListActivity implements
		View.OnClickListener {

	private enum Tab {ALL,SUBJECTS,MESSAGES};
	
	/**
	 * The three result lists are created once and afterwards only cleared and refilled, so
	 * currentList always refers to one of them.
	 */
	private ArrayList<Message> subjectSearchList;
	private ArrayList<Message> messageSearchList;
	private ArrayList<Message> allSearchList;

	private Button allButton;
	private Button subjectButton;
	private Button messagesButton;
	private Button previousButton;
	private Button clearbutton;
	
	private EditText searchText;
	
	private FrameLayout headerContainer;
	
	private ListView listView;
	
	private Tab currentTab;
	/**
	 * Backing list of the adapter currently shown; onListItemClick indexes into it, so it must
	 * match what the ListView displays.
	 */
	private ArrayList<Message> currentList;
	
	/**
	 * Snapshot copy of the user's messages taken at setup; every search runs over this copy.
	 */
	private ArrayList<Message> messages;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Search Activity", "Launched");
		setUpActivityHeader();
		
	}

	private void setUpActivityHeader() {
		allSearchList = new ArrayList<Message>();
		subjectSearchList = new ArrayList<Message>();
		messageSearchList = new ArrayList<Message>();

		currentList = allSearchList;
		
		// Set the content view to the search activity
		setContentView(R.layout.search_activity);

		// Instantiate a Layout Inflater to instantiate a search header
		LayoutInflater lf = LayoutInflater.from(this);
		
		// Loads the search header file and sets it to the Frame Layout
		headerContainer = (FrameLayout) lf.inflate(R.layout.search_header,
				null);
		
		// Get View references for the view
		allButton = (Button) headerContainer.findViewById(R.id.allButton);
		subjectButton = (Button) headerContainer
				.findViewById(R.id.subjectButton);
		messagesButton = (Button) headerContainer
				.findViewById(R.id.messageButton);
		clearbutton = (Button) headerContainer.findViewById(R.id.clearButton);
		searchText = (EditText) headerContainer.findViewById(R.id.searchText);

		// Set OnClickListener for The buttons
		allButton.setOnClickListener(this);
		subjectButton.setOnClickListener(this);
		messagesButton.setOnClickListener(this);

		listView = getListView();
		listView.addHeaderView(headerContainer);

		setListAdapter(new SKArrayAdapter<Message>(this,
				R.layout.message_list_cell, R.id.label, currentList));

		searchText.addTextChangedListener(new TextWatcher() {
			// Tracks whether the clear icon still shows its disabled state, so the enabled
			// drawable is set only when the text goes from empty to non-empty.
			private boolean firstTime = true;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				if (s.length() > 0) {
					if(firstTime){
						clearbutton.setBackgroundResource(R.drawable.ic_clear_search_api_holo_light);
						firstTime = false;
					}
					Log.i("Search Activity", "Seach String :: " + s.toString());
					searchAndSetUpAdapter(s.toString());
				} else {
					clearbutton.setBackgroundResource(R.drawable.ic_clear_search_api_disabled_holo_light);
					firstTime = true;
					subjectSearchList.clear();
					messageSearchList.clear();
					allSearchList.clear();
					setUpAdapter();
				}

			}
		});
		
		
		messages = new ArrayList<Message>(Session.getInstance()
				.getLoggedInUser().getMessages());
		clearbutton.setOnClickListener(this);
		
		// call the onClick to select the button
		onClick(allButton);

	}

	/**
	 * Matching is a case-insensitive substring test on both name and content, so one message may
	 * land in both lists; e.g. "pay" matches a subject "Payroll" and a body containing
	 * "repayment".
	 */
	private void searchAndSetUpAdapter(String string) {
		subjectSearchList.clear();
		messageSearchList.clear();
		allSearchList.clear();
		for (Message message : messages) {
			if (message.getMessageName().toLowerCase()
					.contains(string.toLowerCase())) {
				subjectSearchList.add(message);
			}

			if (message.getMessageContent().toLowerCase()
					.contains(string.toLowerCase())) {
				messageSearchList.add(message);
			}

		}
		// The HashSet drops messages found by both tests, relying on Message equality; the union's
		// order follows the set's iteration, not the original message order.
		Set<Message> allSet = new HashSet<Message>(subjectSearchList);
		allSet.addAll(messageSearchList);
		allSearchList.addAll(allSet);

		setUpAdapter();
	}

	private void setUpAdapter() {

		// currentList is reassigned on every call because the tab may have changed since the last
		// search.
		switch (currentTab) {
		case ALL:
			currentList = allSearchList;
			break;
		case SUBJECTS:
			currentList = subjectSearchList;
			break;
		case MESSAGES:
			currentList = messageSearchList;
			break;
		}
		setListAdapter(new SKArrayAdapter<Message>(this,
				R.layout.message_list_cell, R.id.label, currentList));

		// The white background is used only when there are rows; empty results leave the list
		// transparent.
		if (currentList.size() > 0) {
			listView.setBackgroundResource(R.color.white);
		} else {
			listView.setBackgroundResource(android.R.color.transparent);
		}
	}

	private void setCurrentTab(Tab currentTab) {
		this.currentTab = currentTab;
		
		// previousButton is null only before the first tab is chosen; otherwise the old tab's
		// highlight is reset before the caller highlights the new one.
		if(previousButton != null){
			previousButton.setBackgroundResource(R.drawable.tab_normal);
			previousButton.setTextColor(getResources().getColor(R.color.white));
		}
		
		setUpAdapter();
	}

	@Override
	public void onClick(View v) {
		searchText.clearFocus();
		
		// Re-pressing the active tab does nothing; the clear button is never stored as
		// previousButton, so its clicks always reach the switch.
		if(previousButton == v) {
			Log.i("Search Activity", "Same Button pressed");
		}
		else {
			switch (v.getId()) {
			case R.id.clearButton:
				// Setting empty text fires afterTextChanged, which clears the results and disables
				// the clear icon.
				searchText.setText("");
				break;
			case R.id.allButton:
				setCurrentTab(Tab.ALL);
				previousButton = allButton;
				allButton.setBackgroundResource(R.drawable.tab_selected);
				allButton.setTextColor(getResources().getColor(R.color.sk_red));
				break;
			case R.id.subjectButton:
				setCurrentTab(Tab.SUBJECTS);
				previousButton = subjectButton;
				subjectButton.setBackgroundResource(R.drawable.tab_selected);
				subjectButton.setTextColor(getResources().getColor(R.color.sk_red));
				break;
			case R.id.messageButton:
				setCurrentTab(Tab.MESSAGES);
				previousButton = messagesButton;
				messagesButton.setBackgroundResource(R.drawable.tab_selected);
				messagesButton.setTextColor(getResources().getColor(R.color.sk_red));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position 0 is the search header
		Session.getInstance().setCurrentMessage(currentList.get(position-1));
		Intent i = new Intent(this, MessageDetailActivity.class);
		// If MessageDetailActivity is already in the task, the activities above it are closed
		// rather than another copy being stacked.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppUtilities.setApplicationInBackground(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppUtilities.setApplicationInBackground(true);
	}
}
