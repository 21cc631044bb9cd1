/*
 * Checks user credentials against an Active Directory server over LDAPS and lists user entries
 * from it, using connection settings held in static fields filled by the setters. authenticateUser
 * and getDirObjects build the same ldaps URL from host, domain and port and bind with a simple
 * user@domain principal. getAvailableADUserInfo uses the admin bind in getDirObjects to search,
 * then reduces each entry to a few attributes keyed by account name. The setters must be called
 * first, or the lookups catch the resulting exception and return false or an empty map.
 */
package com.valvatia.ad.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class ADUtilities {

	/**
	 * Joined with adDomain to form the server name, so dc1 and example.com give dc1.example.com.
	 */
	private static String adHost;
	/**
	 * Used three ways: as the server name suffix, as the principal suffix after @, and split on
	 * dots into the DC components of the search base.
	 */
	private static String adDomain;
	private static String adPort;

	private static String adAdminUser;
	private static String adAdminPass;

	/**
	 * Compared case-insensitively by the one-argument verifyDomain.
	 */
	private static String legalDomain;

	public static void setAdAdminPass(String adAdminPass) {
		ADUtilities.adAdminPass = adAdminPass;
	}

	public static void setAdAdminUser(String adAdminUser) {
		ADUtilities.adAdminUser = adAdminUser;
	}

	public static void setAdDomain(String adDomain) {
		ADUtilities.adDomain = adDomain;
	}

	public static void setAdHost(String adHost) {
		ADUtilities.adHost = adHost;
	}

	public static void setAdPort(String adPort) {
		ADUtilities.adPort = adPort;
	}

	public static void setLegalDomain(String legalDomain) {
		ADUtilities.legalDomain = legalDomain;
	}

	/**
	 * Authenticates a user by binding to the AD server with the given
	 * credentials.
	 */

	public final static boolean authenticateUser(String userName,
			String password) {
		boolean result = false;
		try {
			// Thrown here only to reach the catch below, which turns it into a false result.
			if (adHost == null || adDomain == null || adPort == null) {
				throw new Exception("adHost, adDomain or adPort not set yet");
			}
			// an empty password makes a simple bind anonymous, which succeeds
			if (password == null || password.length() == 0) {
				return false;
			}
			Hashtable env = new Hashtable(11);
			String urlDC = new StringBuffer("ldaps://").append(adHost).append(
					".").append(adDomain).append(":").append(adPort).append(
					"/").toString();

			String adUserName = new StringBuffer(String.valueOf(userName))
					.append("@").append(adDomain).toString();

			env.put(Context.INITIAL_CONTEXT_FACTORY,
					"com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, adUserName);
			env.put(Context.SECURITY_CREDENTIALS, password);
			env.put(Context.PROVIDER_URL, urlDC);

			// Constructing the context performs the bind, so reaching the next line means the
			// credentials were accepted; the context is closed at once because only the bind
			// matters.
			new InitialLdapContext(env, null).close();
			result = true; // succeed !
		} catch (Exception e) {
			e.printStackTrace();
			result = false; // failure !
		}
		return result;
	}

	public final static boolean verifyDomain(String userDomain,
			String legalDomain) {
		// Nulls become empty strings, so with no legalDomain set only a null or empty userDomain
		// matches; EXAMPLE and example match.
		userDomain = (userDomain == null ? "" : userDomain);
		String allowedDomain = (legalDomain == null ? "" : legalDomain);
		if (legalDomain == null) {
			System.out.println("legalDomain not set yet");

		}
		return (userDomain.equalsIgnoreCase(allowedDomain));
	}

	public final static boolean verifyDomain(String userDomain) {
		return verifyDomain(userDomain, legalDomain);
	}

	// every user is treated as active
	public final static boolean activeUserChecking(String userName) {
		return true;
	}

	public final static Map getAvailableADUserInfo() {
		Map userListMap = new HashMap();
		try {

			NamingEnumeration dirObjects = getDirObjects();

			// A null enumeration ends the loop and leaves the map empty.
			while (dirObjects != null && dirObjects.hasMoreElements()) {
				// get the available user object from search result
				SearchResult dirObject = (SearchResult) dirObjects.next();
				if (dirObject == null)
					continue;

				// get the user object's attibutes
				Attributes attibutes = dirObject.getAttributes();
				if (attibutes == null)
					continue;

				// get all the attibutes of the user object
				NamingEnumeration enu = attibutes.getAll();
				Map userMap = new HashMap();
				while (enu != null && enu.hasMoreElements()) {
					// get the given attribute of the user object
					Object obj = enu.next();
					if (obj == null)
						continue;

					// get the attribute's key:value
					String[] attributeKeyValue = obj.toString().split(":");
					if (attributeKeyValue == null
							|| attributeKeyValue.length != 2
							|| attributeKeyValue[0] == null
							|| attributeKeyValue[1] == null)
						continue;

					if (attributeKeyValue[0].trim().equalsIgnoreCase(
							"displayName"))
						userMap.put("displayName", attributeKeyValue[1].trim());
					if (attributeKeyValue[0].trim().equalsIgnoreCase(
							"sAMAccountName"))
						userMap.put("sAMAccountName", attributeKeyValue[1]
								.trim());
					if (attributeKeyValue[0].trim().equalsIgnoreCase(
							"accountExpires"))
						userMap.put("accountExpires", attributeKeyValue[1]
								.trim());
					if (attributeKeyValue[0].trim().equalsIgnoreCase(
							"lockoutTime")) {
						userMap.put("lockoutTime", attributeKeyValue[1].trim());
						System.out.print(attributeKeyValue[0] + ":"
								+ attributeKeyValue[1].trim());

					}
					if (attributeKeyValue[0].trim().equalsIgnoreCase(
							"department"))
						userMap.put("department", attributeKeyValue[1].trim());
				}

				// Entries without sAMAccountName are dropped, and a repeated account name replaces
				// the earlier entry.
				if (userMap.get("sAMAccountName") != null)
					userListMap.put(userMap.get("sAMAccountName").toString(),
							userMap);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// On an exception the map still holds the users gathered before it.
		return userListMap;
	}

	private static NamingEnumeration getDirObjects() throws Exception {

		if (adHost == null || adDomain == null || adPort == null) {
			throw new Exception("adHost, adDomain or adPort not set yet");
		}

		if (adAdminUser == null || adAdminPass == null) {
			throw new Exception("ad adminuser or password not set yet");
		}

		Hashtable env = new Hashtable(11);
		// Same URL format as in authenticateUser.
		String urlDC = new StringBuffer("ldaps://").append(adHost).append(".")
				.append(adDomain).append(":").append(adPort).append("/")
				.toString();
		String dcList = "";
		// example.com becomes DC=example,DC=com.
		dcList = new StringBuffer("DC=").append(
				adDomain.replaceAll("\\.", ",DC=")).toString();
		String userName = new StringBuffer(String.valueOf(adAdminUser)).append(
				"@").append(adDomain).toString();
		String password = adAdminPass;
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, userName);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put(Context.PROVIDER_URL, urlDC);

		// With example.com this gives ou=Department,DC=example,DC=com, so only entries under that
		// unit are returned.
		String searchBase = new StringBuffer("ou=Department,").append(dcList)
				.toString();

		// Matches person objects that have any cn value; the subtree scope below also reaches
		// nested units.
		String searchFilter = "(&(objectClass=person)(cn=*))";
		LdapContext ctx = new InitialLdapContext(env, null);
		SearchControls srchInfo = new SearchControls();
		srchInfo.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration dirObjects = ctx.search(searchBase, searchFilter,
				srchInfo);
		ctx.close();
		return dirObjects;
	}

}
