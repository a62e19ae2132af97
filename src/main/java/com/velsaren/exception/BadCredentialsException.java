/*
 * Checked exception that the LDAP code throws when a query is made without a successful login or
 * when a directory query fails.
 */
package com.velsaren.exception;

import javax.naming.AuthenticationException;

public class BadCredentialsException extends AuthenticationException {
	public BadCredentialsException() {
	}
	
	public BadCredentialsException(String msg) {
		super(msg);
	}
}
