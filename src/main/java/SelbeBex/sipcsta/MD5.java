/*
 * Hashing and random-token helpers. calculatehash gives the lowercase hex MD5 of a string's UTF-8
 * bytes, and randomString gives a random hex number.
 */
package SelbeBex.sipcsta;

import SelbeBex.logging.CstaLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

public class MD5 {
	public MD5() {
		super();
	}

	public static String calculatehash(String str) {
		final CstaLog log = CstaLog.getInstance();
		String HashStr = "";
		byte[] inbytes;
		try {
			inbytes = str.getBytes("UTF-8");
			log.deb("MD5: inbytes length " + inbytes.length);
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(inbytes);
			byte[] digest = m.digest();
			log.deb("MD5: MD5 length " + digest.length);
			char[] hexchar = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
					'9', 'a', 'b', 'c', 'd', 'e', 'f' };
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xf drops the byte's sign extension: 0xA3 is -93, so >> 4 gives -6,
				// & 0xf gives 10, written 'a', and the low nibble gives '3'. Sixteen digest bytes
				// yield 32 characters.
				HashStr += hexchar[(digest[i] >> 4) & 0xf];
				HashStr += hexchar[digest[i] & 0xf];
			}
		} catch (Exception e) {
			// Any failure, including a null input, is logged and returns an empty string.
			log.err("PalConnectionException: MD5 Exception "
					+ e.toString());
		}
		return HashStr;
	}

	public static String randomString() {
		byte[] r = new byte[2];
		Random random = new Random();
		random.nextBytes(r);
		SecureRandom number = new SecureRandom();
		// Draws 176 random bits from SecureRandom, printed as up to 44 hex digits, fewer when
		// leading bits are zero.
		return new BigInteger(88 * 2, number).toString(16);
	}

	public static void main(String[] args) {

		String str1 = "bf735ebc31bdb5551dfb9edffbc4a39c:cb410ea13df774a67bf7afa74e065cbc:00000008:ODVhODczMmIyNmQ2MTUyM2U0MGIwMDI3MjVhMDllZDIzMmY4MDVjZjQ1NWM=:auth:70a4b56cf0fec669aab2484b49c40d2d";
		String hash1 = calculatehash(str1);

		System.out.println(hash1);
	}
}
