// Stand-in for the Facebook SDK's GraphUser: the signed-in user's name and properties.
package com.facebook.model;

/**
 * Only two of the SDK's getters; getId and the rest are absent.
 */
public interface GraphUser {
	String getName();

	Object getProperty(String propertyName);
}
