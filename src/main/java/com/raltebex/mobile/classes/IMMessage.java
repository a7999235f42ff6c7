/*
 * Holds one chat message or contact request kept by the service: sender, recipient, body, arrival
 * time and a processed flag. The string setters turn null and the literal text "null" into null,
 * and the string getters hand back an empty string in that case, so callers can compare results
 * without null checks.
 */
package com.raltebex.mobile.classes;

import java.util.Calendar;

public class IMMessage {
	

	private String Body;
	private Calendar MessageDate;
	private Boolean Processed;
	private String Recipient;
	private String Sender;
	
	
	public String getSender() {
		return Sender == null ? "" : Sender;
	}
	public void setSender(String sender) {
		if (sender == null || sender.equals("null"))
			Sender = null;
		else
			this.Sender = sender;
	}

	public String getRecipient() {
		return Recipient == null ? "" : Recipient;
	}
	public void setRecipient(String recipient) {
		if (recipient == null || recipient.equals("null"))
			Recipient = null;
		else
			Recipient = recipient;
	}
	
	public String getBody() {
		return Body == null ? "" : Body;
	}
	public void setBody(String body) {
		if (body == null || body.equals("null"))
			Body= null;
		else
			Body = body;
	}

    public Calendar getMessageDate() {
		return MessageDate;
	}
	public void setMessageDate(Calendar messagedate) {
		this.MessageDate = messagedate;
	}

	public Boolean getProcessed() {
		return Processed;
	}
	public void setProcessed(Boolean processed) {
		this.Processed = processed;
	}

}
