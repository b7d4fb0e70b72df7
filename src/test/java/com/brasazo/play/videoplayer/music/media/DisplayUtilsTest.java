/*
 * Checks DisplayUtils' conversions against density values set on the application's display metrics
 * and, for toPixels, on Resources.getSystem().
 */
package com.brasazo.play.videoplayer.music.media;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {
    /**
     * dp and px go by the logical density, not xdpi, and round; sp goes by the scaled density and
     * truncates; toPixels uses the system metrics and truncates.
     */
    @Test
    public void conversionsFollowTheirMetricsAndRounding() {
        Context context = RuntimeEnvironment.getApplication();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        metrics.xdpi = 160f;
        metrics.density = 1.5f;
        // 15 dp at density 1.5 is 22.5 px, rounded to 23.
        assertEquals(23, DisplayUtils.dpToPx(context, 15));
        metrics.density = 2f;
        // 7 px over 2 is 3.5 and 5 px over 2 is 2.5; both round up, to 4 and 3.
        assertEquals(4, DisplayUtils.pxToDp(context, 7));
        assertEquals(3, DisplayUtils.pxToDp(context, 5));

        metrics.density = 2.6f;
        metrics.scaledDensity = 2.6f;
        // 8 sp at 2.6 is 20.8 px, truncated to 20.
        assertEquals(20, DisplayUtils.spToPx(context, 8f));

        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        float systemDensity = system.density;
        try {
            system.density = 1.5f;
            // 10.5 dp at system density 1.5 is 15.75 px, truncated to 15.
            assertEquals(15, DisplayUtils.toPixels(TypedValue.COMPLEX_UNIT_DIP, 10.5f));
        } finally {
            // The system metrics are shared by the whole process, so the old density is put back
            // even when the assert fails.
            system.density = systemDensity;
        }
    }
}
