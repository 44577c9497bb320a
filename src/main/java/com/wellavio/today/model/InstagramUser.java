/*
 * Plain holder for an access token and a user id; BgTaskFactory sends it to PushLogic when
 * ConfigManager returns one.
 */
package com.wellavio.today.model;

public class InstagramUser {
	public String accessToken;
	
	public String userId;
}
