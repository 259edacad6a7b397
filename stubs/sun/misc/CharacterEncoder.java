/*
 * Stand-in for the JDK 8 class sun.misc.CharacterEncoder, which later JDKs dropped.
 * Only the member that this project calls.
 */
package sun.misc;

public abstract class CharacterEncoder {
    public abstract String encode(byte[] aBuffer);
}
