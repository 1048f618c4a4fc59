/*
 * Binds each Message to a list row. super.getView inflates or reuses the row and fills the label,
 * then this method sets the subject, a tag-stripped snippet, the attachment pin, read-state
 * colours, a respond-by line and a relative creation date. The messages field is the same list
 * handed to ArrayAdapter, so position indexes both.
 */
package com.accenture.securemessenger;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.accenture.securemessenger.datamodel.Cache;
import com.accenture.securemessenger.datamodel.Message;

import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;

public class SKArrayAdapter<T extends Message> extends ArrayAdapter<Message>{
	
	private List<Message> messages;
	private Context context;
	
	public SKArrayAdapter(Context context, int resource,
			int textViewResourceId, List<Message> convertedMessages) {
		super(context, resource, textViewResourceId, convertedMessages);
		messages = convertedMessages;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message message = messages.get(position);
		
		View row = super.getView(position, convertView, parent);
		
		RelativeLayout cellbg = (RelativeLayout) row.findViewById(R.id.cellbg);
		TextView messageName = (TextView) row.findViewById(R.id.label);
		TextView messageDate = (TextView) row.findViewById(R.id.message_date_textview);
		TextView messageSnippet = (TextView) row.findViewById(R.id.message_snippet);
		TextView respondBy = (TextView) row.findViewById(R.id.respondBy);
		ImageView pin = (ImageView) row.findViewById(R.id.pin);
		
		// ArrayAdapter may hand back a recycled convertView, so the pin is shown first and hidden
		// again below for messages without an attachment; without this reset a reused row could
		// keep a hidden pin.
		pin.setVisibility(View.VISIBLE);
		
		messageName.setText(message.getMessageName());
		
		// Snippet is limited to the first 500 characters, with HTML stripped
		int end = message.getMessageContent().length();
		// Truncation counts raw characters including markup, so the text left after Jsoup strips
		// tags can be shorter than 500 characters.
		if(end > 500) {
			end = 500;
		}
		String snippet = message.getMessageContent().substring(0,end);
		
		messageSnippet.setText(Jsoup.parse(snippet).text());
		
		Date respondByDate = message.getActionTime();
	
		if(!message.isHasAttachment()){ //No attachment
			pin.setVisibility(View.GONE);
		}
		
		if(!message.isHasRead()){ //Not read message
			cellbg.setBackgroundResource(R.color.sk_light_grey);
			if(Cache.getNeedsBranding()) {
				// Parses the hex colour string and subtracts 2^24 to set the alpha byte to FF:
				// "FF0000" gives 16711680, minus 16777216 is -65536, which is 0xFFFF0000, opaque
				// red.
				messageName.setTextColor(Integer.parseInt(Cache.getColourConstant(),16)-16777216);
			}
			else {
				messageName.setTextColor(this.context.getResources().getColor(R.color.sk_red));				
			}
			// Unread rows show the action time as a relative span such as "in 2 days", prefixed
			// with "Respond ".
			String dateString = DateUtils.getRelativeTimeSpanString(respondByDate.getTime()).toString();
			respondBy.setText("Respond "+dateString);
		}
		else{
			cellbg.setBackgroundResource(R.color.white);
			messageName.setTextColor(this.context.getResources().getColor(R.color.sk_dark_grey));
			respondBy.setText("Already Responded");
		}
		
		Date createdDate = message.getDateCreated();
		String dateString = DateUtils.getRelativeTimeSpanString(createdDate.getTime()).toString();
		messageDate.setText(dateString);
		
		return row;
	}

}
