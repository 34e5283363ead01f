package com.zendavo.retailcashier.util;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the ticket markup into ESC/POS bytes and sends them to one USB printer. The markup is
 * text (printed in GBK) with these tags: &lt;BR&gt; a new line, &lt;CB&gt;...&lt;/CB&gt; centred
 * double-size text, &lt;CUT&gt; cut the paper.
 */
public class USBContentWriter {

    private static final Charset GBK = Charset.forName("GBK");
    private static final Pattern TAG = Pattern.compile("<BR>|<CB>|</CB>|<CUT>");
    private static final int TIMEOUT_MS = 3000;
    private static final int CHUNK = 1024;

    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;

    public USBContentWriter(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
    }

    public void parseXml(String content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, 0x40}); // ESC @: reset the printer
        Matcher matcher = TAG.matcher(content);
        int start = 0;
        while (matcher.find()) {
            out.write(content.substring(start, matcher.start()).getBytes(GBK));
            switch (matcher.group()) {
                case "<BR>":
                    out.write(0x0A);
                    break;
                case "<CB>":
                    out.write(new byte[]{0x1B, 0x61, 0x01, 0x1D, 0x21, 0x11}); // centre, double width and height
                    break;
                case "</CB>":
                    out.write(new byte[]{0x1D, 0x21, 0x00, 0x1B, 0x61, 0x00}); // normal size, left
                    break;
                default:
                    out.write(new byte[]{0x1D, 0x56, 0x42, 0x00}); // GS V B 0: feed and cut
                    break;
            }
            start = matcher.end();
        }
        out.write(content.substring(start).getBytes(GBK));
        send(out.toByteArray());
    }

    /**
     * Feeds n blank lines.
     */
    public void printLine(int n) throws IOException {
        send(new byte[]{0x1B, 0x64, (byte) n}); // ESC d n
    }

    private void send(byte[] data) throws IOException {
        for (int offset = 0; offset < data.length; offset += CHUNK) {
            int length = Math.min(CHUNK, data.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            if (connection.bulkTransfer(endpoint, chunk, length, TIMEOUT_MS) < 0) {
                throw new IOException("USB bulk transfer failed");
            }
        }
    }
}
