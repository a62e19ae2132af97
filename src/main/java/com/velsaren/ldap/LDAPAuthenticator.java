/*
 * Authenticates a user against an LDAP directory with a simple bind, then reads that user's group
 * memberships and attributes over the same bound connection. authenticate takes the domain from
 * the login or from the configured default, looks up the server URL for that domain in the
 * config.ldap bundle, builds the base DN from the domain parts and keeps the bound context in ctx.
 * The query methods need a successful authenticate on the same instance first, and throw
 * BadCredentialsException otherwise. They find the user by principal name under the base DN.
 * cleanup closes the context and clears the login state.
 */
package com.velsaren.ldap;

import com.velsaren.exception.BadCredentialsException;
import com.velsaren.utils.StringManager;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handles the 'connection/authentication' of the application with
 * the LDAP directory
 * 
 */
public class LDAPAuthenticator implements Authenticator {

	/**
	 * Set only by a successful bind and cleared at the start of each authenticate and by cleanup;
	 * every query method checks it first.
	 */
	private boolean authenticated = false;

	/**
	 * Domain of the last login attempt; the query methods build the searched principal name from
	 * it, so it must match the domain the context was bound to.
	 */
	private String domainName;

	private static Log logger = LogFactory.getLog(LDAPAuthenticator.class);
	/**
	 * The internal ldap context to be used for any operations on this
	 * authenticated connection.
	 */
	private DirContext ctx = null;
	/**
	 * Shared bundle reader; lookups through it throw MissingResourceException for absent keys.
	 */
	private StringManager stringManager;

	/**
	 * Constructor for LDAPAuthenticator. Creates a new LDAPAuthenticator
	 */
	public LDAPAuthenticator() {
		// If the bundle or the default-domain key is missing, the error is only logged and
		// domainName stays null until authenticate sets it.
		try {
			stringManager = StringManager.getManager("config.ldap");
			domainName = stringManager.getValue("ldap.default.domain");

		} catch (MissingResourceException missing) {
			logger.error("property file is missing. place it in WEB-INF/classes/config folder");
			logger.error(missing.getMessage());
			missing.printStackTrace();
		}
	}

	public boolean authenticate(String completeusername, String password)
			throws AuthenticationException {

		// Cleared before any check, so a failed attempt also blocks queries on a context left from
		// an earlier login.
		authenticated = false;
		// an empty password would make a simple bind succeed anonymously
		if (password == null || password.isEmpty()) {
			return false;
		}
		String username = completeusername;
		Hashtable<String,String> env = new Hashtable<String,String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");

		int position = completeusername.indexOf("@");
		if (position > 0) {
			username = completeusername.substring(0, position);
			domainName = completeusername.substring(position + 1);
		} else {
			// Throws an unchecked MissingResourceException out of authenticate if the
			// default-domain key is absent.
			domainName = stringManager.getValue("ldap.default.domain");
		}

		// For "corp.example.com" this gives "DC=corp,DC=example,DC=com", the search base appended
		// to the server URL.
		String domainNameToDC = splitDomains(domainName);
		// The URL key is the domain plus ".url", for example "corp.example.com.url".
		String ldapURL = getLdapURL(domainName + ".url");

		logger.debug("****** Authentication information  (START) ********");
		if (ldapURL == null) {
			logger.error("URL for the domain " + domainName
					+ " not found in the ldap.properties file");
			return false;
		}

		// The DN is concatenated with nothing in between, so the configured URL itself must end
		// where the DN can begin.
		String providerURL = ldapURL + domainNameToDC;
		logger.debug("Provider URL: " + providerURL);
		env.put(Context.PROVIDER_URL, providerURL);
		if (providerURL.startsWith("ldaps")) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
			logger.debug("Security Protocol : SSL");
		}
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		// Binds with the user-principal form user@domain, which is the same value the searches
		// later match on.
		String securityPrincipal = username + "@" + domainName;
		logger.debug("Security Principal :" + securityPrincipal);
		env.put(Context.SECURITY_PRINCIPAL, securityPrincipal);
		logger.debug("Password : *************");
		env.put(Context.SECURITY_CREDENTIALS, password);

		// Lets searches continue on the servers that referrals point to instead of stopping at
		// them.
		env.put(Context.REFERRAL, "follow");

		try {
			// Creating the context performs the bind; a rejected password arrives as
			// NamingException and yields false rather than an exception. The context of an
			// earlier login on this instance is closed first.
			if (this.ctx != null) {
				this.ctx.close();
			}
			this.ctx = new InitialDirContext(env);
		} catch (NamingException naming) {
			logger.debug("Could not create the context. Exception occured");
			logger.debug(naming.getExplanation());
			return false;
		}
		logger
				.debug(
						"ADS Authentication successfully completed. Proceeding to User Search.");
		logger.debug("****** Authentication information  (END) ********");
		// Reached only after the context was created, which means the bind was accepted.
		authenticated = true;
		return true;
	}

	/**
	 * This method cleans up the DirContext object and resets it to null.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void cleanup() throws Exception {
		// After this, every query method throws BadCredentialsException until authenticate
		// succeeds again.
		if (this.ctx != null) {
			this.ctx.close();
		}
		this.ctx = null;
		authenticated = false;
	}

	/**
	 * This method is used to split the domain names of form abc.xyz.pqr into
	 * DC=abc,DC=xyz,DC=pqr
	 * 
	 * @param domainName
	 * 
	 */

	private String splitDomains(String domainName) {
		// Each dot becomes ",DC=", with "DC=" added in front; a name without dots yields a single
		// "DC=" part.
		return "DC=" + domainName.replaceAll("\\.", ",DC=");
	}

	/**
	 * This method is used to get the ldapURL name
	 * 
	 * @param key
	 * 
	 */

	private String getLdapURL(String key) {
		// A missing key becomes null so that authenticate can log it and return false instead of
		// throwing.
		try {
			return stringManager.getValue(key);
		} catch (MissingResourceException missing) {
			logger.warn("Hostname for " + key
					+ " is not found in the properties file.");
			return null;
		}
	}

	public List getGroups(String username)
			throws AuthenticationException {

		// Queries need the context bound by an earlier successful authenticate on this instance.
		if (!authenticated) {
			throw new BadCredentialsException("User " + username
					+ " not authenticated.");
		}
		List groups = new LinkedList();
		SearchControls ctls = new SearchControls();
		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		String[] returnedAtts = { "memberOf" };// "memberOf" is the label
												// signifying 'group'. LDAP
												// specific field
		ctls.setReturningAttributes(returnedAtts);

		try {

			// The search base "" is the base DN of the provider URL. The {0} argument is passed
			// separately from the filter text, so the provider escapes it. Only the first match is
			// read.
			NamingEnumeration<SearchResult> na = ctx.search("", "userprincipalname={0}",
					new Object[] { username + "@" + domainName }, ctls);
			if (na.hasMore()) {
				SearchResult sr = na.next();
				Attributes Attrs = sr.getAttributes();
				if (Attrs != null) {
					try {
						for (NamingEnumeration<? extends Attribute> ae = Attrs.getAll(); ae
								.hasMore();) {
							Attribute attr = ae.next();

							for (NamingEnumeration e = attr.getAll(); e
									.hasMore();) {
								// Each memberOf value is a group DN reduced to its CN. A value
								// whose first part is not "CN=" adds null to the list.
								String group = parseGroupName(e.next().toString());
								groups.add(group);
								logger.debug("Adding group.."
										+ group);
							}
						}
					} catch (NamingException e) {
						logger.error("Problem listing membership: "
								+ e.getMessage(), e);
					}
				}
			}
			na.close();
		} catch (NamingException ex) {
			// Search failures are only printed, so callers get an empty or partial list rather
			// than an exception.
			ex.printStackTrace();
		}
		return groups;
	}

	public List getValues(String username, String propertyName)
			throws AuthenticationException {
		if (!authenticated) {
			throw new BadCredentialsException("User " + username
					+ " not authenticated.");
		}
		// Stays empty when the user is not found or lacks the attribute. A multi-valued attribute
		// yields one entry per value, as strings.
		List values = new LinkedList();
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		String[] attributesToQuery = new String[] { propertyName };
		
		controls.setReturningAttributes(attributesToQuery);
		try {
			logger.info("Querying the LDAP with " + controls);
			NamingEnumeration<SearchResult> names = ctx.search("", "userprincipalname={0}",
					new Object[] { username + "@" + domainName }, controls);
			if (names.hasMore()) {
				logger.info("Found names matching the query.");
				SearchResult result = names.next();

				logger.info("Search result found.." + result.getName());
				Attributes attributes = result.getAttributes();
				if (attributes != null) {
					try {
						for (NamingEnumeration<? extends Attribute> namingEnumeration = attributes
								.getAll(); namingEnumeration.hasMore();) {
							Attribute attribute = namingEnumeration
									.next();
							logger.info("Attribute level.."
									+ attribute.getID());
							for (NamingEnumeration enumeration = attribute
									.getAll(); enumeration.hasMore();) {

								String value = enumeration.next().toString();
								values.add(value);

								logger.info("Value found.." + value);
							}
						}
					} catch (NamingException namingException) {
						logger.error("Problem listing membership: "
								+ namingException.getMessage(),
								namingException);
						// Unlike getGroups, failures here are rethrown as BadCredentialsException,
						// and so are failures of the outer search.
						throw new BadCredentialsException(namingException
								.getMessage());
					}
				} else {
					logger.info("No attributes for the search result "
							+ result.getName());
				}
			}
			names.close();
			
			return values;

		} catch (NamingException namingException) {
			logger.error("Problem listing membership: "
					+ namingException.getMessage(), namingException);
			throw new BadCredentialsException(namingException.getMessage());
		}
	}

	public String getValue(String username, String propertyName) throws AuthenticationException {

		// Returns the first value that getValues produced, or null when the list is empty.
		String value = null;
		List values = getValues(username, propertyName);
		if (values != null) {
			if (values.size() > 0) {
				value = (String) values.get(0);
			}
		}
		return value;
	}

	public boolean isUserInGroup(String username, String groupname)
			throws AuthenticationException {
		if (!authenticated) {
			throw new BadCredentialsException("User " + username
					+ " not authenticated.");
		}
		boolean userInGroup = false;

		// Matching uses exact, case-sensitive CN names. A membership
		// "CN=Admins,OU=Groups,DC=corp,DC=com" matches "Admins" but not "admins" or the full DN.
		List groups = getGroups(username);
		if (groups != null) {
			userInGroup = groups.contains(groupname);
		}
		return userInGroup;
	}

	private String parseGroupName(String dn) {

		// Only the first comma-separated part is examined, and its "CN=" prefix must be upper
		// case. For "CN=Admins,OU=Groups" the result is "Admins"; for "OU=Groups" it is null.
		StringTokenizer dnTokenizer = new StringTokenizer(dn, ",");
		String parsedGroupName = null;
		if (dnTokenizer.countTokens() > 0) {
			String token = dnTokenizer.nextToken();
			if (token.startsWith("CN=")) {
				parsedGroupName = token.substring(3, token.length());
			}
		}
		return parsedGroupName;
	}
}
