package quatezo.android.app;

import java.io.IOException;

/**
 * Base64 encoding and decoding of binary data (pictures, stored passwords) as text.
 */
public class Base64 {

    /** The bytes as Base64 text, without line breaks. */
    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /** The bytes of the Base64 text (line breaks and spaces are skipped). */
    public static byte[] decode(String s) throws IOException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad Base64 text: " + e.getMessage(), e);
        }
    }
}
