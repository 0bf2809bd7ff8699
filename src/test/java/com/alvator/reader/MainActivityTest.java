package com.alvator.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startBuildsBridgeWithBothPluginsAndLoadsAppPage() {
    // setup() takes the activity through create, start and resume, so the bridge exists before
    // getBridge() is read.
    Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    assertNotNull(bridge.getPlugin("NativeHttp"));
    assertNotNull(bridge.getPlugin("SystemBars"));
    assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }
}
