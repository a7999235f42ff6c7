/*
 * Holds one calendar entry: an id, start and end times in epoch seconds, and type, title and
 * duration strings. String getters turn a null field into an empty string. Entries sort by start
 * time, and getHour renders that start as a clock time.
 */
package com.raltebex.mobile;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Agenda implements Comparable {
	private Integer EventId;
	private Long BeginTime;
	private String Hour;
	private Long EndTime;
	private String Type;
	private String Title;
	private String Duration;
	
	public Integer getEventId() {
		return this.EventId;
	}
	
	public Long getBeginTime() {
		return this.BeginTime;
	}
	
	public Long getEndTime() {
		return this.EndTime;
	}
	
	public String getType() {
		return (this.Type == null ? "" : this.Type);
	}
	
	public String getTitle() {
		return (this.Title == null ? "" : this.Title);
	}
	
	public String getDuration() {
		return (this.Duration == null ? "" : this.Duration);
	}
	
	/**
	 * Multiplies the stored seconds by 1000 to get milliseconds and formats them in the device's
	 * default time zone, so 5400 seconds shows as 01:30 when that zone is UTC. A null start time,
	 * or any failure while formatting, gives an empty string.
	 */
	public String getHour() {
		String nStr = "";
		if (this.BeginTime == null) {
			nStr = "";
		}
		else {
			try {
				// BeginTime is in seconds
				Date hora = new Date(this.BeginTime * 1000L);
				SimpleDateFormat df = new SimpleDateFormat("HH:mm");
				nStr = df.format(hora);
			} catch (Exception e) {
				e.printStackTrace();
				nStr = "";
			}
		}
		return nStr;
	}

	public void setEventId(Integer pEventId) {
		if (pEventId == null)
			this.EventId = null;
		else
			this.EventId = pEventId;
	}
	
	public void setBeginTime(Long pBeginTime) {
		if (pBeginTime == null)
			this.BeginTime = null;
		else
			this.BeginTime = pBeginTime;
	}
	
	public void setEndTime(Long pEndTime) {
		if (pEndTime==null)
			this.EndTime = null;
		else
			this.EndTime=pEndTime;
	}
	
	public void setType(String pType) {
		if (pType == null || pType == "null")
			this.Type = null;
		else
			this.Type = pType;
	}
	
	public void setTitle(String pTitle) {
		if (pTitle == null || pTitle == "null")
			this.Title = null;
		else
			this.Title = pTitle;
	}
	
	public void setDuration(String pDuration) {
		if (pDuration == null || pDuration == "null")
			this.Duration = null;
		else
			this.Duration=pDuration;
	}

	/**
	 * Orders by BeginTime alone, so equal start times compare as 0. Both entries need a non-null
	 * BeginTime because the comparison unboxes it, and the argument must be an Agenda or the cast
	 * throws.
	 */
	@Override
	public int compareTo(Object o) {
		Agenda ag = (Agenda) o;
		Long thisHour = this.BeginTime;
		Long compHour = ag.getBeginTime();
		return (thisHour < compHour? -1 : (thisHour.longValue()==compHour.longValue() ? 0 : 1));
	}

}
