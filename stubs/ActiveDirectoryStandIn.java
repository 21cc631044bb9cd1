/*
 * Stand-in for Active Directory, for the tests and for trying ADTest; not part of the program.
 * An UnboundID in-memory LDAP server on 127.0.0.1, base DC=example,DC=com, loaded from
 * stubs/directory.ldif, with schema checking off. It serves LDAPS only, with the key and
 * certificate for dc.example.com in stubs/stand-in.p12 (password stand-in), and keeps the thread
 * that serves the last bind's connection, so that a connection left open shows. What it adds of
 * AD is the bind as user@domain: such a name is turned into the DN of the entry whose
 * userPrincipalName it is (with an empty password, as in AD, the bind is anonymous and succeeds).
 */
import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

public class ActiveDirectoryStandIn extends InMemoryOperationInterceptor {

	private static final String BASE = "DC=example,DC=com";

	private InMemoryDirectoryServer server;

	public static Thread lastBind;

	public static InMemoryDirectoryServer start(int port) throws Exception {
		ActiveDirectoryStandIn upnBind = new ActiveDirectoryStandIn();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// Schema checking is off here, unlike Active Directory, which rejects entries that break
		// its schema.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps",
				InetAddress.getByName("127.0.0.1"), port, new SSLUtil(new KeyStoreKeyManager(
						"stubs/stand-in.p12", "stand-in".toCharArray()), null).createSSLServerSocketFactory(), null));
		config.addInMemoryOperationInterceptor(upnBind);
		upnBind.server = new InMemoryDirectoryServer(config);
		upnBind.server.importFromLDIF(true, "stubs/directory.ldif");
		upnBind.server.startListening();
		return upnBind.server;
	}

	@Override
	public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
		lastBind = Thread.currentThread();
		SimpleBindRequest bind = request.getRequest();
		byte[] password = bind.getPassword().getValue();
		SearchResultEntry user = server.searchForEntry(BASE, SearchScope.SUB,
				Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
		if (password.length == 0) {
			// as in AD, a name with an empty password binds anonymously
			request.setRequest(new SimpleBindRequest());
		} else if (user != null) {
			request.setRequest(new SimpleBindRequest(user.getDN(), password));
		}
	}

	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer server = start(10389);
		System.out.println("Active Directory stand-in on ldaps://127.0.0.1:" + server.getListenPort() + "/, " + BASE);
	}
}
