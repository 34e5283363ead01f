package com.zendavo.retailcashier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zendavo.retailcashier.util.USBConnectInfo;
import com.zendavo.retailcashier.util.USBPrinterMulti;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import woyou.aidlservice.jiuiv5.DrawerService;

/**
 * The start example: plays the host and the web runtime. It attaches a USB receipt printer (with
 * permission) and a second display, makes the cash drawer's service bindable, launches
 * MyPandoraEntryActivity, then replays the call file named by -Dcalls. Each line is
 * "Class.method [JSON array of arguments]" (AndroidTool or DBTool), "wait ms", or a # comment.
 * At the end it prints what the printer received, the customer display's last script, the drawer
 * openings and the spoken texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static final Charset GBK = Charset.forName("GBK");

    private final Map<String, ByteArrayOutputStream> printed = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice printer = receiptPrinter();
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        ShadowDisplayManager.addDisplay("w800dp-h480dp");
        DrawerService drawer = new DrawerService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"), drawer);
        Robolectric.buildActivity(MyPandoraEntryActivity.class).setup();
        idle();
        for (Map.Entry<String, USBConnectInfo> entry : USBPrinterMulti.getInstance().getUsbConnections().entrySet()) {
            drain(entry.getKey(), entry.getValue());
        }

        Map<String, Object> tools = new LinkedHashMap<>();
        tools.put("AndroidTool", new AndroidTool());
        tools.put("DBTool", new DBTool());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("wait ")) {
                Thread.sleep(Long.parseLong(line.substring(5).trim()));
                idle();
                continue;
            }
            int space = line.indexOf(' ');
            String call = space < 0 ? line : line.substring(0, space);
            JSONArray args = space < 0 ? new JSONArray() : JSON.parseArray(line.substring(space + 1));
            String[] parts = call.split("\\.");
            Object result;
            try {
                result = invoke(tools.get(parts[0]), parts[1], args);
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                result = "threw " + cause;
            }
            idle();
            System.out.println(">> " + line);
            System.out.println("<< " + (result instanceof String || result == null ? result : JSON.toJSONString(result)));
        }

        Thread.sleep(1000);
        for (Map.Entry<String, ByteArrayOutputStream> entry : printed.entrySet()) {
            System.out.println("== USB printer " + entry.getKey() + " received:");
            System.out.println(render(entry.getValue().toByteArray()));
        }
        SubScreen subScreen = MyPandoraEntryActivity.mainActivity.getSubScreen();
        WebView display = subScreen == null ? null : findWebView(subScreen.getWindow().getDecorView());
        System.out.println("== customer display last ran: " + (display == null ? null : shadowOf(display).getLastEvaluatedJavascript()));
        System.out.println("== cash drawer opened " + drawer.getOpenCount() + " time(s)");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeNui")) {
            System.out.println("== " + item.msg);
        }
    }

    private static Object invoke(Object tool, String name, JSONArray args) throws Exception {
        for (Method method : tool.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                Object arg = args.get(i);
                if (types[i] == String.class) {
                    values[i] = arg == null || arg instanceof String ? arg : JSON.toJSONString(arg);
                } else if (types[i] == int.class && arg instanceof Number) {
                    values[i] = ((Number) arg).intValue();
                } else {
                    fits = false;
                }
            }
            if (fits) {
                return method.invoke(tool, values);
            }
        }
        throw new NoSuchMethodException(tool.getClass().getSimpleName() + "." + name + " with " + args.size() + " argument(s)");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A USB printer: one interface of the printer class with a bulk-out endpoint.
     */
    private static UsbDevice receiptPrinter() {
        UsbEndpoint bulkOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{bulkOut});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 22304, 0, 0, 0, "POS", "Receipt Printer 58",
                "1.0", new UsbConfiguration[]{configuration}, "PRN001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "PRN001";
                    }
                });
    }

    /**
     * Reads what the app sends to a printer while it prints: the connection's pipe is small.
     */
    private void drain(String desc, USBConnectInfo connectInfo) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        printed.put(desc, out);
        ShadowUsbDeviceConnection connection = Shadow.extract(connectInfo.getConnection());
        InputStream in = connection.getOutgoingDataStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (out) {
                        out.write(buffer, 0, n);
                    }
                }
            } catch (Exception ignored) {
                // the pipe ends with the run
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * GBK text as text and line breaks as new lines; ESC and GS commands, and any other control
     * byte, as hex in brackets.
     */
    private static String render(byte[] data) {
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xFF;
            if (b >= 0x20 && b != 0x7F) {
                text.write(b);
                continue;
            }
            sb.append(new String(text.toByteArray(), GBK));
            text.reset();
            if (b == 0x0A) {
                sb.append('\n');
                continue;
            }
            int length = 1;
            if ((b == 0x1B || b == 0x1D) && i + 1 < data.length) {
                int command = data[i + 1];
                length = command == '@' ? 2 : (b == 0x1D && command == 'V' && data.length > i + 2 && data[i + 2] >= 'A') ? 4 : 3;
            }
            sb.append('[');
            for (int j = i; j < Math.min(data.length, i + length); j++) {
                sb.append(String.format(j == i ? "%02X" : " %02X", data[j]));
            }
            sb.append(']');
            i += length - 1;
        }
        return sb.append(new String(text.toByteArray(), GBK)).toString();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
