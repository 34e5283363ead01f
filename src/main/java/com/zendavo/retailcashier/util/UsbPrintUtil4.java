package com.zendavo.retailcashier.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Column layout for 58 mm receipts. Widths count GBK bytes, which is what the printer counts:
 * an ASCII character takes one column and a Chinese character two.
 */
public class UsbPrintUtil4 {

    private static final Charset GBK = Charset.forName("GBK");

    /**
     * Width of the name column that titleAddSpace pads to.
     */
    private static final int TITLE_WIDTH = 5;

    private static int gbkLength(String str) {
        return str.getBytes(GBK).length;
    }

    /**
     * Pads str on the right with spaces to size columns. Longer text is returned as it is.
     */
    public static String addSpace(String str, int size) {
        StringBuilder sb = new StringBuilder(str);
        for (int i = gbkLength(str); i < size; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * True when every character takes one column (no Chinese).
     */
    public static boolean isEn(String str) {
        return gbkLength(str) == str.length();
    }

    /**
     * Cuts str into pieces of length characters; the last piece may be shorter.
     */
    public static List<String> getStrList(String str, int length) {
        List<String> list = new ArrayList<>();
        for (int start = 0; start < str.length(); start += length) {
            list.add(str.substring(start, Math.min(str.length(), start + length)));
        }
        if (list.isEmpty()) {
            list.add("");
        }
        return list;
    }

    /**
     * Breaks str into lines of at most length columns, joined by the ticket's line break.
     */
    public static String getStringByEnter(int length, String str) throws Exception {
        StringBuilder result = new StringBuilder();
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            String ch = str.substring(i, i + 1);
            if (line.length() > 0 && gbkLength(line.toString()) + gbkLength(ch) > length) {
                result.append(line).append("<BR>");
                line.setLength(0);
            }
            line.append(ch);
        }
        return result.append(line).toString();
    }

    /**
     * Pads a name to the width of the name column.
     */
    public String titleAddSpace(String str) {
        return addSpace(str, TITLE_WIDTH);
    }
}
