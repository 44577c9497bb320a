/*
 * Plain holder for an access token and a refresh token, both strings.
 */
package com.wellavio.today.model;

public class OneDriveUser {
	public String accessToken;
	
	public String refreshToken;
	
}
