/*
 * Reads the config.ldap bundle through StringManager and checks a plain value, the exception for a
 * missing key, and the lookup of keys by suffix.
 */
package com.velsaren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.HashSet;
import java.util.MissingResourceException;

import org.junit.Test;

public class StringManagerTest {

	private final StringManager settings = StringManager.getManager("config.ldap");

	@Test
	public void readsTheLdapSettings() {
		assertEquals("corp.local", settings.getValue("ldap.default.domain"));
		assertThrows(MissingResourceException.class, () -> settings.getValue("other.org.url"));
		// Compared as sets because the test does not fix the order of the returned keys.
		assertEquals(new HashSet<String>(Arrays.asList("corp.local.url", "sales.corp.local.url")),
				new HashSet<String>(settings.getKeysEndingWith(".url")));
	}
}
