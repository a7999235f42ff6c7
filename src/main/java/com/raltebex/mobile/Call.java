/*
 * Holds one call log entry with every field kept as a string. Getters return an empty string for a
 * null field. dateString2Calendar parses the connect time in the "yyyy-MM-dd HH:mm:ss" pattern.
 * compareTo uses it to order calls by connect time, and getConnectimePlusSeconds uses it to print
 * connect time plus a number of seconds in the same pattern.
 */
package com.raltebex.mobile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Call implements Comparable {
	private String DenwaCallId;
	private String ANI;
	private String Destination;
	private String CallType;//placed,received,missed
	private String ConnectTime;
	private String Duration;
	private String Description;
	
	public String getDenwaCallId() {
		return (this.DenwaCallId == null ? "" : this.DenwaCallId);
	}
	
	public String getANI() {
		return (this.ANI == null ? "" : this.ANI);
	}
	
	public String getDestination() {
		return(this.Destination == null ? "" : this.Destination);
	}
	
	public String getCallType() {
		return(this.CallType == null ? "" : this.CallType);
	}
	
	public String getConnectTime() {
		return(this.ConnectTime == null ? "" : this.ConnectTime);
	}
	
	public String getDuration() {
		return(this.Duration == null ? "" : this.Duration);
	}
	
	public String getDescription() {
		return(this.Description == null ? "" : this.Description);
	}
	
	public void setDenwaCallId(String pDenwaCallId) {
		if (pDenwaCallId == null || pDenwaCallId == "null")
			this.DenwaCallId = null;
		else
			this.DenwaCallId = pDenwaCallId;
	}
	
	public void setANI(String pANI) {
		if (pANI == null || pANI == "null")
			this.ANI = null;
		else
			this.ANI = pANI;
	}
	
	public void setDestination(String pDestination) {
		if (pDestination == null || pDestination == "null")
			this.Destination = null;
		else
			this.Destination = pDestination;
	}
	
	public void setCallType(String pCallType) {
		if (pCallType == null || pCallType == "null")
			this.CallType = null;
		else
			this.CallType = pCallType;
	}
	
	public void setConnectTime(String pConnectTime) {
		if (pConnectTime == null || pConnectTime == "null")
			this.ConnectTime = null;
		else
			this.ConnectTime = pConnectTime;
	}

	public void setDuration(String pDuration) {
		if (pDuration == null || pDuration == "null")
			this.Duration = null;
		else
			this.Duration = pDuration;
	}
	
	public void setDescription(String pDescription) {
		if (pDescription == null || pDescription == "null")
			this.Description=null;
		else
			this.Description = pDescription;
	}
	
	/**
	 * Parses ConnectTime, adds the given seconds and formats the result back in the same pattern,
	 * so a time ending 10:59:30 plus 45 seconds ends 11:00:15. A null or unparseable connect time
	 * leaves the calendar at the current moment, so the result is now plus the seconds.
	 */
	public String getConnectimePlusSeconds(int seconds) {
		String res = (this.ConnectTime == null ? "" : this.ConnectTime);
		
		Calendar cal = dateString2Calendar(res);
		cal.add(Calendar.SECOND, seconds);
		Date d1 = cal.getTime();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return (df.format(d1));
	}

	/**
	 * Compares the parsed connect times in milliseconds. The argument must be a Call or the cast
	 * throws.
	 */
	@Override
	public int compareTo(Object o) {
		Call ca = (Call) o;
		Calendar dThisDate = dateString2Calendar(this.ConnectTime);
		Calendar dObjDate = dateString2Calendar(ca.getConnectTime());
		return (dThisDate.getTimeInMillis() < dObjDate.getTimeInMillis()? -1 : (dThisDate.getTimeInMillis()==dObjDate.getTimeInMillis() ? 0 : 1));
	}
	
	/**
	 * When parsing fails, including for a null or empty string, it prints the stack trace and
	 * returns a calendar still set to the current time. Callers therefore always get a non-null
	 * Calendar.
	 */
	public Calendar dateString2Calendar(String s) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		try {
			Date d1 = df.parse(s);
			cal.setTime(d1);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return cal;
	}

}
