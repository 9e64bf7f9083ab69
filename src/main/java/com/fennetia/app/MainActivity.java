/*
 * Hosts the Capacitor web app and adds two native hooks to its WebView. On creation, it asks for
 * camera permission and registers a JavaScript interface for biometrics. It also installs a chrome
 * client that grants WebView permission requests only when they come from the bridge's local
 * origin. A page calls authenticate, which returns at once; the BiometricPrompt outcome arrives
 * later as a 'fennetia:biometric-result' window event built by dispatchBiometricResult.
 */
package com.fennetia.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {

  private static final int CAMERA_PERMISSION_REQUEST_CODE = 1001;

  /** Whether the given origin is the app's own origin served by the bridge. */
  private boolean isAppOrigin(Uri origin) {
    if (origin == null || getBridge() == null) return false;
    String localUrl = getBridge().getLocalUrl();
    if (localUrl == null) return false;
    Uri appUri = Uri.parse(localUrl);
    return appUri.getScheme() != null && appUri.getScheme().equalsIgnoreCase(origin.getScheme())
      && appUri.getAuthority() != null && appUri.getAuthority().equalsIgnoreCase(origin.getAuthority());
  }

  /** Notify the WebView of native BiometricPrompt outcomes. */
  private void dispatchBiometricResult(boolean success, String errorMsg) {
    // evaluateJavascript must run on the UI thread, so this method can safely be called from any
    // thread.
    runOnUiThread(() -> {
      if (getBridge() == null || getBridge().getWebView() == null) return;
      // Escape for embedding inside a single-quoted JS string literal
      String safeErr = errorMsg == null ? "" : errorMsg
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r");
      // Backslashes are escaped before quotes so that the added quote escapes are not doubled; for
      // example, it's becomes it\'s. The error field is an empty string on success or when
      // errorMsg is null.
      String js =
        "window.dispatchEvent(new CustomEvent('fennetia:biometric-result', { detail: { success: "
          + (success ? "true" : "false")
          + ", error: '"
          + safeErr
          + "' } }));";
      getBridge().getWebView().evaluateJavascript(js, null);
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Request CAMERA permission
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // The request is asynchronous, so onCreate continues before the user answers; checking first
      // avoids prompting again once the permission is granted.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
      }
    }

    // The interface and chrome client are installed only if the bridge and WebView already exist
    // at this point.
    if (getBridge() != null && getBridge().getWebView() != null) {
      // Biometric bridge exposed to pages loaded in this WebView.
      getBridge().getWebView().addJavascriptInterface(new BiometricJsBridge(), "FenneTiaAndroidBiometrics");

      // Grant WebView permission requests from the app's own origin (e.g. camera access for getUserMedia()).
      getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
          runOnUiThread(() -> {
            if (isAppOrigin(request.getOrigin())) {
              // Every requested resource is granted, not just the camera.
              request.grant(request.getResources());
            } else {
              request.deny();
            }
          });
        }
      });

    }
  }

  public class BiometricJsBridge {
    @JavascriptInterface
    public boolean isAvailable() {
      // Only the API level is checked (28 or later), not whether biometric hardware or enrollment
      // exists.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    @JavascriptInterface
    public void authenticate(String title, String subtitle) {
      // JavaScript interface calls arrive on a WebView background thread, so the prompt is built
      // and shown on the UI thread.
      runOnUiThread(() -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          try {
            BiometricPrompt prompt = new BiometricPrompt.Builder(MainActivity.this)
              .setTitle(title == null || title.isEmpty() ? "FenneTia Biometric Unlock" : title)
              .setSubtitle(subtitle == null || subtitle.isEmpty() ? "Verify fingerprint or face to unlock your vault" : subtitle)
              .setNegativeButton("Use PIN / Password", ContextCompat.getMainExecutor(MainActivity.this), (dialog, which) -> {
                // The negative button is reported as a failure, leaving the page to fall back to
                // PIN or password.
                dispatchBiometricResult(false, "Cancelled by user");
              })
              .build();

            CancellationSignal cancelSignal = new CancellationSignal();

            prompt.authenticate(cancelSignal, ContextCompat.getMainExecutor(MainActivity.this), new BiometricPrompt.AuthenticationCallback() {
              @Override
              public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                dispatchBiometricResult(true, "");
              }

              @Override
              public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // An error ends the attempt and passes the system message through, or a default
                // when none is given.
                dispatchBiometricResult(false, errString != null ? errString.toString() : "Biometric error");
              }

              @Override
              public void onAuthenticationFailed() {
                // A non-matching biometric does not end the prompt; no event is sent, so the user
                // can retry.
                super.onAuthenticationFailed();
              }
            });
          } catch (Exception exception) {
            // Any exception from building or showing the prompt becomes a failure event, so the
            // page is not left waiting.
            dispatchBiometricResult(false, exception.getMessage() != null ? exception.getMessage() : "Hardware biometric prompt unavailable");
          }
        } else {
          dispatchBiometricResult(false, "Android 9+ required for hardware BiometricPrompt");
        }
      });
    }
  }
}
