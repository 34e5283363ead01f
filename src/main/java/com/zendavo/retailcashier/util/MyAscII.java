package com.zendavo.retailcashier.util;

/**
 * Turns hex text back into the ASCII characters it encodes, as the scale sends its weight.
 */
public class MyAscII {

    /**
     * "30302e353030" gives "00.500": every two hex digits are one character.
     */
    public static String toStringHex1(String hex) {
        StringBuilder sb = new StringBuilder(hex.length() / 2);
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }
}
