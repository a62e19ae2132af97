import java.util.List;

import com.velsaren.ldap.Authenticator;
import com.velsaren.ldap.LDAPAuthenticator;

/**
 * Logs a user in through LDAPAuthenticator and prints what the directory holds for that user.
 * Arguments: user name ("alice" or "alice@corp.local"), password, group name.
 */
public class LoginExample {

	public static void main(String[] args) throws Exception {
		LDAPAuthenticator authenticator = new LDAPAuthenticator();
		if (!authenticator.authenticate(args[0], args[1])) {
			System.out.println("Login refused for " + args[0]);
			return;
		}
		// the queries take the user name without "@domain": they search in the domain just logged in to
		String user = args[0].split("@")[0];
		List groups = authenticator.getGroups(user);
		System.out.println("Logged in as " + args[0]);
		System.out.println("Groups: " + groups);
		System.out.println("Name: " + authenticator.getValue(user, Authenticator.PROPERTY_FIRSTNAME) + " "
				+ authenticator.getValue(user, Authenticator.PROPERTY_LASTNAME));
		System.out.println("In group " + args[2] + ": " + authenticator.isUserInGroup(user, args[2]));
		authenticator.cleanup();
	}
}
