/*
 * Shows a screen explaining why access to nearby devices is needed. onCreate turns on edge-to-edge
 * drawing, inflates the view binding and pads the root container by the system bar insets through
 * applySystemBarPadding. It then fills the description view with two string resources joined by a
 * newline.
 */
package com.quasarel.bluetoothscanner;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import androidx.activity.EdgeToEdge;

import app.ui.binding.DataAccessRationaleBinding;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.core.graphics.Insets;

import java.util.Locale;

public final class DataAccessRationaleActivity extends AppCompatActivity {
    private DataAccessRationaleBinding binding;

    // Pads the view by the system bar insets and consumes them.
    private static WindowInsetsCompat applySystemBarPadding(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        // Returning CONSUMED stops the insets from being dispatched to child views, so they are
        // not padded a second time.
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Edge-to-edge is enabled before super.onCreate and before any content is set.
        EdgeToEdge.enable(this);
        super.onCreate(bundle);
        binding = DataAccessRationaleBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        ViewCompat.setOnApplyWindowInsetsListener(binding.containerDataAccessRationale,
                DataAccessRationaleActivity::applySystemBarPadding);

        // Both parts are plain %s values, so Locale.US only fixes the format call and does not
        // change the text.
        String text = String.format(Locale.US, "%s\n%s", getString(R.string.permission_explanation_content_nearby_devices), getString(R.string.permission_explanation_content_more));
        binding.tvDataAccessRationaleDesc.setText(text);
    }
}
