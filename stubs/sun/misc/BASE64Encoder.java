/*
 * Stand-in for the JDK 8 class sun.misc.BASE64Encoder, which later JDKs dropped.
 * Hands on to java.util.Base64: MIME lines of 76 characters, broken with the platform line separator.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder extends CharacterEncoder {
    public String encode(byte[] aBuffer) {
        return Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encodeToString(aBuffer);
    }
}
