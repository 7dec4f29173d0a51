/*
 * Calls fenleto/device through Dart and compares replies as space-joined values. Robolectric
 * qualifiers and shadows set the screen, build fields, system features, memory and ANDROID_ID that
 * the activity reads.
 */
package com.fenleto.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.provider.Settings;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceChannelTest {
    final Dart dart = new Dart();

    /**
     * Joins the named keys' values in the order given; a missing key reads "null".
     */
    String get(String method, String keys) {
        Map<?, ?> reply = (Map<?, ?>) dart.ok("fenleto/device", method);
        String s = "";
        for (String key : keys.split(" ")) s += " " + reply.get(key);
        return s.trim();
    }

    void id(String id) {
        // Writes ANDROID_ID into the sandbox's secure settings through the activity's resolver,
        // where the device channel reads it.
        Settings.Secure.putString(dart.activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
    public void profileFollowsTheDevice() {
        // The qualifiers give 960 by 540 dp at xhdpi (density 2.0), so the screen is 1920 by 1080
        // px and the smallest width is 540 dp.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("AFTMM");
        shadowOf(dart.activity.getPackageManager()).setSystemFeature("android.hardware.type.pc", true);
        ActivityManager.MemoryInfo ram = new ActivityManager.MemoryInfo();
        // 4 << 30 bytes is 4 GiB, which the reply reports as 4096 MB.
        ram.totalMem = 4L << 30;
        shadowOf(dart.activity.getSystemService(ActivityManager.class)).setMemoryInfo(ram);
        assertEquals("true true true false 540 1920 1080 2.0 4096 AFTMM 35", get("getDeviceProfile", "uiModeTelevision"
                + " isFireTv isDesktopLike hasTouchscreen smallestWidthDp widthPx heightPx density totalRamMb model sdkInt"));
        // Changing only the model turns isFireTv off, and the fire_tv system feature alone turns
        // it back on.
        ShadowBuild.setModel("Echo");
        assertEquals("false", get("getDeviceProfile", "isFireTv"));
        shadowOf(dart.activity.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        assertEquals("true", get("getDeviceProfile", "isFireTv"));
    }

    @Test
    public void identityDerivesFromAndroidId() {
        // The loop below asks twice, because the same id must give the same mac and key on every
        // call.
        id("1234567890abcdef");
        // Python's sha256(b"fenleto:1234567890abcdef"): b7fb0bdcdef6 83603f61..; b7 -> b6: local unicast
        for (int i = 0; i < 2; i++) assertEquals("B6:FB:0B:DC:DE:F6 122977", get("getDeviceIdentity", "mac key"));
    }

    @Test
    public void identityIsNullWithoutAUsableId() {
        // A null id, a blank id and this fixed id all count as unusable: the reply still has both
        // keys, each with a null value.
        for (String id : new String[] {null, " ", "9774d56d682e549c"}) {
            id(id);
            assertEquals(Dart.args("mac", null, "key", null), dart.ok("fenleto/device", "getDeviceIdentity"));
        }
    }
}
