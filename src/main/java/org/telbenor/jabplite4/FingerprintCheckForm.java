/*
 * Shows a fingerprint prompt and falls back to password entry. The constructor first requires a
 * secure lock screen, the fingerprint permission and at least one enrolled fingerprint. It then
 * calls generateKey to create an AES key in the Android keystore, and cipherInit to prepare a
 * cipher with that key. The cipher is wrapped in a CryptoObject and handed to
 * FingerprintHandler.startAuth. The two helpers share the keyStore field, so generateKey must run
 * before cipherInit. Every failure shows a toast, and authentication is not started. The button
 * asks for the password instead, after cancelling any pending authentication and restoring the
 * screen code that was saved on entry.
 */
package org.telbenor.jabplite4;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintCheckForm extends LinearLayout {
    JabpLite parent;
    int previousLastUsedScreen;
    KeyguardManager keyguardManager;
    FingerprintManager fingerprintManager;
    FingerprintHandler helper;
    FingerprintManager.CryptoObject cryptoObject;
    KeyStore keyStore;
    KeyGenerator keyGenerator;
    Cipher cipher;
    LinearLayout formLayout;
    Button button;

    public FingerprintCheckForm(Context context)
        {
            super(context);
            this.parent = (JabpLite)context;
            // The current screen code is saved before being replaced, so that the password
            // fallback can put it back.
            previousLastUsedScreen = parent.lastUsedScreen;
            parent.lastUsedScreen = 40;

            parent.getSupportActionBar().hide();

            inflate(context, R.layout.fingerprintcheckformlayout, this);

            formLayout = findViewById(R.id.fingerprintCheckFormLayout);
            button = (Button)findViewById(R.id.button);

            keyguardManager = (KeyguardManager)parent.getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager)parent.getSystemService(Context.FINGERPRINT_SERVICE);

            if (!keyguardManager.isKeyguardSecure())
                Toast.makeText(parent, "Lock screen security not enabled in Settings - use password", Toast.LENGTH_LONG).show();
            else
                {
                    if (ActivityCompat.checkSelfPermission(parent, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
                        {
                            // Any exception thrown in this block turns off
                            // parent.useFingerprintCheck. That includes exceptions from
                            // generateKey, cipherInit or startAuth, not only from the enrollment
                            // check.
                            try
                                {
                                    if (!fingerprintManager.hasEnrolledFingerprints())
                                        Toast.makeText(parent, "Register at least one fingerprint in Settings - use password", Toast.LENGTH_LONG).show();
                                    else
                                        {
                                            // Create a new key and a cipher
                                            if (generateKey())
                                                {
                                                    // cipherInit runs only when generateKey succeeded,
                                                    // because it reads the key and the keyStore that
                                                    // generateKey produced.
                                                    if (cipherInit())
                                                        {
                                                            cryptoObject = new FingerprintManager.CryptoObject(cipher);
                                                            // helper is set only on this path. It stays null
                                                            // whenever authentication was not started, which the
                                                            // click handler checks before cancelling.
                                                            helper = new FingerprintHandler(parent);
                                                            helper.startAuth(fingerprintManager, cryptoObject);
                                                        }
                                                }
                                        }
                                }
                            catch (Exception e)
                                {
                                    parent.useFingerprintCheck = false;
                                    Toast.makeText(parent, "Fingerprints not supported on this device - use password", Toast.LENGTH_LONG).show();
                                }
                        }
                    else
                        {
                            Toast.makeText(parent, "Fingerprint authentication permission not enabled - use password", Toast.LENGTH_LONG).show();
                        }
                }

            button.setOnClickListener(
                new OnClickListener()
                    {
                        public void onClick(View v)
                            {
                                // Clicks do nothing unless the button's current text is exactly
                                // "Use password".
                                if (button.getText().toString().equals("Use password"))
                                    {
                                        // Pending authentication is cancelled through the
                                        // handler's cancellation signal before the password check
                                        // begins.
                                        if (helper != null)
                                            helper.cancellationSignal.cancel();
                                        parent.lastUsedScreen = previousLastUsedScreen; // Reset to what it was before this form was displayed
                                        parent.checkPassword();
                                    }
                            }
                    });
         }

    /**
     * Each step has its own try, so the toast shows which step failed. The method returns false at
     * the first failure and true only after the key has been generated.
     */
    protected boolean generateKey()
        {
            // Obtain a reference to the Keystore using the standard Android keystore container identifier ("AndroidKeyStore") and
            // generate the key.
            try
                {
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                }
            catch (Exception e)
                {
                    Toast.makeText(parent, "Failed to open AndroidKeyStore", Toast.LENGTH_LONG).show();
                    return false;
                }

            try
                {
                    keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                }
            catch (NoSuchAlgorithmException | NoSuchProviderException e)
                {
                    Toast.makeText(parent, "Failed to get key generator", Toast.LENGTH_LONG).show();
                    return false;
                }

            try
                {
                    // An Android keystore must be loaded before use. Passing null loads it with no
                    // stream or password.
                    keyStore.load(null);
                    // A key is generated under the alias JabpLite4_key every time this form is
                    // constructed. Because user authentication is required, the key can be used
                    // only after the user authenticates, which is why the cipher is passed in a
                    // CryptoObject.
                    keyGenerator.init(
                        new KeyGenParameterSpec.Builder("JabpLite4_key",
                            KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build());
                    keyGenerator.generateKey();
                }
            catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e)
                {
                    Toast.makeText(parent, "Failed to generate key", Toast.LENGTH_LONG).show();
                    return false;
                }
            return true;
        }

    /**
     * Returns true once the cipher is ready in encrypt mode with the stored key. Any failure shows
     * a toast and returns false.
     */
    public boolean cipherInit()
        {
            try
                {
                    // The transformation is built from the same AES, CBC and PKCS7 constants as
                    // the key specification. A mismatch here would make cipher.init fail.
                    cipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                }
            catch (NoSuchAlgorithmException | NoSuchPaddingException e)
                {
                    Toast.makeText(parent, "Failed to get cipher", Toast.LENGTH_LONG).show();
                    return false;
                }

            try
                {
                    keyStore.load(null);
                    // The key is read back under the alias generateKey used, with no password.
                    SecretKey key = (SecretKey) keyStore.getKey("JabpLite4_key", null);
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                }
            catch (KeyPermanentlyInvalidatedException e)
                {
                    Toast.makeText(parent, "Key was invalidated", Toast.LENGTH_LONG).show();
                    return false;
                }
            catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e)
                {
                    Toast.makeText(parent, "Failed to init cipher", Toast.LENGTH_LONG).show();
                    return false;
                }
            return true;
        }
}
