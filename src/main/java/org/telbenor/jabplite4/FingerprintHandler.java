/*
 * Connects the platform fingerprint API to the JabpLite activity that is passed in as the context,
 * which the constructor casts, so it must be a JabpLite. startAuth starts a scan, and the platform
 * then reports back through one of the four callback overrides. Errors, hints and unrecognised
 * fingers only show toasts, while a match restores the screen held in parent.fingerprintCheckForm
 * and calls parent.passwordIsCorrect().
 */
package org.telbenor.jabplite4;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    JabpLite parent;
    CancellationSignal cancellationSignal;

    public FingerprintHandler(Context context) {
        parent = (JabpLite) context;
    }

    /**
     * Each call replaces cancellationSignal, so only the most recent scan can be cancelled through
     * this field. Without the USE_FINGERPRINT permission the method returns before authenticate,
     * and no callback ever arrives.
     */
    public void startAuth(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {

        cancellationSignal = new CancellationSignal();

        if (ActivityCompat.checkSelfPermission(parent, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Cancellation errors are known by their id (or message text), so a user or system cancel
        // shows no toast.
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED && errMsgId != FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED
                && !errString.toString().contains("cancelled")) {
            Toast.makeText(parent, "Authentication error\n" + errString, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // The platform's hint text is shown as it is given, and the scan keeps running.
        Toast.makeText(parent, helpString, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onAuthenticationFailed() {
        // A finger that was read but not matched ends up here, and the sensor stays active for
        // another try.
        Toast.makeText(parent, "Authentication failed.", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

        // The screen saved before the fingerprint check is put back before passwordIsCorrect()
        // runs, so that call sees the screen the user came from.
        parent.lastUsedScreen = parent.fingerprintCheckForm.previousLastUsedScreen;
        parent.passwordIsCorrect();

    }



}
