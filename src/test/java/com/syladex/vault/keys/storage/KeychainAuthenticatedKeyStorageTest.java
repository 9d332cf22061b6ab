/*
 * Tests key storage backed by the device keystore, with a JCA provider registered before each test
 * and removed after it. Saving with a null key has the keystore generate an AES key under the
 * alias, while a caller-supplied key is refused. Without the provider, saving reports false and
 * lookups find nothing.
 */
package com.syladex.vault.keys.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.security.keystore.KeyProperties;

import androidkeystore.AndroidKeyStoreProvider;

import java.security.Security;

import javax.crypto.KeyGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeychainAuthenticatedKeyStorageTest {

    private Context context;
    private KeychainAuthenticatedKeyStorage storage;

    /**
     * The storage reaches the keystore through the JCA provider list, so the provider must be
     * registered before any call. A fresh storage for "test-key" is made for each test.
     */
    @Before
    public void installTheDeviceKeystore() {
        Security.addProvider(new AndroidKeyStoreProvider());
        context = RuntimeEnvironment.getApplication();
        storage = storage("test-key");
    }

    /**
     * Removing the provider by name keeps the registration from carrying into later tests.
     */
    @After
    public void removeTheDeviceKeystore() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
    }

    /**
     * Only the alias varies, so a second alias can check that keys are kept apart by name.
     */
    private static KeychainAuthenticatedKeyStorage storage(String alias) {
        return new KeychainAuthenticatedKeyStorage(alias, KeyProperties.KEY_ALGORITHM_AES,
                KeyProperties.BLOCK_MODE_GCM, KeyProperties.ENCRYPTION_PADDING_NONE, 30);
    }

    @Test
    public void savingNoKeyHasTheKeystoreGenerateOneUnderTheAlias() {
        assertTrue(storage.saveKey(context, null));

        assertTrue(storage.hasKey(context));
        assertEquals("AES", storage.loadKey(context).getAlgorithm());
        // A key generated under "test-key" is not visible under "other-key".
        assertFalse(storage("other-key").hasKey(context));
    }

    @Test
    public void savingAKeyIsRefused() throws Exception {
        // The refusal surfaces as an exception, not a false return, and leaves nothing stored.
        assertThrows(IllegalArgumentException.class,
                () -> storage.saveKey(context, KeyGenerator.getInstance("AES").generateKey()));
        assertFalse(storage.hasKey(context));
    }

    @Test
    public void clearingRemovesTheKey() {
        storage.saveKey(context, null);

        storage.clearKey(context);

        assertFalse(storage.hasKey(context));
        assertNull(storage.loadKey(context));
    }

    @Test
    public void withoutADeviceKeystoreNothingIsSavedOrFound() {
        // Removing the provider mid-test makes every operation report false or null rather than
        // throw.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);

        assertFalse(storage.saveKey(context, null));
        assertFalse(storage.hasKey(context));
        assertNull(storage.loadKey(context));
    }
}
