/*
 * Opens an XMPP connection with the Smack library. prConnect stores fixed settings in fields,
 * copies them into a ConnectionConfiguration and connects on port 5222. It then logs in with a
 * resource name derived from the time and sends an available presence. Any failure at connect or
 * login returns null, so callers of Connect must check for null.
 */
package com.raltebex.mobile.XMPP;

import android.util.Log;

import java.util.Calendar;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class XMPPManage {
	
	/**
	 * Replaced on every Connect call and null after a failed attempt.
	 */
	private XMPPConnection connection;
	// General group
	private String Host;
	private Integer Port;
	private String Service;
	private String TruststoreType;
	private String TruststorePath;
	private ConnectionConfiguration.SecurityMode SecMode;
	private Boolean ReconnectionAllowed;
	private Boolean SendPresence;
	private Boolean RosterLoadedAtLogin;
	// TLS group
	private Boolean ExpiredCertificatesCheckEnabled;
	private Boolean NotMatchingDomainCheckEnabled;
	private Boolean SelfSignedCertificateEnabled;
	private Boolean VerifyChainEnabled;
	private Boolean VerifyRootCAEnabled;
	// SASL group
	private Boolean SASLAuthenticationEnabled;
	private Boolean CompressionEnabled;
	
	public XMPPConnection Connect(String host, String username, String password){
		return prConnect(host, username, password);
	}
	
	/**
	 * Every field below is overwritten on each call, so the fields always reflect the last
	 * attempt.
	 */
	private XMPPConnection prConnect(String host, String username, String password){

		// General group
		Host = host;
		Port = 5222;
		// The XMPP service name is taken to be the same as the host.
		Service = host;
		TruststoreType = "BKS";
		ReconnectionAllowed = false;
		SendPresence = false;
		RosterLoadedAtLogin = false;

		// TLS group
		ExpiredCertificatesCheckEnabled = false;
		NotMatchingDomainCheckEnabled = false;
		SelfSignedCertificateEnabled = true;
		VerifyChainEnabled = false;
		VerifyRootCAEnabled = false;
		// SASL group
		SASLAuthenticationEnabled = true;
		CompressionEnabled = false;

		SecMode = ConnectionConfiguration.SecurityMode.enabled;
		
		// Uses the trust store named by the javax.net.ssl.trustStore property, or otherwise the
		// BKS cacerts file under java.home.
		String path = System.getProperty("javax.net.ssl.trustStore");
	        if (path == null)
	           TruststorePath = System.getProperty("java.home") + "/etc/security/cacerts.bks";
	        else
	           TruststorePath = path;		

		ConnectionConfiguration connConfig = new ConnectionConfiguration(Host, Port, Service);
		connection = new XMPPConnection(connConfig);

		connConfig.setTruststoreType(TruststoreType);
		connConfig.setTruststorePath(TruststorePath);
		connConfig.setReconnectionAllowed(ReconnectionAllowed);
		connConfig.setSendPresence(SendPresence);
		connConfig.setRosterLoadedAtLogin(RosterLoadedAtLogin);

		//TLS
		connConfig.setExpiredCertificatesCheckEnabled(ExpiredCertificatesCheckEnabled);
		connConfig.setNotMatchingDomainCheckEnabled(NotMatchingDomainCheckEnabled);
		connConfig.setSelfSignedCertificateEnabled(SelfSignedCertificateEnabled);
		connConfig.setVerifyChainEnabled(VerifyChainEnabled);
		connConfig.setVerifyRootCAEnabled(VerifyRootCAEnabled);
		//SASL
		connConfig.setSASLAuthenticationEnabled(SASLAuthenticationEnabled);
		
		connConfig.setSecurityMode(SecMode);
		connConfig.setCompressionEnabled(CompressionEnabled);

		try 
		{
		Log.d("G", "Va a conectar");
		connection.connect();
		Log.d("G", "Conecto");

		if(connection.isConnected())
		{
			try {
				Log.d("G", "Va a hacer login");
				Calendar actualdate = Calendar.getInstance();
				// The hash of the current Date makes the resource suffix vary with login time; it
				// can be negative, giving a name such as "denwadml-…".
				String resourcename = String.valueOf(actualdate.getTime().hashCode()); 
				Log.d("", "denwadml" + resourcename);
				connection.login(username, password, "denwadml" + resourcename);
				// SendPresence is false, so login does not announce presence itself; this explicit
				// available presence does.
				Presence presence = new Presence(Presence.Type.available);
				connection.sendPacket(presence);
				Log.d("G", "Hizo login");
				}
			catch (IllegalStateException | XMPPException e)
			{
				// A login failure disconnects the already open socket before dropping the
				// reference.
				connection.disconnect();
				connection = null;
				}
		}
		else
			{
			// connect() returned without being connected, so nothing is returned.
			connection = null;
			}
		}
		catch (IllegalStateException | XMPPException e)
		{
		// The connect attempt itself failed.
		connection = null;
		}

		return connection;

	}
	
	public Integer SendMessage(String to, String text){
		Integer res = 0;
		
		return res;
		
	}

	

}
