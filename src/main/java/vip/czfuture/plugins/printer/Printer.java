/*
 * Exposes JavaScript-callable Bluetooth label-printer operations to a uni-app page on top of the
 * static PrinterHelper API, with every result built by ResultUtil. bondedDevices returns the
 * paired devices as {deviceId, name} objects. ready opens a Bluetooth port to one of those
 * addresses and sets the printer encoding and country. command looks up a Command constant by name
 * and runs its actuator against the printer. close shuts the port. The connection and the encoding
 * live as static state in PrinterHelper, which the actuators and close act on after ready has
 * opened it.
 */
package vip.czfuture.plugins.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;

import cpcl.PrinterHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import vip.czfuture.plugins.printer.util.ResultUtil;

/**
 * uni-app 蓝牙打印机模块
 */
public class Printer extends UniModule {
    String TAG = "printer";

    /**
     * 读取已绑定的蓝牙列表
     */
    @UniJSMethod(uiThread = false)
    public void bondedDevices(UniJSCallback callback) {
        Log.d(TAG, "=======SDK版本：" + Build.VERSION.SDK_INT);
        BluetoothAdapter bluetoothAdapter;
        // On API 31+ the adapter comes from BluetoothManager and the CONNECT/SCAN runtime grants
        // are checked first. Below that, the default adapter is used with no runtime check. With no
        // adapter, both report that the device has no Bluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The adapter is fetched before the permission check, but it is null-checked only
            // afterwards, so a missing permission is reported ahead of missing Bluetooth hardware.
            final BluetoothManager bluetoothManager = (BluetoothManager) mUniSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            // The error callback fires before the permission prompt is shown, and the method
            // returns without waiting for the user's answer, so JavaScript has to call again after
            // granting. A failed request is only logged because the callback has already been
            // used.
            if (!checkPermission()) {
                Log.d(TAG, "无权限");
                callback.invoke(ResultUtil.buildErrorResult("请授予蓝牙访问权限后重试"));
                try {
                    requestPermission();
                } catch (Exception e) {
                    Log.e(TAG, "请求权限失败");
                }
                return;
            } else if (bluetoothAdapter == null) {
                callback.invoke(ResultUtil.buildErrorResult("设备不支持蓝牙"));
                return;
            } else {
                Log.d(TAG, "适配器状态:" + bluetoothAdapter.isEnabled());
                // A disabled adapter opens the system enable prompt and still returns an error, so
                // no list comes back even if the user turns Bluetooth on; the caller retries.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    mUniSDKInstance.getContext().startActivity(intent);
                    callback.invoke(ResultUtil.buildErrorResult("请开启蓝牙后重试"));
                    return;
                }
            }
        } else {
            // Below API 31 there is no permission or enabled-state check; only a missing adapter
            // stops the call.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                callback.invoke(ResultUtil.buildErrorResult("设备不支持蓝牙"));
                return;
            }
        }
        // 拿到已绑定的蓝牙集合
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        // A null bonded set is treated as empty, so the call still succeeds, with an empty list.
        Log.d(TAG, "已绑定的蓝牙数:" + (bondedDevices == null ? 0 : bondedDevices.size()));
        List<JSONObject> list = new ArrayList<>();
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                if (device == null) {
                    continue;
                }
                Log.d(TAG, "绑定设备：" + device.getAddress() + "," + device.getName());
                JSONObject deviceJson = new JSONObject();
                // The address stored as deviceId is the value ready expects in its "device" field.
                deviceJson.put("deviceId", device.getAddress());
                deviceJson.put("name", device.getName());
                list.add(deviceJson);
            }
        }
        callback.invoke(ResultUtil.buildSuccessResult(list));
    }

    private boolean checkPermission() {
        // Returns true only when both BLUETOOTH_CONNECT and BLUETOOTH_SCAN are granted; if either
        // is missing it returns false.
        return ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // The prompt is shown only when the module's context is an Activity; with any other
        // context nothing is requested, and the callers still report the permission error.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            String[] permissions = new String[]{android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN};
            try {
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions, 1000);
            } catch (Exception e) {
                Log.e(TAG, "请求权限失败", e);
                // The wrapped rethrow reaches the callers: bondedDevices only logs it, and ready
                // turns it into a "request failed" error result.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 打开指定蓝牙打印机的连接并设置编码
     */
    @UniJSMethod(uiThread = false)
    public void ready(JSONObject object, UniJSCallback callback) {
        // "device" should hold the Bluetooth address that bondedDevices returned as deviceId.
        String deviceId = object.getString("device");
        Log.d(TAG, "蓝牙连接" + deviceId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                if (!checkPermission()) {
                    Log.d(TAG, "无权限");
                    requestPermission();
                    callback.invoke(ResultUtil.buildErrorResult("请授予蓝牙访问权限后重试"));
                    return;
                }
            } catch (RuntimeException e) {
                callback.invoke(ResultUtil.buildErrorResult("请求权限失败"));
                return;
            }
        }
        int portOpenBTResult = 0;
        try {
            portOpenBTResult = PrinterHelper.portOpenBT(mUniSDKInstance.getContext(), deviceId);
            Log.d(TAG, "蓝牙连接结果:" + portOpenBTResult);
            // portOpenBT return codes: 0 means connected; -1, -2 and -3 each get their own
            // message; any other value is reported with the raw code, for example "SDK返回未知错误码[5]".
            if (portOpenBTResult == -3) {
                callback.invoke(ResultUtil.buildErrorResult("打印机与SDK不匹配"));
                return;
            } else if (portOpenBTResult == -2) {
                callback.invoke(ResultUtil.buildErrorResult("蓝牙地址错误"));
                return;
            } else if (portOpenBTResult == -1) {
                callback.invoke(ResultUtil.buildErrorResult("连接超时"));
                return;
            } else if (portOpenBTResult != 0) {
                callback.invoke(ResultUtil.buildErrorResult("SDK返回未知错误码[" + portOpenBTResult + "]"));
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "打开蓝牙失败", e);
            e.printStackTrace();
            callback.invoke(ResultUtil.buildErrorResult(e.getMessage(), e));
            return;
        }
        // 设置编码
        PrinterHelper.LanguageEncode = "gb2312";
        try {
            PrinterHelper.Country("CHINA");
        } catch (Exception e) {
            callback.invoke(ResultUtil.buildErrorResult(e.getMessage(), e));
            Log.e(TAG, "设置国家失败", e);
            return;
        }
        callback.invoke(ResultUtil.buildSuccessResult());
    }

    /**
     * 执行指定的打印指令
     */
    @UniJSMethod(uiThread = false)
    public void command(String cmd, JSONObject object, UniJSCallback callback) {
        Command command = null;
        try {
            // valueOf needs the exact, case-sensitive name of a Command constant; any other string
            // produces the "illegal command" error.
            command = Command.valueOf(cmd);
        } catch (IllegalArgumentException e) {
            // callback may be null, so a page can send a command without waiting for a reply; the
            // actuator still runs.
            if (callback != null) {
                callback.invoke(ResultUtil.buildErrorResult("指令【" + cmd + "】非法"));
            }
            return;
        }
        // The actuator receives the caller's JSON unchanged, and its returned object is passed
        // back to JavaScript as it is.
        JSONObject result = command.getActuator().execute(object);
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 关闭蓝牙
     */
    @UniJSMethod(uiThread = false)
    public JSONObject close() {
        // Unlike the other methods, the result is returned directly instead of through a callback.
        try {
            PrinterHelper.portClose();
        } catch (Exception e) {
            e.printStackTrace();
            return ResultUtil.buildErrorResult("关闭蓝牙失败");
        }
        return ResultUtil.buildSuccessResult();
    }
}
