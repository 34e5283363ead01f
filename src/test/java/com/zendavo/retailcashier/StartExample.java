/*
 * Replays a script of bridge calls against a fully started app and prints every call with its
 * answer. run first fakes the devices and starts the activity, then reads the calls file line by
 * line. Results named with -> are kept in results, resolve substitutes them into later arguments,
 * and invoke picks a public AndroidTool or DBTool method by name and argument shapes. After the
 * script, render turns the bytes each printer received into readable text, followed by the
 * display, drawer and speech reports.
 */
package com.zendavo.retailcashier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.ViewGroup;
import android.webkit.WebView;

import dalvik.system.CloseGuard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.zendavo.retailcashier.util.USBConnectInfo;
import com.zendavo.retailcashier.util.USBPrinterMulti;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import woyou.aidlservice.jiuiv5.DrawerService;

/**
 * The start example: plays the host and the web runtime. It attaches a USB receipt printer (with
 * permission) and a second display, makes the cash drawer's service bindable, launches
 * MyPandoraEntryActivity, then replays the call file named by -Dcalls. Each line is
 * "Class.method [JSON array of arguments]" (AndroidTool or DBTool), "wait ms", "recreate" (Android
 * creates the activity again, as on a configuration change), or a # comment; a
 * call may end with "-> name" to keep its result for later arguments (see resolve).
 * At the end it prints what the printer received, the customer display's last script, the drawer
 * openings and the spoken texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Holds the results of earlier calls, keyed by the name after ->. A later line using the same
     * name overwrites the entry.
     */
    private final Map<String, Object> results = new HashMap<>();

    @Test
    public void run() throws Exception {
        // the app leaves cursors open in places; Android's leak reports would drown the calls
        CloseGuard.setReporter(new CloseGuard.Reporter() {
            @Override
            public void report(String message, Throwable allocationSite) {
            }

            @Override
            public void report(String message) {
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // The printer is attached before the activity is built. The loop after setup then wraps
        // each connection USBPrinterMulti holds at that point in a tap.
        AppFixtures.attach(AppFixtures.usbPrinter(22304, "PRN001"));
        ShadowDisplayManager.addDisplay("w800dp-h480dp");
        DrawerService drawer = new DrawerService();
        // Binding this component name hands the app this DrawerService, whose open count is
        // printed at the end.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"), drawer);
        ActivityController<MyPandoraEntryActivity> activity = Robolectric.buildActivity(MyPandoraEntryActivity.class).setup();
        // Running posted work lets setup finish before the printer connections are read.
        AppFixtures.idle();
        Map<String, AppFixtures.PrinterTap> printers = new LinkedHashMap<>();
        for (Map.Entry<String, USBConnectInfo> entry : USBPrinterMulti.getInstance().getUsbConnections().entrySet()) {
            printers.put(entry.getKey(), new AppFixtures.PrinterTap(entry.getValue()));
        }

        Map<String, Object> tools = new HashMap<>();
        tools.put("AndroidTool", new AndroidTool());
        tools.put("DBTool", new DBTool());
        // The path comes from -Dcalls. Without that property, Paths.get fails before any call
        // runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("wait ")) {
                // Sleeps for real so background threads can move on, then runs whatever the main
                // looper has pending.
                Thread.sleep(Long.parseLong(line.substring(5).trim()));
                AppFixtures.idle();
                continue;
            }
            if (line.equals("recreate")) {
                activity.recreate();
                AppFixtures.idle();
                continue;
            }
            String name = null;
            // Only the last " -> " names the result, and arrow > 0 ignores a line that begins with
            // one.
            int arrow = line.lastIndexOf(" -> ");
            if (arrow > 0) {
                name = line.substring(arrow + 4).trim();
                line = line.substring(0, arrow).trim();
            }
            int space = line.indexOf(' ');
            String call = space < 0 ? line : line.substring(0, space);
            // The call is split from its argument array at the first space. For example,
            // DBTool.getOrderInfoByOrderId2 ["$sale.data"] becomes the call plus a one-element
            // array whose reference resolve replaces.
            JSONArray args = space < 0 ? new JSONArray() : (JSONArray) resolve(JSON.parseArray(line.substring(space + 1)));
            String[] parts = call.split("\\.");
            Object result;
            try {
                // An unknown class name leaves tool null, and a call without a dot has no
                // parts[1]. Both throw inside the try and print as "threw ...", like any failing
                // call.
                result = invoke(tools.get(parts[0]), parts[1], args);
            } catch (Exception e) {
                // Method.invoke wraps the bridge method's own exception in
                // InvocationTargetException, so its cause is reported instead.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                result = "threw " + cause;
            }
            // Idling after every call lets work posted by the call finish before the next line
            // runs.
            AppFixtures.idle();
            if (name != null) {
                // A result is stored even when the call threw, in the form of its "threw ..."
                // string.
                results.put(name, result);
            }
            System.out.println(">> " + call + " " + args.toJSONString());
            // Strings and null print as they are, and any other result is printed as JSON.
            System.out.println("<< " + (result instanceof String || result == null ? result : JSON.toJSONString(result)));
        }

        for (Map.Entry<String, AppFixtures.PrinterTap> entry : printers.entrySet()) {
            System.out.println("== USB printer " + entry.getKey() + " received:");
            System.out.println(render(entry.getValue().all()));
        }
        SubScreen subScreen = MyPandoraEntryActivity.mainActivity.getSubScreen();
        // The customer display's WebView is taken as the first child of the SubScreen's content
        // view. Without a SubScreen the line prints null.
        WebView display = subScreen == null ? null : (WebView) ((ViewGroup) subScreen.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("== customer display last ran: " + (display == null ? null : shadowOf(display).getLastEvaluatedJavascript()));
        System.out.println("== cash drawer opened " + drawer.getOpenCount() + " time(s)");
        // The spoken texts are read back from the log under the NativeNui tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeNui")) {
            System.out.println("== " + item.msg);
        }
    }

    /**
     * A page passes on what earlier calls returned: a string argument "$name.path" stands for the
     * JSON path in the result of the call marked "-> name", and "$name" for the whole result.
     */
    private Object resolve(Object value) {
        // A reference is $ followed by a word name and optionally a dot and a path. Any other
        // string is returned unchanged.
        if (value instanceof String && ((String) value).matches("\\$\\w+(\\..+)?")) {
            String reference = (String) value;
            int dot = reference.indexOf('.');
            Object result = results.get(dot < 0 ? reference.substring(1) : reference.substring(1, dot));
            // Tools often return JSON text, so a string result starting with [ or { is parsed
            // first. For example, $sale.data.orderId takes results "sale", parses it and evaluates
            // $.data.orderId on it.
            Object json = result instanceof String && ((String) result).matches("\\s*[\\[{].*") ? JSON.parse((String) result) : result;
            return dot < 0 ? json : JSONPath.eval(json, "$" + reference.substring(dot));
        }
        // Objects and arrays are rewritten in place element by element, so references nested at
        // any depth are replaced.
        if (value instanceof JSONObject) {
            ((JSONObject) value).replaceAll((key, item) -> resolve(item));
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).replaceAll(this::resolve);
        }
        return value;
    }

    private static Object invoke(Object tool, String name, JSONArray args) throws Exception {
        // The first public method found with the right name and argument count whose parameters
        // all accept the arguments is called. Overloads that don't fit are skipped.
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
                    // A String parameter takes a string or null as it is and any other JSON value
                    // as its JSON text, so {"orderId":"1"} arrives as that text for the tool to
                    // parse.
                    values[i] = arg == null || arg instanceof String ? arg : JSON.toJSONString(arg);
                } else if (types[i] == int.class && arg instanceof Number) {
                    // An int parameter accepts any JSON number, truncated by intValue, so 2.9 is
                    // passed as 2.
                    values[i] = ((Number) arg).intValue();
                } else {
                    // Any other parameter type, or a non-number for an int, rules this method out.
                    fits = false;
                }
            }
            if (fits) {
                return method.invoke(tool, values);
            }
        }
        // Reached only when no method of that name and argument count accepts the arguments.
        throw new NoSuchMethodException(tool.getClass().getSimpleName() + "." + name + " with " + args.size() + " argument(s)");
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
            // Printable bytes are collected so that multi-byte GBK characters decode together.
            // 0x7F counts as a control byte.
            if (b >= 0x20 && b != 0x7F) {
                text.write(b);
                continue;
            }
            // A control byte ends the current run of text, which is decoded before the byte is
            // shown.
            sb.append(new String(text.toByteArray(), AppFixtures.GBK));
            text.reset();
            if (b == 0x0A) {
                sb.append('\n');
                continue;
            }
            // Control bytes other than ESC and GS are shown on their own.
            int length = 1;
            if ((b == 0x1B || b == 0x1D) && i + 1 < data.length) {
                int command = data[i + 1];
                // ESC @ takes 2 bytes, GS V followed by a byte from 'A' up takes 4, and other ESC
                // or GS commands take 3. Bytes read here are signed, so a third byte of 0x80 or
                // more counts as below 'A'. For example, 1D 56 42 00 renders as [1D 56 42 00].
                length = command == '@' ? 2 : (b == 0x1D && command == 'V' && data.length > i + 2 && data[i + 2] >= 'A') ? 4 : 3;
            }
            sb.append('[');
            // Math.min stops the bracket at the end of the data when a command is cut short.
            for (int j = i; j < Math.min(data.length, i + length); j++) {
                sb.append(String.format(j == i ? "%02X" : " %02X", data[j]));
            }
            sb.append(']');
            // Skips the command bytes just shown; the loop's own increment supplies the last step.
            i += length - 1;
        }
        // Text after the last control byte is decoded and appended at the end.
        return sb.append(new String(text.toByteArray(), AppFixtures.GBK)).toString();
    }
}
