/*
 * Feeds a list view with chat rows built from ChatLine objects, inflating one row per line. The
 * adapter keeps the caller's own list, so addItem and deleteItem change that list and then call
 * notifyDataSetChanged to make the view redraw. getView takes each row's title visibility, time
 * stamp and background colour from its ChatLine.
 */
package com.raltebex.mobile.classes;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltebex.mobile.ChatLine;
import com.raltebex.mobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ChatLinesAdapter extends BaseAdapter {

	/**
	 * This is the same list object the caller passed in, not a copy, and its indexes are the row
	 * positions.
	 */
	private ArrayList<ChatLine> lines;
	private Context context;
	private LayoutInflater inflater;
    
    public ChatLinesAdapter(Context context, ArrayList<ChatLine> array)
    {
        this.context = context;
        this.lines = array;
        inflater = LayoutInflater.from(context);    
    }
    
    public int getCount() {
    	return lines.size();
    }

    public Object getItem(int position) {
    	return lines.get(position);
    }

    public long getItemId(int position) {
    	return 0;
    }
    
    /**
     * Removes by index, so pos must be within 0..size-1 or ArrayList throws. The refresh call that
     * follows makes the list view drop the row.
     */
    public void deleteItem(int pos) {
    	lines.remove(pos);
    	notifyDataSetChanged();
    }
    
    /**
     * Sets only type, title and body, so every other ChatLine field keeps whatever default
     * ChatLine gives it.
     */
    public void addItem(String type, String title, String text){
    	ChatLine newline = new ChatLine();
    	
    	newline.setType(type);
    	newline.setTitle(title);
    	newline.setBody(text);
    	
    	lines.add(newline);
    	notifyDataSetChanged();
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
    	ChatLine chatline = lines.get(position);
    	
    	// A fresh row is inflated on every call with no parent, and convertView is not reused.
    	View view = inflater.inflate(R.layout.conversationline, null); 

        final TextView tvtitle = (TextView) view.findViewById(R.id.tvtitle);
        final TextView tvtext = (TextView) view.findViewById(R.id.tvtext);
        final TextView tvmessagedate = (TextView) view.findViewById(R.id.tvmessagedate);
        final View chatconv_separator = view.findViewById(R.id.chatconv_separator);
        final RelativeLayout layoutchatline = (RelativeLayout) view.findViewById(R.id.layoutchatline);

        // Title and separator are hidden together with GONE, so a line without a title takes no
        // space for either.
        if(chatline.getShowtitle()){
        	tvtitle.setVisibility(View.VISIBLE);
        	chatconv_separator.setVisibility(View.VISIBLE);
        	tvtitle.setText(chatline.getTitle());
        }
        else {
        	tvtitle.setVisibility(View.GONE);
        	chatconv_separator.setVisibility(View.GONE);
        }
        
        Calendar mdate = chatline.getMessageDate();
		// Hours in 24-hour form and minutes, wrapped in brackets, so a message at 14:05 shows as
		// (14:05).
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		String firstdisplaydate = "(" + df.format(mdate.getTime()) +")";
        
        tvtext.setText(chatline.getBody());
        tvmessagedate.setText(firstdisplaydate);
        
        // Only the exact type string "incoming" gets the tinted background on both the title and
        // the row. Every other type is drawn on white.
        if(chatline.getType().equals("incoming")){
        	tvtitle.setBackgroundColor(Color.argb(255, 230, 255, 210));
        	layoutchatline.setBackgroundColor(Color.argb(255, 230, 255, 210));
        }
        else {
        	tvtitle.setBackgroundColor(Color.argb(255, 255, 255, 255));
        	layoutchatline.setBackgroundColor(Color.argb(255, 255, 255, 255));
        }
        
        return view;
    } 

}
