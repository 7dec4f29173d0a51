/*
 * Tests the fenleto/pip channel: isSupported, setAutoEnter, enter and the pipChanged callback sent
 * back to Dart. The shadow Activity keeps the last params given to setPictureInPictureParams, so
 * the tests can read the aspect ratio and auto-enter flag. Without the picture-in-picture system
 * feature nothing is set and enter answers false. With it, sizes outside Android's allowed range
 * of 2.39:1 to 1:2.39 come back clamped: 1000x10 gives 239/100 and 10x1000 gives 419/1000.
 */
package com.fenleto.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.util.Rational;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PipTest.Params.class)
public class PipTest {
    /** ShadowActivity only records entering PiP; this keeps the params set. */
    @Implements(Activity.class)
    public static class Params extends ShadowActivity {
        /**
         * The last params set, or null if nothing was ever set.
         */
        PictureInPictureParams set;

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            set = params;
        }
    }

    final Dart dart = new Dart();

    Object pip(String method, Object... args) {
        // Returns the result of a successful call on the channel.
        return dart.ok("fenleto/pip", method, args);
    }

    @Test
    public void withoutPipNothingIsEntered() {
        assertEquals(false, pip("isSupported"));
        assertNull(pip("setAutoEnter", "enabled", true));
        assertEquals(false, pip("enter"));
        // No params reach the activity when the feature is missing, even with enabled set to true.
        assertNull(((Params) Shadow.extract(dart.activity)).set);
    }

    @Test
    public void autoEnterRidesOnTheParamsAndEnterEntersPip() {
        // Turning on the system feature makes isSupported answer true.
        shadowOf(dart.activity.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
        assertEquals(true, pip("isSupported"));
        pip("setAutoEnter", "enabled", true, "width", 1000, "height", 10);
        PictureInPictureParams set = ((Params) Shadow.extract(dart.activity)).set;
        assertEquals(new Rational(239, 100), set.getAspectRatio());
        assertTrue(set.isAutoEnterEnabled() && !set.isSeamlessResizeEnabled());
        // Leaving the app does not enter PiP here; only the explicit enter call below does.
        dart.controller.userLeaving();
        assertFalse(dart.activity.isInPictureInPictureMode());
        assertEquals(true, pip("enter"));
        assertTrue(dart.activity.isInPictureInPictureMode());
        // Called by hand to check that the activity forwards the mode change to Dart.
        dart.activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(List.of("fenleto/pip pipChanged true"), dart.calls);
        // With enabled left out, the call still sets new params, with the new aspect ratio.
        pip("setAutoEnter", "width", 10, "height", 1000);
        assertEquals(new Rational(419, 1000), ((Params) Shadow.extract(dart.activity)).set.getAspectRatio());
    }
}
