/*
 * Converts between byte arrays and hex strings, always writing lowercase digits but reading either
 * case. Encoding splits each byte into two 4-bit table lookups. Decoding pairs characters and
 * rejects any non-hex character with an exception.
 */
package app.crypto;

import kotlin.jvm.internal.Intrinsics;

public final class HexCodec {
    private static final char[] LOWER_HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    public static final HexCodec instance = new HexCodec();
    private static final char[] UPPER_HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private HexCodec() {
    }

    public final String toHex(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        return toHexString(bytes, true);
    }

    public final byte[] hexToBytes(String hexString) {
        Intrinsics.checkNotNullParameter(hexString, "hexString");
        // The count is half the length rounded down, so "0aF" decodes to the single byte 0x0a and
        // the trailing character is ignored.
        int length = hexString.length() / 2;
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // For "ff", (15 << 4) + 15 = 255, which the byte cast stores as -1.
            result[i] = (byte) ((hexDigitValue(hexString.charAt(pos)) << 4) + hexDigitValue(hexString.charAt(pos + 1)));
        }
        return result;
    }

    private final String toHexString(byte[] bytes, boolean lowerCase) {
        if (bytes.length == 0) {
            return "";
        }
        char[] digits = lowerCase ? LOWER_HEX_DIGITS : UPPER_HEX_DIGITS;
        StringBuffer stringBuffer = new StringBuffer(bytes.length * 2);
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            // The mask removes sign extension: byte -1 shifted right by 4 is still -1, and & 15
            // makes it 15, giving 'f'.
            stringBuffer.append(digits[(bytes[i] >> 4) & 15]);
            stringBuffer.append(digits[bytes[i] & 15]);
        }
        String hex = stringBuffer.toString();
        Intrinsics.checkNotNullExpressionValue(hex, "stringBuffer.toString()");
        return hex;
    }

    private final int hexDigitValue(char c) {
        int digit = Character.digit(c, 16);
        // Character.digit returns -1 for any character that is not a digit in radix 16.
        if ((digit != -1 ? 1 : 0) != 0) {
            return digit;
        }
        throw new IllegalArgumentException("Invalid Hexadecimal Character: " + c);
    }
}
