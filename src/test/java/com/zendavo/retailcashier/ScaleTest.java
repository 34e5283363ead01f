/*
 * Runs the serial scale through the activity's WeigherService, with a temporary file as the port.
 * The file is filled with 16-byte frames built by frame, and AndroidTool.setWeightPort points the
 * reader at it. Frames are parsed on a background reader thread, so assertReading polls getWeight
 * until the expected weight and state show up. The tests cover a stored port surviving a new
 * activity, tare and zero commands appended to the port file, checksum and noise handling, and
 * port listing from a directory.
 */
package com.zendavo.retailcashier;

import static com.zendavo.retailcashier.AppFixtures.data;
import static com.zendavo.retailcashier.AppFixtures.errorMsg;
import static com.zendavo.retailcashier.AppFixtures.pause;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zendavo.retailcashier.service.WeigherService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The serial scale through AndroidTool and WeigherService as the activity joins them, with files
 * of scale frames as the port.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleTest {

    /**
     * Every test gets its own folder, so port files written for one test never feed another test's
     * reader.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AndroidTool androidTool;

    @Before
    public void setUp() throws Exception {
        // A fresh database comes first so no stored port or precision carries over. Building the
        // activity then creates the WeigherService that AndroidTool's scale calls use.
        AppFixtures.freshDatabase();
        Robolectric.buildActivity(MyPandoraEntryActivity.class).setup();
        androidTool = new AndroidTool();
    }

    /**
     * A 16-byte frame: 01 02, the state byte, seven ASCII weight characters, two spare bytes, the
     * check byte (XOR of bytes 2 to 11, or wrong on purpose), 03 04 and an end byte.
     */
    private static byte[] frame(int state, String weight, boolean goodCheck) {
        byte[] frame = new byte[16];
        frame[0] = 0x01;
        frame[1] = 0x02;
        frame[2] = (byte) state;
        // Exactly seven characters are copied, so every weight is written in a seven-character
        // form such as 002.500; a shorter string would make arraycopy throw.
        System.arraycopy(weight.getBytes(StandardCharsets.US_ASCII), 0, frame, 3, 7);
        frame[10] = 0x6B;
        frame[11] = 0x67;
        // The check is the XOR of bytes 2 to 11, covering the state byte, the seven weight
        // characters and the two spare bytes. Flipping its low bit gives a frame the reader has to
        // drop.
        int check = 0;
        for (int i = 2; i < 12; i++) {
            check ^= frame[i];
        }
        frame[12] = (byte) (goodCheck ? check : check ^ 0x01);
        frame[13] = 0x03;
        frame[14] = 0x04;
        frame[15] = 0x0D;
        return frame;
    }

    private File port(String name, byte[]... frames) throws Exception {
        // Concatenates the frames into one file. With no frames the file is empty, which is all
        // the port listing test needs.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : frames) {
            out.write(part);
        }
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * Checks the reading, giving the reader thread up to 5 s to reach it.
     */
    private void assertReading(double expectedWeight, int expectedState) {
        JSONObject weight = null;
        // 100 polls with 50 ms pauses give the reader up to 5 s. The loop returns as soon as both
        // weight and state match.
        for (int i = 0; i < 100; i++) {
            weight = data(androidTool.getWeight(), JSONObject.class);
            if (weight.getDoubleValue("weight") == expectedWeight && weight.getIntValue("state") == expectedState) {
                return;
            }
            pause(50);
        }
        // Comparing the joined strings makes a failure show the expected and the last seen
        // weight/state side by side.
        assertEquals(expectedWeight + "/" + expectedState, weight.getDoubleValue("weight") + "/" + weight.getIntValue("state"));
    }

    @Test
    public void storedPortIsOpenedAndItsWeightsRead() throws Exception {
        // State byte 0x35 is reported as state 1, and the weight 2.5 is parsed from the ASCII
        // text.
        File first = port("ttyS1", frame(0x35, "002.500", true));
        data(androidTool.setWeightPort(first.getPath()), String.class);
        assertReading(2.5, 1);
        // getWeighterState succeeds on the open port, and getWeigherPort returns the stored path.
        data(androidTool.getWeighterState(), String.class);
        assertEquals(first.getPath(), androidTool.getWeigherPort());

        data(androidTool.setWeightPrecision("2"), String.class);
        JSONObject config = data(androidTool.getWeightConfig(), JSONObject.class);
        assertEquals(first.getPath(), config.getString("weightPort"));
        assertEquals("2", config.getString("weightPrecision"));

        // The reading ends on the last frame, so 0.815 replaces the zero frame before it.
        File second = port("ttyS2", frame(0x37, "000.000", true), frame(0x35, "000.815", true));
        data(androidTool.setWeightPort(second.getPath()), String.class);
        assertReading(0.815, 1);

        // A second activity keeps the same static WeigherService, and the rewritten port file
        // delivers 1.25 to that reader.
        WeigherService before = MyPandoraEntryActivity.weigherService;
        Files.write(second.toPath(), frame(0x35, "001.250", true));
        Robolectric.buildActivity(MyPandoraEntryActivity.class).setup();
        assertSame(before, MyPandoraEntryActivity.weigherService);
        assertReading(1.25, 1);
    }

    @Test
    public void tareAndZeroWriteTheirCommandsToThePort() throws Exception {
        File scale = port("ttyUSB0", frame(0x35, "000.300", true));
        data(androidTool.setWeightPort(scale.getPath()), String.class);
        data(androidTool.takePeel(), String.class);
        data(androidTool.turnZero(), String.class);
        // The port file holds the 16-byte frame followed by what takePeel and then turnZero wrote,
        // five bytes for each command in call order.
        byte[] written = Files.readAllBytes(scale.toPath());
        assertArrayEquals(new byte[]{0x3C, 0x54, 0x4B, 0x3E, 0x09, 0x3C, 0x5A, 0x4B, 0x3E, 0x09},
                Arrays.copyOfRange(written, 16, written.length));
    }

    @Test
    public void framesCountOnlyWithTheirCheckAndAfterNoiseTheNextFrameIsRead() throws Exception {
        byte[] noise = {0x55, 0x01, 0x7F};
        data(androidTool.setWeightPort(port("ttyS3", noise, frame(0x35, "001.500", true), frame(0x35, "003.250", true),
                frame(0x35, "009.999", false)).getPath()), String.class);
        // The three noise bytes are skipped and both good frames read. The frame with a wrong
        // check is ignored, so 300 ms later the reading is still 3.25.
        assertReading(3.25, 1);
        pause(300);
        assertReading(3.25, 1);

        data(androidTool.setWeightPort(port("ttyS4", frame(0x2E, "000.000", true)).getPath()), String.class);
        // State byte 0x2E gives state 99 and leaves the previous weight of 3.25 in place.
        assertReading(3.25, 99);

        data(androidTool.setWeightPort(port("ttyS5", frame(0x37, "000.000", true)).getPath()), String.class);
        // State byte 0x37 gives state 0 with weight 0.
        assertReading(0, 0);
    }

    @Test
    public void serialPortsAreListedAndABadPortGivesItsError() throws Exception {
        // serialport.dir points the port scan at the temporary folder. Clearing it in finally
        // keeps later tests on the default.
        System.setProperty("serialport.dir", folder.getRoot().getPath());
        try {
            assertEquals("没有发现串口设备", errorMsg(androidTool.getSerialPorts()));
            port("ttyUSB0");
            port("ttyS1");
            port("notes.txt");
            JSONArray ports = data(androidTool.getSerialPorts(), JSONArray.class);
            // Only the tty files are listed, sorted by path, so ttyS1 comes before ttyUSB0 and
            // notes.txt is left out.
            assertEquals(Arrays.asList(new File(folder.getRoot(), "ttyS1").getPath(), new File(folder.getRoot(), "ttyUSB0").getPath()), ports);
        } finally {
            System.clearProperty("serialport.dir");
        }

        String missing = new File(folder.getRoot(), "ttyS9").getPath();
        // Opening a missing device fails with the file-not-found message. The path is still
        // stored, getWeighterState reports an empty error, and precision stays at its default of
        // 3.
        assertEquals(missing + " (No such file or directory)", errorMsg(androidTool.setWeightPort(missing)));
        assertEquals("", errorMsg(androidTool.getWeighterState()));
        assertEquals(missing, androidTool.getWeigherPort());
        assertEquals("3", androidTool.getWeightPrecision());
    }
}
