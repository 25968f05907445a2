/*
 * Holds a fixed version number, which getversion returns unchanged.
 */
package com.util;

public class VersionInfo {
	int version=23;
	
	public int getversion(){
		return version;
	}

}
