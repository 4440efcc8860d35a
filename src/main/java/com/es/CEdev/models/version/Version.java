/*
 * Represents a three-part major.minor.patch version, built by parsing a dotted string, ordered
 * field by field and printed back in the same dotted form.
 */
package com.es.CEdev.models.version;

import androidx.annotation.NonNull;

/**
 * 
 * Class used for version checking, contains a static parse method
 * 
 */
public class Version implements Comparable<Object>{
	
	public int major = 0;
	public int minor = 0;
	public int patch = 0;
	
	public Version(int major, int minor, int patch){
		
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		
	}
	
	/**
	 * The argument must be a Version, or the cast throws ClassCastException. Comparing 1.2.3 with
	 * 1.3.0 gives -1, because the majors match and 2 is less than 3.
	 */
	public int compareTo(@NonNull Object obj){
		
		Version version = (Version) obj;
		
		if(this.major < version.major) return -1;
		if(this.major == version.major && this.minor < version.minor) return -1;
		if(this.major == version.major && this.minor == version.minor && this.patch < version.patch) return -1;
		
		if(this.major > version.major) return 1;
		if(this.major == version.major && this.minor > version.minor) return 1;
		if(this.major == version.major && this.minor == version.minor && this.patch > version.patch) return 1;
		
		return 0;
		
	}
	
	public static Version parse(String String){
		
		int major = 0;
		int minor = 0;
		int patch = 0;
		
		if(String != null){
			
			String[] split = String.split("\\.");
			
			if(split.length >= 3){
				
				major = Integer.valueOf(split[0]);
				minor = Integer.valueOf(split[1]);
				patch = Integer.valueOf(split[2]);
				
			}
			
		}
		
		return new Version(major, minor, patch);
		
	}
	
	@NonNull
	public String toString(){
		
		return String.valueOf(major) + "." + String.valueOf(minor) + "." + String.valueOf(patch);
		
	}
	
}
