package vip.czfuture.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONPath;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Example host: does uni-app's part under Robolectric, with an Activity as the page. It reads the
 * script named by -Dscript a line at a time: module calls as a page makes them, and what the
 * phone's user, its paired devices and the printer do. After each line it prints what the printer
 * received.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    private final BluetoothAdapter adapter = page.getSystemService(BluetoothManager.class).getAdapter();
    private final Map<String, Object> modules = new HashMap<>();
    private final Set<BluetoothDevice> paired = new HashSet<>();

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "src/test/java/vip/czfuture/plugins/example.page");
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                act(line);
            } catch (InvocationTargetException e) {
                System.out.println("  thrown: " + e.getCause());
            }
            String received = received();
            if (!received.isEmpty()) {
                System.out.println("  printer received: " + received.replace("\r\n", "\\r\\n"));
            }
        }
    }

    private void act(String line) throws Exception {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "grant":
                shadowOf(page.getApplication()).grantPermissions(shadowOf(page).getLastRequestedPermission().requestedPermissions);
                return;
            case "bluetooth":
                shadowOf(adapter).setEnabled("on".equals(words[1]));
                return;
            case "pair":
                BluetoothDevice device = adapter.getRemoteDevice(words[1]);
                shadowOf(device).setName(words[2]);
                paired.add(device);
                shadowOf(adapter).setBondedDevices(paired);
                return;
            case "light-sensor":
                shadowOf(page.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
                return;
            case "printer-status":
                printer().getInputStreamFeeder().write(Integer.parseInt(words[1]));
                return;
            default:
                call(line);
        }
    }

    /** MODULE.METHOD(ARGS): ARGS is a JSON list, converted to the method's parameter types. */
    private void call(String line) throws Exception {
        String name = line.substring(0, line.indexOf('.'));
        String method = line.substring(name.length() + 1, line.indexOf('('));
        JSONArray args = JSON.parseArray("[" + line.substring(line.indexOf('(') + 1, line.lastIndexOf(')')) + "]");
        Object module = modules.containsKey(name) ? modules.get(name) : create(name);
        for (Method m : module.getClass().getMethods()) {
            if (!m.getName().equals(method)) {
                continue;
            }
            if (!m.isAnnotationPresent(UniJSMethod.class)) {
                System.out.println("  refused: " + method + " is not a @UniJSMethod");
                return;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0, arg = 0; i < types.length; i++) {
                values[i] = types[i] == UniJSCallback.class
                        ? (UniJSCallback) data -> System.out.println("  " + name + "." + method + " -> " + JSON.toJSONString(data))
                        : args.getObject(arg++, types[i]);
            }
            Object returned = m.invoke(module, values);
            if (m.getReturnType() != void.class) {
                System.out.println("  " + name + "." + method + " returned " + JSON.toJSONString(returned));
            }
            return;
        }
        System.out.println("  no method " + method + " in " + name);
    }

    /** Creates the module that package.json registers under that name, once, on the page. */
    private Object create(String name) throws Exception {
        Object json = JSON.parse(new String(Files.readAllBytes(Paths.get("package.json"))));
        List<?> found = (List<?>) JSONPath.eval(json, "$._dp_nativeplugin.android.plugins[name='" + name + "'].class");
        UniModule module = (UniModule) Class.forName((String) found.get(0)).getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = () -> page;
        modules.put(name, module);
        return module;
    }

    /** The printer's end of the one RFCOMM socket that Robolectric hands out. */
    private static ShadowBluetoothSocket printer() {
        BluetoothSocket socket = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
        return socket == null ? null : shadowOf(socket);
    }

    private static String received() throws Exception {
        ShadowBluetoothSocket printer = printer();
        if (printer == null) {
            return "";
        }
        InputStream sink = printer.getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, Charset.forName("GB2312"));
    }
}
