/*
 * Stand-in for the Active Directory server that LDAPAuthenticator logs in against; not a
 * directory server of its own. The LDAP protocol is the UnboundID in-memory directory's; this
 * class only adds what Active Directory does beyond it: a simple bind as "user@domain", the user
 * principal name, instead of a DN. It serves the base DN of every "<domain>.url" key in
 * config/ldap.properties, on the loopback address and the port of those URLs, with the entries
 * of stubs/directory.ldif.
 */
package com.velsaren.stubs;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.velsaren.utils.StringManager;

public class ActiveDirectoryStandIn extends InMemoryOperationInterceptor {

	private InMemoryDirectoryServer directory;

	/**
	 * Starts the directory and returns it; stop it with shutDown(true).
	 */
	public static InMemoryDirectoryServer start() throws Exception {
		StringManager settings = StringManager.getManager("config.ldap");
		int port = 0;
		List<String> baseDNs = new ArrayList<String>();
		for (String key : settings.getKeysEndingWith(".url")) {
			String domain = key.substring(0, key.length() - ".url".length());
			baseDNs.add("DC=" + domain.replaceAll("\\.", ",DC="));
			port = new URI(settings.getValue(key)).getPort();
		}
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(
				baseDNs.toArray(new String[0]));
		// no schema, so that userPrincipalName and memberOf can be stored
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getLoopbackAddress(), port, null));
		ActiveDirectoryStandIn interceptor = new ActiveDirectoryStandIn();
		config.addInMemoryOperationInterceptor(interceptor);
		interceptor.directory = new InMemoryDirectoryServer(config);
		interceptor.directory.importFromLDIF(true, "stubs/directory.ldif");
		interceptor.directory.startListening();
		return interceptor.directory;
	}

	/**
	 * Binds a user principal name as the DN of the entry that holds it; the server still checks
	 * the password against that entry's userPassword. An empty password binds anonymously.
	 */
	@Override
	public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request)
			throws LDAPException {
		SimpleBindRequest bind = request.getRequest();
		if (bind.getPassword().getValueLength() == 0) {
			// an unauthenticated bind, which Active Directory accepts as anonymous
			request.setRequest(new SimpleBindRequest());
			return;
		}
		if (DN.isValidDN(bind.getBindDN())) {
			return;
		}
		Filter filter = Filter.createEqualityFilter("userPrincipalName", bind.getBindDN());
		for (DN base : directory.getBaseDNs()) {
			SearchResultEntry user = directory.searchForEntry(base.toString(), SearchScope.SUB, filter);
			if (user != null) {
				request.setRequest(new SimpleBindRequest(user.getDN(), bind.getPassword().getValue()));
				return;
			}
		}
		throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
	}

	public static void main(String[] args) throws Exception {
		System.out.println("Directory stand-in listening on localhost:" + start().getListenPort()
				+ "; stop it with Ctrl-C");
		Thread.currentThread().join();
	}
}
