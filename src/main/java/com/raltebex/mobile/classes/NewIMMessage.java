/*
 * Holds a contact's pending-message summary: id, full name, picture URL, count and web user name.
 * String setters store null for null or the text "null", and getters then return an empty string.
 * Integer setters store 0 for null, and getQuantity also returns 0 when nothing was set.
 * getContactId still returns null if setContactId was never called.
 */
package com.raltebex.mobile.classes;

public class NewIMMessage {
	

	private Integer ContactId;
	private String CompleteName;
	private String ProfileImageUrl;
	private Integer Quantity;
	private String WebUserName;
	
	
	public Integer getContactId() {
		return ContactId;
	}
	public void setContactId(Integer contactId) {
		if (contactId == null)
			ContactId = 0;
		else
			this.ContactId = contactId;
	}

	public String getWebUserName() {
		return WebUserName == null ? "" : WebUserName;
	}
	public void setWebUserName(String webusername) {
		if (webusername == null || webusername.equals("null"))
			WebUserName = null;
		else
			WebUserName = webusername;
	}
	
	public String getProfileImageUrl() {
		return ProfileImageUrl == null ? "" : ProfileImageUrl;
	}
	public void setProfileImageUrl(String profileimageurl) {
		if (profileimageurl == null || profileimageurl.equals("null"))
			ProfileImageUrl = null;
		else
			ProfileImageUrl = profileimageurl;
	}

    public String getCompleteName() {
		return CompleteName == null ? "" : CompleteName;
	}
	public void setCompleteName(String completeName) {
		if (completeName == null || completeName.equals("null"))
			CompleteName = null;
		else
			this.CompleteName = completeName;
	}

	public Integer getQuantity() {
		return Quantity == null ? 0 : Quantity;
	}
	public void setQuantity(Integer quantity) {
		if (quantity == null)
			Quantity = 0;
		else
			this.Quantity = quantity;
	}

}
