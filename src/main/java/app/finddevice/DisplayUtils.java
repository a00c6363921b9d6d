package app.finddevice;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.quasarel.bluetoothscanner.R;

import java.util.Locale;

public abstract class DisplayUtils {

    /**
     * Loads an drawable for device from file path if available, otherwise returns default generic bt image.
     */
    public static final Drawable loadIconDrawable(Activity activity, String path) {
        Drawable drawable;

        // Null or empty path falls back to the bundled bt_unknown image; an undecodable file
        // yields null.
        if ((path == null) || path.isEmpty()) drawable = ContextCompat.getDrawable(activity, R.drawable.bt_unknown);
        else drawable = Drawable.createFromPath(path);

        return drawable;
    }

    // Prepends "user: " to the given device name.
    public static final String formatUserName(String origName) {
        // Example: "Headset" becomes "user: Headset"; null becomes "user: null".
        return String.format(Locale.US, "%s: %s", "user", origName);
    }
}
