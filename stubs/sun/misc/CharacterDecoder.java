/*
 * Stand-in for the JDK 8 class sun.misc.CharacterDecoder, which later JDKs dropped.
 * Only the member that this project calls.
 */
package sun.misc;

import java.io.IOException;

public abstract class CharacterDecoder {
    public abstract byte[] decodeBuffer(String inputString) throws IOException;
}
