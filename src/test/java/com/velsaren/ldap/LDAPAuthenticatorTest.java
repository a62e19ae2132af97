package com.velsaren.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.velsaren.exception.BadCredentialsException;
import com.velsaren.stubs.ActiveDirectoryStandIn;

public class LDAPAuthenticatorTest {

	private static InMemoryDirectoryServer directory;

	private final LDAPAuthenticator authenticator = new LDAPAuthenticator();

	@BeforeClass
	public static void startDirectory() throws Exception {
		directory = ActiveDirectoryStandIn.start();
	}

	@AfterClass
	public static void stopDirectory() {
		directory.shutDown(true);
	}

	@Test
	public void authenticateBindsOnlyWithTheRightPasswordInAConfiguredDomain() throws Exception {
		assertTrue(authenticator.authenticate("carol@sales.corp.local", "carol-pass"));
		assertTrue(authenticator.authenticate("alice", "alice-pass"));
		assertFalse(authenticator.authenticate("alice", "wrong"));
		assertFalse(authenticator.authenticate("alice", ""));
		// other.org has no ".url" key in config/ldap.properties, so it is not a configured domain
		// even though the password is right.
		assertFalse(authenticator.authenticate("alice@other.org", "alice-pass"));
	}

	@Test
	public void aFailedLoginAfterASuccessLocksTheQueries() throws Exception {
		assertTrue(authenticator.authenticate("alice", "alice-pass"));
		// The failed attempt cancels the earlier success, so queries need a fresh successful
		// login.
		assertFalse(authenticator.authenticate("alice", "wrong"));
		assertThrows(BadCredentialsException.class, () -> authenticator.getGroups("alice"));
	}

	@Test
	public void queriesBeforeAuthenticateThrow() {
		assertThrows(BadCredentialsException.class, () -> authenticator.getGroups("alice"));
		assertThrows(BadCredentialsException.class, () -> authenticator.getValues("alice", "mail"));
		assertThrows(BadCredentialsException.class, () -> authenticator.getValue("alice", "sn"));
		assertThrows(BadCredentialsException.class, () -> authenticator.isUserInGroup("alice", "Admins"));
	}

	@Test
	public void getGroupsGivesTheGroupNames() throws Exception {
		authenticator.authenticate("alice", "alice-pass");
		// List equality depends on order, so Admins must come before Developers.
		assertEquals(Arrays.asList("Admins", "Developers"), authenticator.getGroups("alice"));
		// Authenticating again switches the same instance over to bob.
		authenticator.authenticate("bob@corp.local", "bob-pass");
		assertEquals(Collections.emptyList(), authenticator.getGroups("bob"));
	}

	@Test
	public void getValuesAndGetValueReadTheUsersAttributes() throws Exception {
		authenticator.authenticate("alice", "alice-pass");
		assertEquals(Arrays.asList("alice@corp.local", "a.archer@corp.local"),
				authenticator.getValues("alice", "mail"));
		assertEquals("Alice", authenticator.getValue("alice", Authenticator.PROPERTY_FIRSTNAME));
		authenticator.authenticate("bob", "bob-pass");
		// An attribute the entry lacks gives null from getValue rather than an exception.
		assertNull(authenticator.getValue("bob", "mail"));
	}

	@Test
	public void isUserInGroupMatchesTheGroupName() throws Exception {
		authenticator.authenticate("carol@sales.corp.local", "carol-pass");
		assertTrue(authenticator.isUserInGroup("carol", "Sales"));
		assertFalse(authenticator.isUserInGroup("carol", "Admins"));
	}

	@Test
	public void cleanupClosesTheConnectionOnce() throws Exception {
		authenticator.authenticate("alice", "alice-pass");
		authenticator.cleanup();
		// Only checks that a second cleanup does not throw.
		authenticator.cleanup();
	}
}
