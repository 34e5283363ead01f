/*
 * Stand-in for the serial port library's port finder, which cannot be had here. It lists the
 * serial device nodes (ttyS*, ttyUSB*, ttyACM*, ttyAMA*) of one folder, /dev unless the system
 * property serialport.dir names another, by name; names and paths come in the same order.
 */
package android.serialport;

import java.io.File;
import java.util.Arrays;

public class SerialPortFinder {

    private File[] findNodes() {
        File dir = new File(System.getProperty("serialport.dir", "/dev"));
        File[] nodes = dir.listFiles((folder, name) -> name.matches("tty(S|USB|ACM|AMA)\\d+"));
        if (nodes == null) {
            return new File[0];
        }
        Arrays.sort(nodes);
        return nodes;
    }

    public String[] getAllDevices() {
        return Arrays.stream(findNodes()).map(File::getName).toArray(String[]::new);
    }

    public String[] getAllDevicesPath() {
        return Arrays.stream(findNodes()).map(File::getAbsolutePath).toArray(String[]::new);
    }
}
