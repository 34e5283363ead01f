/*
 * Reads a serial weighing scale and sends it fixed commands. openWeightPort opens the device at
 * 9600 baud and starts a WeightThread that polls the input stream and passes raw bytes to
 * onDataReceived. onDataReceived rebuilds 16-byte frames as hex text in sBuffer, checks them, and
 * stores the state and weight in the static WeightData that getWeight returns. The streams, data
 * and usePortSuccess are static, so every instance shares them.
 */
package com.zendavo.retailcashier.service;

import android.serialport.SerialPort;
import android.serialport.SerialPortFinder;
import android.util.Log;

import com.zendavo.retailcashier.bean.SerialPortInfo;
import com.zendavo.retailcashier.bean.WeightData;
import com.zendavo.retailcashier.util.BccUtil;
import com.zendavo.retailcashier.util.MyAscII;
import com.zendavo.retailcashier.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class WeigherService {

    private static final String TAG = "WeigherService";
    private SerialPort weightSerialPort;
    /**
     * The reader thread updates this one object in place, so getWeight returns a live object
     * rather than a snapshot.
     */
    public static WeightData data = new WeightData();
    private SerialPortFinder finder;
    private WeightThread weightThread;
    public static OutputStream weightSerialOutputStream;
    public static InputStream weightSerialInputStream;
    private StringBuffer sBuffer = new StringBuffer();
    public static boolean usePortSuccess = false;

    public WeigherService() {
        weightSerialPort = null;
        weightThread = null;
    }

    /**
     * 获取串口列表
     */
    public List<SerialPortInfo> getSerialPorts() {

        int i = 0;

        if (finder == null) {
            finder = new SerialPortFinder();
        }

        String[] devices = finder.getAllDevices();
        for (i = 0; i < devices.length; i++) {
            Log.i(TAG, "device:" + devices[i]);
        }

        String[] devicesPathArr = finder.getAllDevicesPath();
        List<SerialPortInfo> pathList = new ArrayList<>();
        SerialPortInfo serialPortInfo;

        // Ids start at 1, and each path takes the name at the same index from getAllDevices, so
        // both finder arrays are assumed to line up.
        i = 1;
        int j = 0;
        for (String str : devicesPathArr) {
            Log.i(TAG, "path:" + str);
            serialPortInfo = new SerialPortInfo();
            serialPortInfo.setId(i);
            i++;
            serialPortInfo.setDeviceName(devices[j]);
            serialPortInfo.setDevicePath(str);
            pathList.add(serialPortInfo);

            j++;
        }

        return pathList;
    }

    /**
     * 打开串口
     */
    public void openWeightPort(String devicePath) throws Exception {

        // 先关闭
        closePort();

        try {
            // An IOException is logged, shown to the user and rethrown carrying only its message,
            // leaving usePortSuccess false and no reader started.
            weightSerialPort = new SerialPort(new File(devicePath), 9600, 0);
            Log.e(TAG, "连接设备成功:" + devicePath);
        } catch (IOException e) {
            Log.e(TAG, "连接设备失败:" + e.getMessage());
            ToastUtil.showShort("连接设备失败[" + e.getMessage() + "]");
            throw new Exception(e.getMessage());
        }
        weightSerialOutputStream = weightSerialPort.getOutputStream();
        weightSerialInputStream = weightSerialPort.getInputStream();

        ToastUtil.showShort("连接设备成功");
        usePortSuccess = true;

        // closePort above stopped the old reader, so only this thread fills sBuffer.
        weightThread = new WeightThread();
        weightThread.start();

    }

    /**
     * 关闭串口
     */
    public void closePort() {
        // Interrupting the reader also wakes it from its 100 ms sleep, so its loop exits.
        usePortSuccess = false;
        if (weightThread != null) {
            weightThread.interrupt();
            weightThread = null;
        }
        if (weightSerialPort == null) {
            return;
        }
        try {

            // Setting the static streams to null makes the reader skip reads and makes sendCommand
            // return early.
            if (weightSerialOutputStream != null) {
                weightSerialOutputStream.close();
                weightSerialOutputStream = null;
            }

            if (weightSerialInputStream != null) {
                weightSerialInputStream.close();
                weightSerialInputStream = null;
            }

        } catch (IOException e) {
            Log.e(TAG, "close stream io error:" + e.getMessage());
        }
        weightSerialPort.close();
    }

    /**
     * 获取重量
     */
    public WeightData getWeight() {
        return data;
    }


    /**
     * 处理上传回来的数据
     */
    private void onDataReceived(final byte[] buffer, final int size) {

        for (int i = 0; i < size; i++) {
            sBuffer.append(String.format("%02x", buffer[i]));

            // A frame is 16 bytes: the header 01 02, a state byte at hex 4..6, weight bytes at hex
            // 6..20, and 03 04 at hex 26..30.
            if (sBuffer.length() == 32) {
                if (sBuffer.toString().startsWith("0102")
                        && sBuffer.toString().substring(26, 30).equals("0304")) {
                    try {

                        // 检验数据
                        String checkStr = sBuffer.toString().substring(4, 26);
                        // The XOR of bytes 2 through 12 must be zero, for which checkXor returns
                        // "00"; any other frame is dropped.
                        if (BccUtil.checkXor(checkStr).equals("00")) {

                            // 状态
                            int state = Integer.parseInt(sBuffer.toString().substring(4, 6), 16);

                            // 空闲状态，有物品时为1，无物品为0
                            if (0x35 == state) {
                                data.setState(1);
                            } else if (0x37 == state) {
                                data.setState(0);
                            }

                            // State 0x2e sets 99 and keeps the previous weight; any other state,
                            // including unknown ones, parses the text that MyAscII.toStringHex1
                            // builds from hex 6..20, and parse errors are caught.
                            if (0x2e == state) {
                                // 报错误
                                data.setState(99);
                            } else {
                                // 重量（HEX）
                                double weight = Double.parseDouble(MyAscII.toStringHex1(sBuffer.toString().substring(6, 20)));
                                data.setWeight(weight);
                            }


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cleared after any correctly framed frame, whether or not its checksum
                    // passed.
                    sBuffer.delete(0, sBuffer.length());
                }
            } else if (sBuffer.length() > 32 && sBuffer.toString().endsWith("0102")) {
                sBuffer.delete(0, (sBuffer.length() - 4));
            }

            // 如果大于了，就清空
            if (sBuffer.length() > 300) {
                sBuffer.delete(0, sBuffer.length());
            }
        }
    }


    /**
     * 读取秤数据线程
     */
    private class WeightThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    // Sleeps first, then reads up to 64 bytes.
                    Thread.sleep(100);
                    byte[] buffer = new byte[64];
                    if (null == weightSerialInputStream) {
                        continue;
                    }
                    int size = weightSerialInputStream.read(buffer);
                    if (size > 0) {
                        onDataReceived(buffer, size);
                    }
                } catch (InterruptedException e) {
                    // restore the flag so the loop ends
                    interrupt();
                } catch (Exception e) {
                    // Other errors, such as a failed read, are only logged and polling continues.
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * 清皮
     */
    public void takePeel() {
        // Sends five fixed bytes, or nothing if the port is closed.
        sendCommand(0x3C, 0x54, 0x4B, 0x3E, 0x09);
    }

    /**
     * 归零
     */
    public void turnZero() {
        sendCommand(0x3C, 0x5A, 0x4B, 0x3E, 0x09);
    }

    /**
     * 串口发送指令
     */
    private synchronized void sendCommand(int... commands) {

        if (weightSerialOutputStream == null) {
            return;
        }
        // The method is synchronized, so the bytes of two commands never interleave. The local
        // copy stays non-null even if closePort clears the field during the writes. A failed write
        // skips the remaining bytes and is only logged.
        OutputStream outs = weightSerialOutputStream;

        try {
            for (int cmd : commands) {
                outs.write(cmd);
            }
        } catch (Exception e) {
            Log.e(TAG, "sendCommand error:" + e.getMessage());
        }


    }

}
