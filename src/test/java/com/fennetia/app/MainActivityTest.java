package com.fennetia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** Starts MainActivity on a device with a WebView provider, as Android would. */
  private static MainActivity start() {
    PackageInfo provider = new PackageInfo();
    provider.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(provider);
    return Robolectric.setupActivity(MainActivity.class);
  }

  private static ShadowWebView webView(MainActivity activity) {
    return shadowOf(activity.getBridge().getWebView());
  }

  private static MainActivity.BiometricJsBridge biometrics(ShadowWebView webView) {
    return (MainActivity.BiometricJsBridge) webView.getJavascriptInterface("FenneTiaAndroidBiometrics");
  }

  @Test
  public void startLoadsTheAppAndInstallsTheBiometricBridgeAndChromeClient() {
    MainActivity activity = start();
    assertEquals(activity.getBridge().getLocalUrl(), webView(activity).getLastLoadedUrl());
    assertNotNull(biometrics(webView(activity)));
    assertEquals(MainActivity.class, webView(activity).getWebChromeClient().getClass().getEnclosingClass());
  }
}
