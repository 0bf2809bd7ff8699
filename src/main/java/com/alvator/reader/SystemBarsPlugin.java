/*
 * Sets one background colour on both the status and navigation bars and chooses light or dark bar
 * icons. It runs the changes on the UI thread, then resolves with the status bar and navigation
 * bar inset heights in density-independent units. Any exception during styling rejects the call.
 */
package com.alvator.reader;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemBars")
public class SystemBarsPlugin extends Plugin {
    @PluginMethod
    public void setStyle(final PluginCall call) {
        final String color = call.getString("color", "#F7F4EC");
        // Only an explicit false gives light icons; a missing or null value counts as true.
        final boolean darkIcons = !Boolean.FALSE.equals(call.getBoolean("darkIcons", true));

        // Window changes must be made on the UI thread, so the call is resolved or rejected from
        // inside this runnable.
        getActivity().runOnUiThread(() -> {
            try {
                Window window = getActivity().getWindow();
                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
                // A light appearance draws dark icons, suited to a pale bar colour.
                controller.setAppearanceLightStatusBars(darkIcons);
                controller.setAppearanceLightNavigationBars(darkIcons);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android Q on, turns off the system contrast scrim so the given colour
                    // shows unchanged.
                    window.setNavigationBarContrastEnforced(false);
                }
                // An unparsable colour string throws here and rejects the call, but the icon
                // appearance set above stays applied.
                window.setStatusBarColor(Color.parseColor(color));
                window.setNavigationBarColor(Color.parseColor(color));

                JSObject ret = new JSObject();
                View decor = window.getDecorView();
                // Null when the decor view is not attached yet; the insets are then reported as 0.
                final WindowInsets insets = decor.getRootWindowInsets();
                if (insets != null) {
                    final WindowInsetsCompat insetsCompat = WindowInsetsCompat.toWindowInsetsCompat(insets, decor);
                    final float density = getContext().getResources().getDisplayMetrics().density;
                    final int top = insetsCompat.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                    final int bottom = insetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                    // Divides pixels by the display density, so 84 px at density 3.0 gives 28.0.
                    ret.put("topInset", top / density);
                    ret.put("bottomInset", bottom / density);
                } else {
                    ret.put("topInset", 0);
                    ret.put("bottomInset", 0);
                }
                call.resolve(ret);
            } catch (Exception exception) {
                call.reject("Could not style system bars", exception);
            }
        });
    }
}
