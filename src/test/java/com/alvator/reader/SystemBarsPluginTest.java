/*
 * Calls the SystemBars plugin's setStyle through WebPage and checks the window it changes: status
 * and navigation bar colours, whether icons are dark or light, the inset numbers it resolves with,
 * and the error returned for an unparsable colour.
 */
package com.alvator.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemBarsPluginTest {
  private final WebPage page = new WebPage();
  /**
   * The window and insets controller of the same activity WebPage started, so reading them shows
   * what setStyle applied.
   */
  private final Window window = page.activity.get().getWindow();
  private final WindowInsetsControllerCompat icons =
      WindowCompat.getInsetsController(window, window.getDecorView());

  @Test
  public void setStyleColoursBarsGivesLightIconsAndResolvesInsets() throws Exception {
    JSONObject options = new JSONObject().put("color", "#102030").put("darkIcons", false);
    JSONObject answer = page.await(page.call("SystemBars", "setStyle", options));
    assertTrue(answer.getBoolean("success"));
    assertEquals(Color.parseColor("#102030"), window.getStatusBarColor());
    assertEquals(Color.parseColor("#102030"), window.getNavigationBarColor());
    assertFalse(icons.isAppearanceLightStatusBars());
    assertFalse(icons.isAppearanceLightNavigationBars());
    assertTrue(answer.getJSONObject("data").get("topInset") instanceof Number);
    assertTrue(answer.getJSONObject("data").get("bottomInset") instanceof Number);
  }

  @Test
  public void setStyleWithoutOptionsAppliesDefaultColourWithDarkIcons() throws Exception {
    // With no options the colour falls back to #F7F4EC, and a light status bar appearance means
    // dark icons.
    page.await(page.call("SystemBars", "setStyle", new JSONObject()));
    assertEquals(Color.parseColor("#F7F4EC"), window.getStatusBarColor());
    assertTrue(icons.isAppearanceLightStatusBars());
  }

  @Test
  public void setStyleRejectsInvalidColour() throws Exception {
    // An unparsable colour rejects the call with a fixed message rather than changing the bars.
    JSONObject answer =
        page.await(page.call("SystemBars", "setStyle", new JSONObject().put("color", "teal-ish")));
    assertFalse(answer.getBoolean("success"));
    assertEquals("Could not style system bars", answer.getJSONObject("error").getString("message"));
  }
}
