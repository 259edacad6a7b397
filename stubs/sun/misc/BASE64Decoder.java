/*
 * Stand-in for the JDK 8 class sun.misc.BASE64Decoder, which later JDKs dropped.
 * Hands on to java.util.Base64's MIME decoder, which skips line breaks.
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder extends CharacterDecoder {
    public byte[] decodeBuffer(String inputString) throws IOException {
        return Base64.getMimeDecoder().decode(inputString);
    }
}
