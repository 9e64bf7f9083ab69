/*
 * Robolectric tests for MainActivity. Each test starts the activity through start(), then inspects
 * the bridge's WebView through its shadow. The tests cover what loads on start-up, the JavaScript
 * biometric bridge, the camera request at launch and how the chrome client answers page permission
 * requests. Biometric outcomes are checked as the exact script the bridge evaluates in the page.
 */
package com.fennetia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.webkit.PermissionRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** Starts MainActivity on a device with a WebView provider, as Android would. */
  private static MainActivity start() {
    // A WebView provider package is registered before setupActivity creates, starts and resumes
    // the activity, so the WebView is built as on a device that has one.
    PackageInfo provider = new PackageInfo();
    provider.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(provider);
    return Robolectric.setupActivity(MainActivity.class);
  }

  private static ShadowWebView webView(MainActivity activity) {
    // The shadow records the loaded URLs, JavaScript interfaces, the chrome client and evaluated
    // scripts for the bridge's WebView.
    return shadowOf(activity.getBridge().getWebView());
  }

  private static MainActivity.BiometricJsBridge biometrics(ShadowWebView webView) {
    // This gets the object the page sees under the JavaScript name FenneTiaAndroidBiometrics.
    return (MainActivity.BiometricJsBridge) webView.getJavascriptInterface("FenneTiaAndroidBiometrics");
  }

  @Test
  public void startLoadsTheAppAndInstallsTheBiometricBridgeAndChromeClient() {
    MainActivity activity = start();
    assertEquals(activity.getBridge().getLocalUrl(), webView(activity).getLastLoadedUrl());
    assertNotNull(biometrics(webView(activity)));
    // The enclosing-class check proves the installed chrome client is a class nested in
    // MainActivity.
    assertEquals(MainActivity.class, webView(activity).getWebChromeClient().getClass().getEnclosingClass());
  }

  @Test
  public void cameraIsAskedForAtStartOnlyWhenNotGranted() {
    PermissionsRequest request = shadowOf(start()).getLastRequestedPermission();
    assertEquals(1001, request.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
    // Once the permission is granted, a fresh start records no permission request at all.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    assertNull(shadowOf(start()).getLastRequestedPermission());
  }

  /** A permission request as the WebView hands it to the chrome client. */
  private static class Request extends PermissionRequest {
    final Uri origin;
    final String[] resources = {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
    String[] granted;
    boolean denied;

    Request(String origin) { this.origin = origin == null ? null : Uri.parse(origin); }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  @Test
  public void webViewPermissionsAreGrantedToTheAppOriginOnly() {
    ShadowWebView webView = webView(start());
    // A mixed-case scheme and host with a path must still count as the app origin.
    Request own = new Request("HTTP://LocalHost/scan/index.html");
    webView.getWebChromeClient().onPermissionRequest(own);
    assertArrayEquals(own.resources, own.granted);
    // An https scheme, a host that only starts with localhost, and a missing origin must each be
    // denied, with nothing granted.
    for (String origin : new String[] {"https://localhost", "http://localhost.example.com", null}) {
      Request other = new Request(origin);
      webView.getWebChromeClient().onPermissionRequest(other);
      assertTrue(origin, other.denied && other.granted == null);
    }
  }

  @Test
  public void biometricsAreAvailableFromApi28() {
    assertTrue(biometrics(webView(start())).isAvailable());
  }

  private static String resultEvent(boolean success, String error) {
    // success is a bare boolean and error sits inside single quotes, so the bridge must escape the
    // error text.
    return "window.dispatchEvent(new CustomEvent('fennetia:biometric-result', { detail: { success: " + success
      + ", error: '" + error + "' } }));";
  }

  @Test
  public void authenticateShowsThePromptAndSendsItsOutcomeToThePage() {
    ShadowWebView webView = webView(start());
    // With an empty title and subtitle, the prompt shows the default texts asserted below.
    biometrics(webView).authenticate("", "");
    BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
    assertEquals("FenneTia Biometric Unlock", prompt.getTitle());
    assertEquals("Verify fingerprint or face to unlock your vault", prompt.getSubtitle());
    assertEquals("Use PIN / Password", prompt.getNegativeButtonText());
    // A single failed attempt leaves the prompt open and evaluates no script.
    ShadowBiometricPrompt.failCurrentSessionOnce();
    ShadowLooper.idleMainLooper();
    assertNull(webView.getLastEvaluatedJavascript());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    ShadowLooper.idleMainLooper();
    assertEquals(resultEvent(true, ""), webView.getLastEvaluatedJavascript());

    biometrics(webView).authenticate("Unlock", "Vault");
    prompt = ShadowBiometricPrompt.getCurrentPrompt();
    // An apostrophe, a backslash and a newline must reach the page as an escaped apostrophe, a
    // doubled backslash and a backslash-n.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Sensor's \\ locked\nTry later");
    ShadowLooper.idleMainLooper();
    assertEquals(resultEvent(false, "Sensor\\'s \\\\ locked\\nTry later"), webView.getLastEvaluatedJavascript());
    // The negative-button listener is read from the prompt's private fields and called directly.
    // The page then gets "Cancelled by user".
    Object negativeButton = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
    DialogInterface.OnClickListener negative = ReflectionHelpers.getField(negativeButton, "listener");
    negative.onClick(null, DialogInterface.BUTTON_NEGATIVE);
    assertEquals(resultEvent(false, "Cancelled by user"), webView.getLastEvaluatedJavascript());
  }
}
