/*
 * Prints what the keystore-backed storage does, step by step, for one alias, in a Robolectric run.
 * It registers the keystore provider, then saves a generated key, tries to save a supplied key,
 * clears the key and reports the storage type. The provider is removed in a finally block, so it
 * is gone even when a step throws.
 */
package com.syladex.vault.keys.storage;

import android.content.Context;
import android.security.keystore.KeyProperties;

import androidkeystore.AndroidKeyStoreProvider;

import java.security.Security;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start of the keystore storage: plays the caller (and, by installing the stand-in device keystore,
 * the host), runs the four jobs on the alias given as -Dalias=... and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class KeystoreLauncher {

    @Test
    public void launch() throws Exception {
        // The alias comes from the JVM system property, and the run stops at once when it is
        // absent or empty.
        String alias = System.getProperty("alias");
        if (alias == null || alias.isEmpty()) {
            throw new IllegalArgumentException("Give the key alias as -Dalias=...");
        }
        // Registered before the try, so the finally only removes a provider that was actually
        // added.
        Security.addProvider(new AndroidKeyStoreProvider());
        try {
            Context context = RuntimeEnvironment.getApplication();
            KeyStorage storage = new KeychainAuthenticatedKeyStorage(alias, KeyProperties.KEY_ALGORITHM_AES,
                    KeyProperties.BLOCK_MODE_GCM, KeyProperties.ENCRYPTION_PADDING_NONE, 30);
            System.out.println("Storage for alias '" + alias + "' (AES/GCM/NoPadding, authentication valid 30 s)");

            // Saving with null asks the keystore to generate the key. The reported size is the
            // encoded length times 8, so 32 encoded bytes print as 256 bits.
            boolean saved = storage.saveKey(context, null);
            SecretKey key = storage.loadKey(context);
            System.out.println("1. saveKey(context, null) -> " + saved + "; hasKey -> " + storage.hasKey(context)
                    + "; loadKey -> " + (key == null ? "null" : key.getAlgorithm() + " key, "
                    + key.getEncoded().length * 8 + " bits"));

            // Only IllegalArgumentException is caught and printed. Any other exception ends the
            // run, after the finally removes the provider.
            try {
                storage.saveKey(context, KeyGenerator.getInstance("AES").generateKey());
                System.out.println("2. saveKey(context, aKey) -> accepted");
            } catch (IllegalArgumentException e) {
                System.out.println("2. saveKey(context, aKey) -> IllegalArgumentException: " + e.getMessage());
            }

            // hasKey and loadKey are queried again after clearing to show the alias is now empty.
            storage.clearKey(context);
            System.out.println("3. clearKey(context); hasKey -> " + storage.hasKey(context)
                    + "; loadKey -> " + storage.loadKey(context));

            System.out.println("4. getKeyStorageType() -> " + storage.getKeyStorageType());
        } finally {
            Security.removeProvider(AndroidKeyStoreProvider.NAME);
        }
    }
}
