public class ADTest {
	public static void main(String[] args) {
		throw new Error("Unresolved compilation problem: \n\tThe method setLegalDomain(String) is undefined for the type ADUtilities\n");
	}
}
