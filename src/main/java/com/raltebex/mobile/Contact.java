/*
 * Holds one directory contact as a flat set of text fields plus a numeric id and presence status,
 * filled through setters and read back through getters. The getters never return null: unset text
 * reads as "" and unset numbers read as 0, so callers can format or compare values without null
 * checks. Contacts sort alphabetically by their complete name through compareTo, which reads the
 * name through the same null-free getter. A package-visible Android Dialog reference can also be
 * kept on each contact.
 */
package com.raltebex.mobile;

import android.app.Dialog;

/**
 * Comparable is used as a raw type, so compareTo receives Object and must cast, and comparing
 * against a non-Contact fails at runtime.
 */
public class Contact implements java.lang.Comparable {

	public int getContactId() {
		return ContactId;
	}
	/**
	 * A null Integer stores 0, so getContactId always returns a plain int and a contact that was
	 * never given an id also reads as 0.
	 */
	public void setContactId(Integer value) {
		if (value == null)
			this.ContactId = 0;
		else
			this.ContactId = value;
	}
	
	/**
	 * A primitive int starts at 0 before any set call.
	 */
	private int ContactId;
	private String CompleteName = null;
	private String Name = null;
	private String LastName= null;
	private String Email= null;
	private String Company= null;
	private String Department= null;
	private String JobTitle= null;
	private String OfficeNumber= null;
	private String MobileNumber= null;
	private String HomeNumber= null;
	private String Country= null;
	private String StateRegion= null;
	private String City= null;
	private String Address= null;
	private String ZIPCode= null;
	private String ProfileImageUrl= null;
	private String Url= null;
	private String Birthday= null;
	private String PersonalMessage= null;
	private String Directory= null;
	private String Bookmarked= null;
	private String WebUserName= null;
	private String WebPassword= null;
	private String IMEnabled= null;
	/**
	 * Boxed and initially null, but the getter maps null to 0 and the setter stores 0 for null, so
	 * the field is never null again after any setPresenceStatus call.
	 */
	private Integer PresenceStatus= null;


	// Getters return "" for unset values; setters treat the text "null" as unset
	public String getCompleteName() {
		// Returning "" for an unset name lets compareTo call String.compareTo on the result
		// without a null check.
		return (CompleteName == null) ? "" : CompleteName;
	}
	public void setCompleteName(String value) {
		// Only the exact lowercase text matches, so "NULL" or " null" is stored as given and
		// returned by the getter.
		if (value == null || "null".equals(value))
			this.CompleteName = null;
		else
			this.CompleteName = value;
	}
	public String getName() {
		return (Name == null) ? "" : Name;
	}
	public void setName(String value) {
		if (value == null || "null".equals(value))
			this.Name = null;
		else
			this.Name = value;
	}
	public String getLastName() {
		return (LastName == null) ? "" : LastName;
	}
	public void setLastName(String value) {
		if (value == null || "null".equals(value))
			this.LastName = null;
		else
			this.LastName = value;
	}
	public String getEmail() {
		return (Email == null) ? "" : Email;
	}
	public void setEmail(String value) {
		if (value == null || "null".equals(value))
			this.Email = null;
		else
			this.Email = value;
	}
	public String getCompany() {
		return (Company == null) ? "" : Company;
	}
	public void setCompany(String value) {
		if (value == null || "null".equals(value))
			this.Company = null;
		else
			this.Company = value;
	}
	public String getDepartment() {
		return (Department == null) ? "" : Department;
	}
	public void setDepartment(String value) {
		if (value == null || "null".equals(value))
			this.Department = null;
		else
			this.Department = value;
	}
	public String getJobTitle() {
		return (JobTitle == null) ? "" : JobTitle;
	}
	public void setJobTitle(String value) {
		if (value == null || "null".equals(value))
			this.JobTitle = null;
		else
			this.JobTitle = value;
	}
	public String getOfficeNumber() {
		return (OfficeNumber == null) ? "" : OfficeNumber;
	}
	public void setOfficeNumber(String value) {
		if (value == null || "null".equals(value))
			this.OfficeNumber = null;
		else
			this.OfficeNumber = value;
	}
	public String getMobileNumber() {
		return (MobileNumber == null) ? "" : MobileNumber;
	}
	public void setMobileNumber(String value) {
		if (value == null || "null".equals(value))
			this.MobileNumber = null;
		else
			this.MobileNumber = value;
	}
	public String getHomeNumber() {
		return (HomeNumber == null) ? "" : HomeNumber;
	}
	public void setHomeNumber(String value) {
		if (value == null || "null".equals(value))
			this.HomeNumber = null;
		else
			this.HomeNumber = value;
	}
	public String getCountry() {
		return (Country == null) ? "" : Country;
	}
	public void setCountry(String value) {
		if (value == null || "null".equals(value))
			this.Country = null;
		else
			this.Country = value;
	}
	public String getStateRegion() {
		return (StateRegion == null) ? "" : StateRegion;
	}
	public void setStateRegion(String value) {
		if (value == null || "null".equals(value))
			this.StateRegion = null;
		else
			this.StateRegion = value;
	}
	public String getCity() {
		return (City == null) ? "" : City;
	}
	public void setCity(String value) {
		if (value == null || "null".equals(value))
			this.City = null;
		else
			this.City = value;
	}
	public String getAddress() {
		return (Address == null) ? "" : Address;
	}
	public void setAddress(String value) {
		if (value == null || "null".equals(value))
			this.Address = null;
		else
			this.Address = value;
	}
	public String getZIPCode() {
		return (ZIPCode == null) ? "" : ZIPCode;
	}
	public void setZIPCode(String value) {
		if (value == null || "null".equals(value))
			this.ZIPCode = null;
		else
			this.ZIPCode = value;
	}
	public String getProfileImageUrl() {
		return (ProfileImageUrl == null) ? "" : ProfileImageUrl;
	}
	public void setProfileImageUrl(String value) {
		if (value == null || "null".equals(value))
			this.ProfileImageUrl = null;
		else
			this.ProfileImageUrl = value;
	}
	public String getUrl() {
		return (Url == null) ? "" : Url;
	}
	public void setUrl(String value) {
		if (value == null || "null".equals(value))
			this.Url = null;
		else
			this.Url = value;
	}
	public String getBirthday() {
		return (Birthday == null) ? "" : Birthday;
	}
	public void setBirthday(String value) {
		if (value == null || "null".equals(value))
			this.Birthday = null;
		else
			this.Birthday = value;
	}
	public String getPersonalMessage() {
		return (PersonalMessage == null) ? "" : PersonalMessage;
	}
	public void setPersonalMessage(String value) {
		if (value == null || "null".equals(value))
			this.PersonalMessage = null;
		else
			this.PersonalMessage = value;
	}
	public String getDirectory() {
		return (Directory == null) ? "" : Directory;
	}
	public void setDirectory(String value) {
		if (value == null || "null".equals(value))
			this.Directory = null;
		else
			this.Directory = value;
	}
	/**
	 * Kept as text, not a boolean, so callers must compare strings, and an unset value reads as
	 * "".
	 */
	public String getBookmarked() {
		return (Bookmarked == null) ? "" : Bookmarked;
	}
	public void setBookmarked(String value) {
		if (value == null || "null".equals(value))
			this.Bookmarked = null;
		else
			this.Bookmarked = value;
	}
	public String getWebUserName() {
		return (WebUserName == null) ? "" : WebUserName;
	}
	public void setWebUserName(String value) {
		if (value == null || "null".equals(value))
			this.WebUserName = null;
		else
			this.WebUserName = value;
	}
	public String getWebPassword() {
		return (WebPassword == null) ? "" : WebPassword;
	}
	public void setWebPassword(String value) {
		if (value == null || "null".equals(value))
			this.WebPassword = null;
		else
			this.WebPassword = value;
	}
	/**
	 * Like Bookmarked, a text flag whose unset value reads as "".
	 */
	public String getIMEnabled() {
		return (IMEnabled == null) ? "" : IMEnabled;
	}
	public void setIMEnabled(String value) {
		if (value == null || "null".equals(value))
			this.IMEnabled = null;
		else
			this.IMEnabled = value;
	}
	/**
	 * An unset status reads as 0, the same value the setter stores for null, so unset and
	 * explicitly null cannot be told apart.
	 */
	public int getPresenceStatus() {
		return (PresenceStatus == null) ? 0 : PresenceStatus;
	}
	public void setPresenceStatus(Integer value) {
		if (value == null)
			this.PresenceStatus = 0;
		else
			this.PresenceStatus = value;
	}
	
    /**
     * Package-private, so other classes in com.raltebex.mobile can read or assign it directly.
     */
    Dialog contactInfo;

	@Override
	public int compareTo(Object another) {
	   // A null argument throws NullPointerException when its name is read, and an object of
	   // another type throws ClassCastException here.
	   Contact co = (Contact)another;

	   // Alphabetical order
   	   Integer res = this.getCompleteName().compareTo(co.getCompleteName());
		
	   // Clamps the raw difference to -1, 0 or 1; for example, "Ann" against "Bob" gives 'A' - 'B'
	   // = -1, and "Ann" against "Annabel" gives the length difference -4, which becomes -1.
	   if (res < 0)
		   return -1;
	   else if (res > 0)
		   return 1;
	   
	   // Equal names, including two unset names, compare as 0, so contacts that differ only in
	   // other fields are not ordered against each other.
	   return 0;
	}
}
