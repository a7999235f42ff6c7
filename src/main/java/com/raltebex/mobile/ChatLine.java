/*
 * Holds one chat line (sender, recipient, title, body, type, date and whether its title is shown),
 * as built by the chat screen and stored in history. Each String setter turns null or the literal
 * text "null" into null, and each String getter turns null back into "", so readers never get null
 * text.
 */
package com.raltebex.mobile;

import java.util.Calendar;

public class ChatLine {
	
	private String Type;
	private String Sender;
	private String Body;
	private String Title;
	private String Recipient;
	public String getType() {
		if (Type == null)
			return "";
		else 
			return Type;
	}
	public void setType(String type) {
		// Example: setType("null") stores null, and getType() then returns "".
		if (type != null && !"null".equals(type))
			Type = type;
		else Type = null;
	}
	public String getSender() {
		if (Sender == null)
			return "";
		else 
			return Sender;
	}
	public void setSender(String sender) {
		if (sender != null && !"null".equals(sender))
			Sender = sender;
		else Sender = null;
	}
	public String getBody() {
		if (Body == null)
			return "";
		else 
			return Body;
	}
	public void setBody(String body) {
		if (body != null && !"null".equals(body))
			Body = body;
		else Body = null;
	}
	public String getTitle() {
		if (Title == null)
			return "";
		else 
			return Title;
	}
	public void setTitle(String title) {
		if (title != null && !"null".equals(title))
			Title = title;
		else Title = null;
	}
	public String getRecipient() {
		if (Recipient == null)
			return "";
		else 
			return Recipient;
	}
	public void setRecipient(String recipient) {
		if (recipient != null && !"null".equals(recipient))
			Recipient = recipient;
		else Recipient = null;
	}
	private Boolean Showtitle;
	public Boolean getShowtitle() {
		 // An unset flag reads as false, so the title stays hidden by default.
		 if (Showtitle == null)
			 return false;
		 else  
			 return Showtitle;
	}
	public void setShowtitle(Boolean showtitle) {
		if (showtitle == null)
			 Showtitle = null;
		else 
			Showtitle = showtitle;
	}
	
	private Calendar MessageDate;
	/**
	 * The date is not normalized and can be null if never set.
	 */
	public Calendar getMessageDate(){
		return MessageDate;
	}
	
	public void setMessageDate(Calendar messagedate){
		MessageDate=messagedate;
	}
}
