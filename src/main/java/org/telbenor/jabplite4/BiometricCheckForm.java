/*
 * Shows a biometric prompt as soon as the form is built and hands the outcome to JabpLite. Success
 * calls passwordIsCorrect, while an error, the "Use password" button or a third failed attempt
 * falls back to checkPassword. The screen number from before the check is saved and put back on
 * every exit; 44 marks this form while it is shown.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

public class BiometricCheckForm extends LinearLayout {

    JabpLite parent;
    int previousLastUsedScreen;
    /**
     * Counts failed attempts; once above 2, the prompt is cancelled and checkPassword runs.
     */
    int numberOfAttempts = 0;

    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;


    public BiometricCheckForm(Context context) {
        super(context);

        parent = (JabpLite)context;
        /// restored when the biometric check ends
        previousLastUsedScreen = parent.lastUsedScreen;
        parent.lastUsedScreen = 44;
        parent.getSupportActionBar().hide();
        inflate(context, R.layout.biometriccheckformlayout, this);

        executor = ContextCompat.getMainExecutor(parent);
        // Callbacks run on the main thread through the main executor, so they can touch the
        // activity directly.
        biometricPrompt = new BiometricPrompt(parent, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                /// the third failure has already fallen back and cancelled the prompt
                if(numberOfAttempts > 2) return;
                /// fall back to the password check
                parent.lastUsedScreen = previousLastUsedScreen;
                parent.checkPassword();
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                parent.lastUsedScreen = previousLastUsedScreen;
                parent.passwordIsCorrect();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(parent, "Authentication failed", 1000).show();
                ++numberOfAttempts;
                if(numberOfAttempts > 2) {
                    /// after three failed attempts fall back to the password check
                    biometricPrompt.cancelAuthentication();
                    parent.lastUsedScreen = previousLastUsedScreen;
                    parent.checkPassword();
                }
            }
        });

        // A biometric-only prompt needs negative button text; pressing that button reports an
        // error, which reaches the password fallback in onAuthenticationError.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric login for JabpLite4")
                .setSubtitle("Log in using your biometric credentials")
                .setNegativeButtonText("Use password")
                .setDeviceCredentialAllowed(false)
                .setConfirmationRequired(false)
                .build();
        biometricPrompt.authenticate(promptInfo);

    }


}
