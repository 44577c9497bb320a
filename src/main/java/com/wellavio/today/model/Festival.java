/*
 * Plain holder for a festival's date, name and country, all kept as strings.
 */
package com.wellavio.today.model;

public class Festival {
	public String date;
	
	public String name;
	
	public String country;
}
