/*
 * Supplies the server address and port, each overridable through a system property, otherwise a
 * built-in default.
 */
package com.util;

public class ipsetting {

	String address=System.getProperty("ipsetting.address", "203.0.113.34");
	int port=Integer.getInteger("ipsetting.port", 8088);
	
	public String getaddress(){
		return address;
	}
	
	public int getport(){
		return port;
	}
}
