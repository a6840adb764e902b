package vip.czfuture.plugins.simulatorcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class VerifyDeviceTest {
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    private final VerifyDevice verifyDevice = new VerifyDevice();
    private JSONObject result;

    @Before
    public void setUp() {
        verifyDevice.mUniSDKInstance = () -> page;
    }

    @Test
    public void verifySimulatorFlagsMissingLightSensor() {
        verifyDevice.verifySimulator(data -> result = (JSONObject) data);
        assertTrue(result.getBooleanValue("result"));
        assertEquals("null", result.getJSONObject("detail").getString("lightSensor"));
        assertFalse(result.getJSONObject("detail").containsKey("FINGERPRINT"));
    }

    @Test
    public void verifySimulatorWithLightSensorChecksBuild() {
        shadowOf(page.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        ShadowBuild.setFingerprint("generic/sdk_gphone/x86");
        verifyDevice.verifySimulator(data -> result = (JSONObject) data);
        assertTrue(result.getBooleanValue("result"));
        assertEquals("generic/sdk_gphone/x86", result.getJSONObject("detail").getString("FINGERPRINT"));
    }

    @Test
    public void callPhoneNeedsAnActivityThatDials() {
        assertFalse(verifyDevice.callPhone(page));
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123456"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        assertTrue(verifyDevice.callPhone(page));
    }

    @Test
    public void checkSysPropertyScoresSuspectProperties() {
        ShadowSystemProperties.override("gsm.version.baseband", "21C20B686S000C000");
        ShadowSystemProperties.override("ro.build.flavor", "phone-user");
        ShadowSystemProperties.override("ro.product.board", "kona");
        ShadowSystemProperties.override("ro.board.platform", "kona");
        assertFalse(verifyDevice.checkSysProperty());
        ShadowSystemProperties.override("ro.build.flavor", "vbox86p-userdebug");
        ShadowSystemProperties.override("ro.product.board", "android_x86");
        assertTrue(verifyDevice.checkSysProperty());
    }
}
