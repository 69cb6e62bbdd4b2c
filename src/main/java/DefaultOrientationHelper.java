/*
 * Reads the current rotation of the default display from the window manager system service for the
 * caller's context.
 */
import android.content.Context;
import android.view.WindowManager;

public class DefaultOrientationHelper {

    public static int getDefaultDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

}
