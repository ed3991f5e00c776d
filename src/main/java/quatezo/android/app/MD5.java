/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 uppercase hex digits, or "" when
 * hashing fails.
 */
package quatezo.android.app;

import java.security.MessageDigest;

public class MD5
{
    public static String encrypt(String message)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text hashes to whatever
            // that charset produces.
            digest.update(message.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            for (byte value: messageDigest)
            {
                // Each byte gives two digits: for 0xAB, (0xAB & 0xF0) >> 4 = 10 gives 'A' and 0xAB
                // & 0x0F = 11 gives 'B'. The masks also remove the sign bits of negative bytes.
                hexString.append("0123456789ABCDEF".charAt((value & 0XF0) >> 4));
                hexString.append("0123456789ABCDEF".charAt(value & 0X0F));
            }

            return hexString.toString();
        }
        catch (Exception e)
        {
            // Also reached for a null message, since getBytes then throws NullPointerException.
            return "";
        }
    }
}
