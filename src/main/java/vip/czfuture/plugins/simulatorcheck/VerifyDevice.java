/*
 * Decides whether the app runs in an emulator and returns {result, detail} to JavaScript.
 * verifySimulator chains four checks with short-circuit OR: missing Bluetooth adapter or adapter
 * name, missing light sensor, emulator markers in the Build fields, and intel or amd in
 * /proc/cpuinfo. Each check writes its evidence into the shared detail map as it runs, so detail
 * only has entries for the checks reached before the first positive. callPhone and
 * checkSysProperty are separate public checks that verifySimulator does not call.
 */
package vip.czfuture.plugins.simulatorcheck;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

/*
checkIsNotRealPhone：通过/proc/cpuinfo是否有Intel或者amd等关键信息来检测是否是模拟器
 */
public class VerifyDevice extends UniModule {

    @UniJSMethod(uiThread = false)
    public void verifySimulator(UniJSCallback callback) {
        Log.d("VerifyDevice插件", "开始执行");
        // With checkAll false every !checkAll term is true, so the chain stops at the first check
        // that returns true. For example, with no light sensor, ifFeatures and the cpuinfo check
        // never run, and detail has no FINGERPRINT or cpuInfo. Setting checkAll to true would
        // leave only the Bluetooth check.
        Boolean checkAll = false;
        HashMap<String, Object> detail = new HashMap<>();
        Context context = mUniSDKInstance.getContext();
        boolean checkResult = notHasBlueTooth(detail) ||
                (!checkAll && notHasLightSensorManager(context, detail)) ||
                (!checkAll && ifFeatures(detail)) ||
                (!checkAll && checkIsNotRealPhone(detail));
        Log.d("VerifyDevice插件", "detail:" + JSON.toJSONString(detail));
        // 模拟器返回true 否则返回false.
        JSONObject result = new JSONObject();
        result.put("result", checkResult);
        result.put("detail", detail);
        callback.invoke(result);
    }

    //蓝牙
    private static boolean notHasBlueTooth(Map<String, Object> detail) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // String.valueOf turns a missing adapter into the text "null" in detail rather than a JSON
        // null.
        detail.put("bluetoothAdapter", String.valueOf(adapter));
        Log.d("VerifyDevice插件", "notHasBlueTooth:" + adapter);
        if (adapter == null) {
            return true;
        } else {
            String name = adapter.getName();
            Log.d("VerifyDevice插件", "notHasBlueTooth:" + name);
            // An adapter whose name is null or empty also counts as an emulator.
            if (TextUtils.isEmpty(name)) {
                return true;
            }
        }
        return false;
    }

    //光照
    private static boolean notHasLightSensorManager(Context context, Map<String, Object> detail) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The lookup returns null when there is no light sensor, and that alone marks the device
        // as an emulator.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        detail.put("lightSensor", String.valueOf(sensor));
        Log.d("VerifyDevice插件", "notHasLightSensorManager:" + sensor);
        if (sensor == null) {
            return true;
        } else {
            return false;
        }
    }

    //FINGERPRINT
    private static boolean ifFeatures(Map<String, Object> detail) {
        boolean isEmulator;
        // One match is enough. "generic" is matched case-sensitively at the start, while "vbox"
        // and "test-keys" are matched anywhere in the lower-cased fingerprint, so
        // "generic/sdk/..." or ".../Test-Keys" both give true.
        isEmulator = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")

                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);

        // These fields are recorded whether or not a marker matched.
        detail.put("FINGERPRINT", Build.FINGERPRINT);
        detail.put("MODEL", Build.MODEL);
        detail.put("MANUFACTURER", Build.MANUFACTURER);
        detail.put("BRAND", Build.BRAND);

        Log.d("VerifyDevice插件", "ifFeatures:" + isEmulator);
        return isEmulator;
    }

    private static boolean checkIsNotRealPhone(Map<String, Object> detail) {
        String cpuInfo = readCpuInfo();
        Log.d("VerifyDevice插件", "checkIsNotRealPhone:" + cpuInfo);
        int modelNameIndex = cpuInfo.indexOf("model name");
        int steppingIndex = cpuInfo.indexOf("stepping");
        // The excerpt is stored only when "model name" appears before "stepping", and it runs up
        // to the start of "stepping". For example, "model name : X\nstepping : 3" stores "model
        // name : X\n".
        if (modelNameIndex != -1 && steppingIndex != -1 && steppingIndex > modelNameIndex) {
            detail.put("cpuInfo", cpuInfo.substring(modelNameIndex, steppingIndex));
        }
        // "intel" or "amd" match in any case, and empty output counts as a real device.
        return !TextUtils.isEmpty(cpuInfo) && (cpuInfo.toLowerCase().contains("intel") || cpuInfo.toLowerCase().contains("amd"));
    }

    private static String readCpuInfo() {
        // The raw shell output from SystemUtil is logged as well as returned.
        String result = SystemUtil.getSingleInstance().exec("cat /proc/cpuinfo");
        Log.d("VerifyDevice插件", "readCpuInfo result" + result);
        return result;
    }

    public boolean callPhone(Context context) {
        Intent intent = new Intent();
        // resolveActivity only checks whether some app can handle a dial intent, without launching
        // it, so the fixed number is never dialled. It returns false when no dialler is installed.
        intent.setData(Uri.parse("tel:" + "123456"));
        intent.setAction(Intent.ACTION_DIAL);
        boolean canDial = intent.resolveActivity(context.getPackageManager()) != null;

        Log.d("VerifyDevice插件", "callPhone:" + canDial);
        return canDial;
    }

    public boolean checkSysProperty() {
        // Each suspicious property adds one point, and more than two points means an emulator. For
        // example, an empty baseband, a flavor containing "vbox" and a board containing "android"
        // score 3, which gives true.
        int points = 0;

        String baseBandVersion = SystemUtil.getSingleInstance().getProperty("gsm.version.baseband");
        Log.d("VerifyDevice插件", "baseBandVersion:" + baseBandVersion);
        if (TextUtils.isEmpty(baseBandVersion)) {
            points++;
        }

        String buildFlavor = SystemUtil.getSingleInstance().getProperty("ro.build.flavor");
        Log.d("VerifyDevice插件", "buildFlavor:" + buildFlavor);
        // Non-short-circuit | evaluates both sides, so the right side carries its own null check.
        // An empty value or one containing "vbox" scores a point.
        if (TextUtils.isEmpty(buildFlavor) | (buildFlavor != null && buildFlavor.contains("vbox"))) {
            points++;
        }

        String productBoard = SystemUtil.getSingleInstance().getProperty("ro.product.board");
        Log.d("VerifyDevice插件", "productBoard:" + productBoard);
        if (TextUtils.isEmpty(productBoard) | (productBoard != null && productBoard.contains("android"))) {
            points++;
        }

        String boardPlatform = SystemUtil.getSingleInstance().getProperty("ro.board.platform");
        Log.d("VerifyDevice插件", "boardPlatform:" + boardPlatform);
        if (TextUtils.isEmpty(boardPlatform) | (boardPlatform != null && boardPlatform.contains("android"))) {
            points++;
        }

        // A board and a platform that are both set but differ add another point, so a board of
        // "android" with a different platform scores twice.
        if (!TextUtils.isEmpty(productBoard) && !TextUtils.isEmpty(boardPlatform) && !productBoard.equals(boardPlatform)) {
            points++;
        }

        String cgroup = SystemUtil.getSingleInstance().exec("cat /proc/self/cgroup");
        Log.d("VerifyDevice插件", "cgroup:" + cgroup);
        // Null or empty cgroup output scores a point.
        if (cgroup == null || cgroup.length() == 0) {
            points++;
        }
        return points > 2;
    }
}
