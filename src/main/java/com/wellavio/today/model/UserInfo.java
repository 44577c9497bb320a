/*
 * Plain holder for a person's name and birthday, both kept as strings.
 */
package com.wellavio.today.model;

public class UserInfo {
	public String birthday;

	public String name;

}
