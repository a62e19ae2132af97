/*
 * Contract for checking a user's password and reading the user's groups and directory attributes.
 * Every method may throw the naming AuthenticationException. The two constants are directory
 * attribute names that can be passed as propertyName.
 */
package com.velsaren.ldap;

import java.util.List;

import javax.naming.AuthenticationException;

public interface Authenticator {

	public boolean authenticate(String user, String password) throws AuthenticationException;

	public boolean isUserInGroup(String user, String groupname)
			throws AuthenticationException;

	public List getGroups(String user) throws AuthenticationException;

	public List getValues(String user, String propertyName) throws AuthenticationException;

	public String getValue(String user, String propertyName) throws AuthenticationException;
	
	/**
	 * Attribute name to pass to getValue to read a user's first name.
	 */
	public static String PROPERTY_FIRSTNAME="givenName";
	
	/**
	 * Attribute name to pass to getValue to read a user's last name.
	 */
	public static String PROPERTY_LASTNAME="sn";
}
