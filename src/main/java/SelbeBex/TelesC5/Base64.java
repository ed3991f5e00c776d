package SelbeBex.TelesC5;

/**
 * Base64 (RFC 4648 alphabet, with '=' padding) for the REST client: the Basic authorization
 * value, PEM certificate and key bodies, the PKCS#12 store and data files streamed in a JSON
 * string.
 */
public class Base64 {

	/** encodeBytes option: end a line after every 76 output characters. */
	private static final int DO_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;

	private static final char[] ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private static final byte[] DECODABET = new byte[128];
	private static final byte WHITE_SPACE = -5;
	private static final byte INVALID = -9;

	static {
		java.util.Arrays.fill(DECODABET, INVALID);
		for (int i = 0; i < ALPHABET.length; i++)
			DECODABET[ALPHABET[i]] = (byte)i;
		DECODABET[' '] = WHITE_SPACE;
		DECODABET['\t'] = WHITE_SPACE;
		DECODABET['\r'] = WHITE_SPACE;
		DECODABET['\n'] = WHITE_SPACE;
	}

	public static String encodeBytes(byte[] source) {
		return encodeBytes(source, 0);
	}

	public static String encodeBytes(byte[] source, int options) {
		boolean breakLines = (options & DO_BREAK_LINES) != 0;
		StringBuilder sb = new StringBuilder((source.length + 2) / 3 * 4 + source.length / 57 + 1);
		int lineLength = 0;
		for (int i = 0; i < source.length; i += 3) {
			int n = source.length - i;
			int b0 = source[i] & 0xff;
			int b1 = n > 1 ? source[i + 1] & 0xff : 0;
			int b2 = n > 2 ? source[i + 2] & 0xff : 0;
			sb.append(ALPHABET[b0 >>> 2]);
			sb.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >>> 4)]);
			sb.append(n > 1 ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >>> 6)] : '=');
			sb.append(n > 2 ? ALPHABET[b2 & 0x3f] : '=');
			lineLength += 4;
			if (breakLines && lineLength >= MAX_LINE_LENGTH && n > 3) {
				sb.append('\n');
				lineLength = 0;
			}
		}
		return sb.toString();
	}

	public static byte[] decode(byte[] source) {
		return decode(source, 0, source.length, 0);
	}

	/**
	 * Decodes len characters from off; white space is skipped and decoding ends at the first '='.
	 * A character outside the alphabet, or a lone character left over at the end, throws an
	 * IllegalArgumentException. options is not used.
	 */
	public static byte[] decode(byte[] source, int off, int len, int options) {
		byte[] out = new byte[len * 3 / 4 + 3];
		int outLen = 0;
		int acc = 0;
		int quad = 0;
		for (int i = off; i < off + len; i++) {
			int c = source[i] & 0xff;
			if (c == '=')
				break;
			byte d = c < 128 ? DECODABET[c] : INVALID;
			if (d == WHITE_SPACE)
				continue;
			if (d == INVALID)
				throw new IllegalArgumentException("Bad Base64 input character '" + (char)c + "' at " + i);
			acc = (acc << 6) | d;
			if (++quad == 4) {
				out[outLen++] = (byte)(acc >> 16);
				out[outLen++] = (byte)(acc >> 8);
				out[outLen++] = (byte)acc;
				acc = 0;
				quad = 0;
			}
		}
		if (quad == 1)
			throw new IllegalArgumentException("Truncated Base64 input");
		if (quad == 2) {
			out[outLen++] = (byte)(acc >> 4);
		} else if (quad == 3) {
			out[outLen++] = (byte)(acc >> 10);
			out[outLen++] = (byte)(acc >> 2);
		}
		byte[] result = new byte[outLen];
		System.arraycopy(out, 0, result, 0, outLen);
		return result;
	}
}
