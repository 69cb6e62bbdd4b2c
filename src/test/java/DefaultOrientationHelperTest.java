/*
 * Checks under Robolectric that DefaultOrientationHelper.getDefaultDisplayRotation reads the
 * default display: the test sets the shadow display to ROTATION_90 and expects that same value
 * back for the application context.
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class DefaultOrientationHelperTest {

    @Test
    public void returnsTheDefaultDisplaysRotation() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);

        assertEquals(Surface.ROTATION_90,
                DefaultOrientationHelper.getDefaultDisplayRotation(RuntimeEnvironment.getApplication()));
    }
}
