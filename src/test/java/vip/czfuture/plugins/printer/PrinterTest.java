package vip.czfuture.plugins.printer;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    private final BluetoothAdapter adapter = page.getSystemService(BluetoothManager.class).getAdapter();
    private final Printer printer = new Printer();
    private JSONObject result;
    private final UniJSCallback callback = data -> result = (JSONObject) data;

    @Before
    public void setUp() {
        printer.mUniSDKInstance = () -> page;
    }

    @After
    public void tearDown() {
        printer.close();
    }

    private void grant() {
        shadowOf(page.getApplication()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
    }

    /** Connects to the printer and returns its end of the socket. */
    private ShadowBluetoothSocket connect() throws IOException {
        grant();
        printer.ready(new JSONObject().fluentPut("device", ADDRESS), callback);
        return shadowOf(adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(null));
    }

    private static String received(ShadowBluetoothSocket socket) throws IOException {
        InputStream sink = socket.getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, "GB2312");
    }

    private JSONObject command(String cmd, JSONObject param) {
        printer.command(cmd, param, callback);
        return result;
    }

    private JSONObject dataPackage(int timeout) {
        return command("DATA_PACKAGE", new JSONObject().fluentPut("data", "TEXT 4 0 30 40 你好\r\nPRINT\r\n").fluentPut("timeout", timeout));
    }

    @Test
    public void bondedDevicesListsPairedDevices() {
        grant();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("LabelPrinter");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        printer.bondedDevices(callback);
        assertTrue(result.getBooleanValue("success"));
        JSONObject listed = result.getJSONArray("data").getJSONObject(0);
        assertEquals(ADDRESS, listed.getString("deviceId"));
        assertEquals("LabelPrinter", listed.getString("name"));
    }

    @Test
    public void bondedDevicesAsksForPermissionThenBluetooth() {
        printer.bondedDevices(callback);
        assertEquals("请授予蓝牙访问权限后重试", result.getString("msg"));
        assertTrue(Arrays.asList(shadowOf(page).getLastRequestedPermission().requestedPermissions).contains(BLUETOOTH_SCAN));
        grant();
        printer.bondedDevices(callback);
        assertEquals("请开启蓝牙后重试", result.getString("msg"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void readyConnectsAndSetsCountry() throws IOException {
        ShadowBluetoothSocket socket = connect();
        assertTrue(result.getBooleanValue("success"));
        assertEquals("COUNTRY CHINA\r\n", received(socket));
    }

    @Test
    public void readyReportsPermissionAddressAndConnectErrors() throws IOException {
        printer.ready(new JSONObject().fluentPut("device", ADDRESS), callback);
        assertEquals("请授予蓝牙访问权限后重试", result.getString("msg"));
        grant();
        printer.ready(new JSONObject().fluentPut("device", "not-an-address"), callback);
        assertEquals("蓝牙地址错误", result.getString("msg"));
        adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(null).close();
        printer.ready(new JSONObject().fluentPut("device", ADDRESS), callback);
        assertEquals("连接超时", result.getString("msg"));
    }

    @Test
    public void newPageStartsLabel() throws IOException {
        ShadowBluetoothSocket socket = connect();
        received(socket);
        assertTrue(command("NEW_PAGE", new JSONObject().fluentPut("height", "300").fluentPut("qty", "1")).getBooleanValue("success"));
        assertEquals("! 0 200 200 300 1\r\n", received(socket));
    }

    @Test
    public void dataPackageSendsDataAndReportsEndStatus() throws IOException {
        ShadowBluetoothSocket socket = connect();
        received(socket);
        socket.getInputStreamFeeder().write(0);
        assertTrue(dataPackage(1000).getBooleanValue("success"));
        assertEquals("TEXT 4 0 30 40 你好\r\nPRINT\r\n", received(socket));
    }

    @Test
    public void dataPackageMapsEndStatuses() throws IOException {
        ShadowBluetoothSocket socket = connect();
        socket.getInputStreamFeeder().write(1);
        assertEquals("发送失败：1", dataPackage(1000).getString("msg"));
        socket.getInputStreamFeeder().write(2);
        assertEquals("打印失败：打印机开盖", dataPackage(1000).getString("msg"));
        socket.getInputStreamFeeder().write(7);
        assertEquals("打印失败：未知的打印结果7", dataPackage(1000).getString("msg"));
        assertEquals("打印失败：获取打印结果失败，-1", dataPackage(20).getString("msg"));
    }

    @Test
    public void unknownCommandIsError() {
        assertEquals("指令【CUT】非法", command("CUT", new JSONObject()).getString("msg"));
    }

    @Test
    public void closeEndsConnection() throws IOException {
        connect();
        assertTrue(printer.close().getBooleanValue("success"));
        assertEquals("标签高度设置失败", command("NEW_PAGE", new JSONObject().fluentPut("height", "300").fluentPut("qty", "1")).getString("msg"));
        assertEquals("开启打印机状态监控失败", dataPackage(20).getString("msg"));
    }
}
