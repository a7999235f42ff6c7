/*
 * Holds one posted message together with its author's profile fields and optional coordinates, as
 * a plain data holder. Setters store whatever they receive, null included. Getters for the text
 * fields substitute an empty string for null, so callers can display or join them without null
 * checks. The numeric getters and the created_at getter return null as stored. No method depends
 * on another, so calls can come in any order.
 */
package com.raltebex.mobile;

public class Sayit {
	/**
	 * Boxed types let the ids and coordinates stay null when a value was never set.
	 */
	private Integer sayit_id;
	private Integer user_id;
	private Float geo_lat;
	private Float geo_long;
	private String entities;
	/**
	 * Kept as the raw text received; nothing here parses it into a date.
	 */
	private String created_at;
	private String sayit_text;
	private String screen_name;
	private String name;
	private String last_name;
	private String url;
	private String profile_image_url;
	
	/**
	 * @return the sayit_id
	 */
	public Integer getsayit_id() {
		return sayit_id;
	}
	/**
	 * @return the user_id
	 */
	public Integer getuser_id() {
		return user_id;
	}
	/**
	 * @return the geo_lat
	 */
	public Float getgeo_lat() {
		return geo_lat;
	}
	/**
	 * @return the geo_long
	 */
	public Float getgeo_long() {
		return geo_long;
	}
	/**
	 * @return the created_at
	 */
	public String getcreated_at() {
		// Unlike the other text getters, this returns null rather than an empty string when unset.
		return created_at;
	}
	/**
	 * @return the entities
	 */
	public String getentities() {
		// Maps null to an empty string, so a Sayit whose entities were never set yields "" here.
		return entities == null ? "" : entities;
	}
	/**
	 * @return the sayit_text
	 */
	public String getsayit_text() {
		return sayit_text == null ? "" : sayit_text;
	}
	
	/**
	 * @return the screen_name
	 */
	public String getscreen_name() {
		return screen_name == null ? "" : screen_name;
	}
	/**
	 * @return the name
	 */
	public String getname() {
		return name == null ? "" : name;
	}
	/**
	 * @return the last_name
	 */
	public String getlast_name() {
		return last_name == null ? "" : last_name;
	}
	/**
	 * @return the url
	 */
	public String geturl() {
		return url == null ? "" : url;
	}
	/**
	 * @return the profile_image_url
	 */
	public String getprofile_image_url() {
		return profile_image_url == null ? "" : profile_image_url;
	}
	
	/**
	 * Both branches store the argument as given, so passing null clears the id.
	 */
	public void setuser_id(Integer puser_id){
		if(puser_id == null)
			this.user_id = null;
		else
			this.user_id = puser_id;
	}
	public void setgeo_lat(Float pgeo_lat){
		if(pgeo_lat == null)
			this.geo_lat = null;
		else
			this.geo_lat = pgeo_lat;
	}
	public void setgeo_long(Float pgeo_long){
		if(pgeo_long == null)
			this.geo_long = null;
		else
			this.geo_long = pgeo_long;
	}

	/**
	 * Stores null or the given text unchanged; no format check is made.
	 */
	public void setcreated_at(String pcreated_at){
		if (pcreated_at == null )
			this.created_at = null;
		else
			this.created_at = pcreated_at;
	}

	public void setsayit_text(String psayit_text){
		if (psayit_text == null || psayit_text =="null")
			this.sayit_text = null;
		else
			this.sayit_text = psayit_text;
	}
	public void setentities(String pentities){
		if (pentities == null || pentities =="null")
			this.entities = null;
		else
			this.entities =  pentities;		
	}
	public void setscreen_name(String pscreen_name){
		if (pscreen_name == null || pscreen_name =="null")
			this.screen_name = null;
		else
			this.screen_name = pscreen_name;
	}
	public void setname(String pname){
		if (pname == null || pname =="null")
			this.name = null ;
		else
			this.name = pname;

	}
	public void setlast_name(String plast_name){
		if (plast_name == null || plast_name =="null")
			this.last_name = null;
		else
			this.last_name = plast_name;
	}
	public void seturl(String purl){
		if (purl == null || purl =="null")
			this.url = null ;
		else
			this.url = purl;
	}
	/**
	 * The stored value may be null; the empty-string fallback is applied only when it is read.
	 */
	public void setprofile_image_url(String pprofile_image_url){
		if (pprofile_image_url == null ||pprofile_image_url =="null")
			this.profile_image_url = null ;
		else
			this.profile_image_url = pprofile_image_url;

	}

}
