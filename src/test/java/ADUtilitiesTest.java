/*
 * Tests ADUtilities and ADTest against an in-memory LDAPS directory that ActiveDirectoryStandIn
 * starts before each test and shuts down after it. Setup points the static ADUtilities settings at
 * that server, so tests that clear or change a setting rely on the next setup to restore it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.valvatia.ad.util.ADUtilities;

public class ADUtilitiesTest {

	private InMemoryDirectoryServer server;

	private String port;

	@Before
	public void startActiveDirectory() throws Exception {
		// Port 0 lets the listener pick a free port, which is then read back and passed to
		// ADUtilities as a string.
		server = ActiveDirectoryStandIn.start(0);
		port = String.valueOf(server.getListenPort());
		ADUtilities.setAdHost("dc");
		ADUtilities.setAdDomain("example.com");
		ADUtilities.setAdPort(port);
		ADUtilities.setAdAdminUser("admin");
		ADUtilities.setAdAdminPass("admin-pass");
		ADUtilities.setLegalDomain("example.com");
	}

	@After
	public void stopActiveDirectory() {
		// Passing true also closes client connections that are still open.
		server.shutDown(true);
	}

	@Test
	public void adTestRunsEveryJob() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush makes each println reach the buffer.
		System.setOut(new PrintStream(out, true));
		try {
			ADTest.main(new String[] { "dc", "example.com", port, "admin", "admin-pass", "example.com", "alice",
					"alice-pass", "EXAMPLE.COM" });
			// With no arguments, main is expected to print the usage line checked below.
			ADTest.main(new String[0]);
		} finally {
			// This is restored in finally so that a failing main cannot leave System.out
			// redirected for later tests.
			System.setOut(stdout);
		}
		String printed = out.toString();
		assertTrue(printed, printed.contains("authenticateUser: true\nverifyDomain: true\nactiveUserChecking: true\n"));
		assertTrue(printed, printed.contains("alice={") && printed.contains("bob={"));
		assertTrue(printed, printed.contains("Usage: ADTest host domain port"));
	}

	@Test
	public void authenticateUserBindsAsUserAtDomain() throws Exception {
		assertTrue(ADUtilities.authenticateUser("bob", "bob-pass"));
		// lastBind is the server thread that served the latest bind; it ends within 5000 ms only
		// if the client closed that connection.
		ActiveDirectoryStandIn.lastBind.join(5000);
		assertFalse("the bind's connection must be closed", ActiveDirectoryStandIn.lastBind.isAlive());
		assertFalse(ADUtilities.authenticateUser("bob", "alice-pass"));
		// The directory binds a name with an empty password anonymously and succeeds, so a true
		// result here would accept no password.
		assertFalse("an empty password must not bind anonymously", ADUtilities.authenticateUser("bob", ""));
	}

	@Test
	public void authenticateUserNeedsTheDomain() {
		ADUtilities.setAdDomain(null);
		assertFalse(ADUtilities.authenticateUser("bob", "bob-pass"));
	}

	@Test
	public void verifyDomainComparesWithTheLegalDomain() {
		// The case differs from the legal domain, so the comparison must ignore case.
		assertTrue(ADUtilities.verifyDomain("Example.Com"));
		assertFalse(ADUtilities.verifyDomain("other.com"));
		ADUtilities.setLegalDomain(null);
		assertFalse(ADUtilities.verifyDomain("example.com"));
	}

	@Test
	public void getAvailableADUserInfoListsTheDepartmentUsers() {
		Map users = ADUtilities.getAvailableADUserInfo();
		assertEquals(2, users.size());
		Map alice = (Map) users.get("alice");
		assertEquals("Alice Adams", alice.get("displayName"));
		assertEquals("Sales", alice.get("department"));
		// 9223372036854775807 is Long.MAX_VALUE, expected back as the raw attribute string.
		assertEquals("9223372036854775807", alice.get("accountExpires"));
		assertEquals("0", alice.get("lockoutTime"));
		assertEquals("Finance", ((Map) users.get("bob")).get("department"));
	}

	@Test
	public void getAvailableADUserInfoNeedsTheAdmin() {
		ADUtilities.setAdAdminPass("wrong");
		// A failed admin bind yields an empty map rather than an exception.
		assertTrue(ADUtilities.getAvailableADUserInfo().isEmpty());
		ADUtilities.setAdAdminPass(null);
		assertTrue(ADUtilities.getAvailableADUserInfo().isEmpty());
	}
}
