package app.theme;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quasarel.bluetoothscanner.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public abstract class OverlayUtils {

    /**
     * Covers the whole group with a dimmed, clickable text, so the form under it cannot be used.
     * The group must lay children over each other (a FrameLayout).
     */
    public static void showOverlay(ViewGroup group, Activity activity, String text) {
        TextView overlay = new TextView(activity);
        overlay.setText(text);
        overlay.setGravity(Gravity.CENTER);
        overlay.setTextSize(18.0F);
        overlay.setTextColor(ContextCompat.getColor(activity, R.color.color_white));
        overlay.setBackgroundColor(Color.argb(200, 0, 0, 0));
        int padding = dp(activity, 16);
        overlay.setPadding(padding, padding, padding, padding);
        // Takes the touches so they do not reach the form, and stays above raised children.
        overlay.setClickable(true);
        overlay.setElevation(dp(activity, 24));
        group.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds a pro banner with a close mark at the top of the view (of the first child of a
     * ScrollView). Closing hides the banner and runs onDismiss. Returns the banner.
     */
    public static LinearLayout attachProBanner(View view, Activity activity, Function0<Unit> onDismiss) {
        LinearLayout banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_theme_orange));
        int padding = dp(activity, 8);
        banner.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(activity);
        text.setText(activity.getString(R.string.full_content_available_in_paid_text));
        text.setTextColor(ContextCompat.getColor(activity, R.color.color_white));
        banner.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));

        TextView close = new TextView(activity);
        close.setText("\u2715");
        close.setTextColor(ContextCompat.getColor(activity, R.color.color_white));
        close.setPadding(padding, 0, padding, 0);
        close.setOnClickListener(v -> {
            banner.setVisibility(View.GONE);
            onDismiss.invoke();
        });
        banner.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewGroup parent = (ViewGroup) view;
        if (parent instanceof ScrollView) parent = (ViewGroup) parent.getChildAt(0);
        parent.addView(banner, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return banner;
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
