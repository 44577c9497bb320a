/*
 * Plain holder for a user id, a token and a token secret, all strings.
 */
package com.wellavio.today.model;

public class FlickrUser {
	
	public String id;

	public String token;

	public String tokenSecret;
	
}
