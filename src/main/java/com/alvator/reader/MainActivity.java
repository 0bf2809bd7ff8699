/*
 * Host activity for the Capacitor bridge; adds the native HTTP streaming and system bar plugins to
 * it.
 */
package com.alvator.reader;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // 插件在 super.onCreate() 之前注册
    registerPlugin(NativeHttpPlugin.class);
    registerPlugin(SystemBarsPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
