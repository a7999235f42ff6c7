/*
 * Records one roster presence update: the Smack Presence itself, a numeric status code, and the
 * user both as a bare name and with a domain. Strings follow the rule used by the other holders,
 * so null or "null" reads back as an empty string. A missing type reads back as 0.
 */
package com.raltebex.mobile.classes;

import org.jivesoftware.smack.packet.Presence;

public class PresenceChange {
	

	private Integer PresenceType;
	private Presence Presence;
	private String User;
	private String CompleteUser;
	
	
	public int getPresenceType() {
		return PresenceType == null ? 0 : PresenceType;
	}
	
	public void setPresenceType(Integer presencetype) {
		if (presencetype == null)
			PresenceType = 0;
		else
			this.PresenceType = presencetype;
	}
	
	public String getUser() {
		return User == null ? "" : User;
	}
	
	public void setUser(String user) {
		if (user == null || user.equals("null"))
			User = null;
		else
			User = user;
	}
	
	public String getCompleteUser() {
		return CompleteUser == null ? "" : CompleteUser;
	}
	
	public void setCompleteUser(String completeuser) {
		if (completeuser == null || completeuser.equals("null"))
			CompleteUser = null;
		else
			CompleteUser = completeuser;
	}

    public Presence getPresence() {
		return Presence;
	}

    public void setPresence(Presence presence) {
		if (presence == null)
			Presence = null;
		else
			Presence = presence;
	}

}
