/*
 * XORs a hex string two digits at a time and returns the result as uppercase hex, for example
 * "0A0B" gives "01"; odd-length input throws.
 */
package com.zendavo.retailcashier.util;

public class BccUtil {
    
    public static String checkXor(String str) {
        int num = 0;
        for (int i = 0; i < str.length(); i += 2) {
            num = num ^ Integer.parseInt(str.substring(i, i + 2), 16);
        }
        return integerToHexString(num);
    }

    private static String integerToHexString(int num) {
        String result = Integer.toHexString(num);
        // A zero result "0" becomes "00".
        if (result.length() % 2 != 0) {
            result = "0" + result;
        }
        return result.toUpperCase();
    }
    
}
