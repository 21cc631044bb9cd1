/*
 * Command-line driver that loads the AD connection settings from nine positional arguments and
 * prints the result of each lookup method in turn.
 */
import com.valvatia.ad.util.ADUtilities;

public class ADTest {
	public static void main(String[] args) {
		if (args.length < 9) {
			System.out.println("Usage: ADTest host domain port adminUser adminPass legalDomain userName password userDomain");
			return;
		}
		// The setters must run before the lookups, since those methods return false or an empty
		// map while host, domain or port is null.
		ADUtilities.setAdHost(args[0]);
		ADUtilities.setAdDomain(args[1]);
		ADUtilities.setAdPort(args[2]);
		ADUtilities.setAdAdminUser(args[3]);
		ADUtilities.setAdAdminPass(args[4]);
		ADUtilities.setLegalDomain(args[5]);
		System.out.println("authenticateUser: " + ADUtilities.authenticateUser(args[6], args[7]));
		System.out.println("verifyDomain: " + ADUtilities.verifyDomain(args[8]));
		System.out.println("activeUserChecking: " + ADUtilities.activeUserChecking(args[6]));
		System.out.println("getAvailableADUserInfo: " + ADUtilities.getAvailableADUserInfo());
	}
}
