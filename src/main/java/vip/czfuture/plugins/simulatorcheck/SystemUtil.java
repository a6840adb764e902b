package vip.czfuture.plugins.simulatorcheck;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Runs shell commands and reads Android system properties for the emulator checks.
 */
public class SystemUtil {
    private static final SystemUtil INSTANCE = new SystemUtil();

    public static SystemUtil getSingleInstance() {
        return INSTANCE;
    }

    /**
     * What the command printed on standard output; empty when it cannot run.
     */
    public String exec(String command) {
        try (InputStream in = Runtime.getRuntime().exec(command).getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The system property of that name, empty when unset. SystemProperties is hidden from the SDK.
     */
    public String getProperty(String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
