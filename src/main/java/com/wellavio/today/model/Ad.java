/*
 * Plain holder for two public boolean flags, one for banner ads and one for interstitial ads.
 */
package com.wellavio.today.model;

public class Ad {
	
	public boolean canShowBanner;
	
	public boolean canShowInterstitial;
}
